package norroren.com.helper;

import android.content.Context;

import norroren.com.Constant;
import norroren.com.model.SessionProperty;
import norroren.com.module.configure.SDKConfigurer;

import com.orm.SugarRecord;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public final class ConfigureHelper {

    private static ConfigureHelper instance;
    private Context context;

    private ConfigureHelper(Context context) {
        this.context = context;
    }

    /**
     * Only the context from the first call is kept; later context arguments are ignored.
     */
    public static ConfigureHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigureHelper(context);
        }

        return instance;
    }

    /**
     * Returns null until getInstance(Context) has been called at least once.
     */
    public static ConfigureHelper getInstance() {
        return instance;
    }

    /**
     * Checks if an SDK configuration is available
     */
    public boolean isConfigured() {
        boolean configuredState = false;
        if (SDKConfigurer.getInstance(context).currentConfiguration != null) {
            configuredState = true;
        }

        return configuredState;
    }


    /**
     * Returns the current SDK configuration
     */
    public JSONObject getConfiguration() {
        JSONObject currentConfRoot = null;

        // Never returns null. A missing or unparseable configuration yields an empty object.
        try {
            if (isConfigured()) {
                String currentConfig = SDKConfigurer.getInstance(context).currentConfiguration;
                currentConfRoot = new JSONObject(currentConfig);
            } else {
                currentConfRoot = new JSONObject();
            }

        } catch (Exception e) {
            if ("PROD".contentEquals(Constant.Build.TYPE.DEV.name())) {
                e.printStackTrace();
            }
            currentConfRoot = new JSONObject();
        }

        return currentConfRoot;
    }

    /**
     * Returns the SDK configuration stored for the session, or the current configuration if none is stored
     */
    public JSONObject getSessionConfiguration(String sessionId) {
        JSONObject currentConfRoot = null;

        try {
            // If several rows match, the first one wins. Only a JSON parse failure falls back to
            // the current configuration.
            List<SessionProperty> sessionProperties = SugarRecord.find(SessionProperty.class, "session_id = ?", sessionId);
            if (sessionProperties.size() > 0) {
                SessionProperty sessionProperty = sessionProperties.get(0);
                currentConfRoot = new JSONObject(sessionProperty.sessionConfig);
            } else {
                currentConfRoot = getConfiguration();
            }

        } catch (JSONException e) {
            if ("PROD".contentEquals(Constant.Build.TYPE.DEV.name())) {
                e.printStackTrace();
            }
            currentConfRoot = getConfiguration();
        }

        return currentConfRoot;
    }

    /**
     * Get the value from the SDK configuration
     *
     * @param parameter The key of the attribute from the Json object can be any nested key as well. Key should be dot seperated.
     */

    public Object getConfiguration(String parameter) {
        Object returnValue = null;
        try {
            JSONObject currentConf = getConfiguration();

            if (currentConf != null) {
                returnValue = currentConf;
                // Walks the dotted path one object at a time. For {"a":{"b":3}}, "a.b" gives 3. A
                // missing key or a non-object step throws and leaves null. Because of the return
                // in finally, null is returned whatever is thrown.
                for (String key : parameter.split("\\.")) {
                    returnValue = ((JSONObject) returnValue).get(key);
                }
            }
        } catch (Exception e) {
            Timber.d("Error In Getting Configuration Parameter.Reason: " + e.getMessage());
            e.printStackTrace();
            returnValue = null;
        } finally {
            return returnValue;
        }
    }

    /**
     * Get the value from the SDK configuration from provided JSONObject
     *
     * @param parameter The key of the attribute from the Json object can be any nested key as well. Key should be dot separated.
     */
    public Object getConfiguration(Object object, String parameter) {
        // Like the other lookups, a missing key or a non-object step gives null. For
        // {"a":{"b":3}}, "a.b" gives 3 and "a.c" gives null.
        Object returnValue = object;
        if (object != null) {
            try {
                for (String key : parameter.split("\\.")) {
                    returnValue = ((JSONObject) returnValue).get(key);
                }
            } catch (Exception e) {
                Timber.d("Error In Getting Configuration Parameter.Reason: " + e.getMessage());
                if ("PROD".contentEquals(Constant.Build.TYPE.DEV.name())) {
                    e.printStackTrace();
                }
                returnValue = null;
            } finally {
                return returnValue;
            }
        } else
            return returnValue;
    }

    /**
     * Get the value from the SDK session configuration
     *
     * @param parameter The key of the attribute from the Json object can be any nested key as well. Key should be dot seperated.
     */

    public Object getSessionConfiguration(String sessionId, String parameter) {
        Object returnValue = null;
        try {
            JSONObject currentConf = getSessionConfiguration(sessionId);

            if (currentConf != null) {
                returnValue = currentConf;
                // Same path walk as the current-configuration lookup, using the session's stored
                // configuration. Failures are logged at error level and return null.
                for (String key : parameter.split("\\.")) {
                    returnValue = ((JSONObject) returnValue).get(key);
                }
            }
        } catch (Exception e) {
            Timber.e("Error In Getting Configuration Parameter.Reason: " + e.getMessage());
            if ("PROD".contentEquals(Constant.Build.TYPE.DEV.name())) {
                e.printStackTrace();
            }
            returnValue = null;
        } finally {
            return returnValue;
        }
    }
}
