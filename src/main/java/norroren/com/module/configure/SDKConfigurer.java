/*
 * Loads the SDK's remote configuration in two HTTP steps and then lets the session lifecycle
 * start. fetch checks connectivity and downloads an encoded base URL with no headers, which it
 * decodes into configBaseUrl. requestConfiguration then calls that URL plus the config path,
 * sending the site id and token as headers and the app version and build type as query parameters.
 * A 200 reply whose JSON has a "token" key is stored in currentConfiguration, which isConfigured
 * tests, then LifecycleCallback.checkToStartSession runs and afterConfigure fires. A non-200 reply
 * or a body without "token" calls failedToConfigure; being offline calls noRemoteConfigureFound.
 */
package norroren.com.module.configure;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import norroren.com.Norroren;
import norroren.com.Constant;
import norroren.com.norroren_interface.ConfigurationListener;
import norroren.com.callback.LifecycleCallback;
import norroren.com.helper.ConfigureHelper;
import norroren.com.helper.GeneralHelper;
import norroren.com.helper.SessionHelper;
import norroren.com.task.HTTPTask;
import norroren.com.task.InternalStorageTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Response;

import org.json.JSONObject;

import timber.log.Timber;

public class SDKConfigurer {
    public static final String TAG = "SDK_CONFIGURER";
    /**
     * Process-wide singleton, created by the first getInstance(Context); the no-argument
     * getInstance returns null until then.
     */
    private static SDKConfigurer instance;
    private Context context;
    private SessionHelper sessionHelper;
    private GeneralHelper generalHelper;
    private ConfigurationListener configurationListener;
    public String currentConfiguration;
    private String configBaseUrl;

    /**
     * Override the values sent as apv and bt; they only affect requests built after they are set.
     */
    public String overrideAppVersion = null;
    public String overrideBuildType = null;

    private SDKConfigurer(Context context) {
        this.context = context;
        /** Initial Config Helper **/
        ConfigureHelper.getInstance(context);
        /** Initial General Helper **/
        generalHelper = GeneralHelper.getInstance(context);
        /** Initial Internal Storage Task **/
        InternalStorageTask.getInstance(context);
        /** Initial Session Helper **/
        sessionHelper = SessionHelper.getInstance(context);
        /** Fetching Configurations **/
        String siteID = sessionHelper.getIdentifier();
        // Fetching starts on construction only when both the site id and the token are already
        // known; otherwise it waits for an explicit configure() call.
        String norrorenToken = sessionHelper.getToken();
        if (siteID != null && norrorenToken != null) {
            fetch();
        }
    }

    /**
     * Later calls ignore their context and return the first instance.
     */
    public static SDKConfigurer getInstance(Context context) {
        if (instance == null) {
            instance = new SDKConfigurer(context);
        }
        return instance;
    }

    public static SDKConfigurer getInstance() {
        return instance;
    }

    private void requestConfiguration() {
        String baseURL = getConfigUrl();
        String url = baseURL + Constant.URL.CONFIG_URL;
        requestConfigFrom(url);
    }

    /**
     * Parameters are appended with '&', never '?'. buildType is "release" unless overridden, so bt
     * is always sent. For app version "2.1" and no overrides the URL gains "&apv=2.1&bt=release".
     */
    private void requestConfigFrom(String url) {
        String defaultAppVersion = generalHelper.getAppVersion();
        String appVersion = (overrideAppVersion != null) ? overrideAppVersion : defaultAppVersion;

        String defaultBuildType = "release";
        String buildType = (overrideBuildType != null) ? overrideBuildType : defaultBuildType;

        if (appVersion != null) {
            url += ("&apv=" + appVersion);
        }

        if (buildType != null) {
            url += ("&bt=" + buildType);
        }

        /** Adding Headers **/
        Map<String, String> headers = new HashMap<>();
        String siteID = sessionHelper.getIdentifier();
        headers.put(Constant.DEFAULT_VALUE.HEADER_IDENTIFIER, siteID);
        String norrorenToken = sessionHelper.getToken();
        headers.put(Constant.DEFAULT_VALUE.HEADER_TOKEN, norrorenToken);
        HTTPTask.getInstance().get(url, Headers.of(headers), responseCallback);
    }

    /**
     * Handles the second request; its onFailure only logs, so a network error here never reaches
     * the listener.
     */
    private Callback responseCallback = new Callback() {
        @Override
        public void onFailure(okhttp3.Call call, IOException e) {
            Timber.e("Error While Fetching Configuration. Reason: " + e.getMessage());
        }

        @Override
        public void onResponse(okhttp3.Call call, Response response)
                throws IOException {
            if (response.code() != HttpURLConnection.HTTP_OK) {
                Log.e("NORROREN", "Invalid Token Or Site Id");
                Timber.e("Invalid Token Or Site Id");
                if (configurationListener != null) {
                    configurationListener.failedToConfigure();
                }
            } else {
                String text = response.body().string();
                Timber.d(text);
                try {
                    JSONObject jsonData = new JSONObject(text);
                    // Only the presence of "token" is checked, and the raw text, not the parsed
                    // object, is what gets stored.
                    if (jsonData.has("token")) {
                        applyConfiguration(text);
                    } else {
                        if (configurationListener != null) {
                            configurationListener.failedToConfigure();
                        }
                    }
                } catch (Exception e) {
                    String buildType = Constant.Build.TYPE.DEV.name();
                    if ("PROD".contentEquals(buildType)) {
                        e.printStackTrace();
                    }
                    Timber.e("JSON Parsing Of Configuration Response Error. Reason: " + e.getMessage());
                }
            }
        }
    };

    /**
     * currentConfiguration is assigned before the lifecycle check runs, so isConfigured() already
     * returns true during that call.
     */
    private void applyConfiguration(String data) {
        Timber.d("Configuration File Updated. " + data);
        currentConfiguration = data;
        LifecycleCallback lifecycleCallback = LifecycleCallback.getInstance(context);
        lifecycleCallback.checkToStartSession();

        if (configurationListener != null) {
            configurationListener.afterConfigure();
        }
    }

    public SessionHelper getSessionHelper() {
        return this.sessionHelper;
    }

    public boolean isConfigured() {
        return currentConfiguration != null;
    }

    /**
     * A null listener keeps any listener set earlier; a non-null one replaces it and receives
     * beforeConfigure before fetching starts.
     */
    public void configure(ConfigurationListener listener) {
        if (listener != null) {
            this.configurationListener = listener;
            this.configurationListener.beforeConfigure();
        }
        fetch();
    }

    /**
     * Moves the last five characters to the front and decodes the result as URL-safe Base64; for
     * "ABCDEFGH" the decoded input is "DEFGHABC". Input shorter than five characters makes
     * substring throw.
     */
    public String decodeConfigUrl(String encodedUrl) {
        String extraCode = encodedUrl.substring(encodedUrl.length() - 5);
        String originalCode = encodedUrl.substring(0, encodedUrl.length() - 5);
        String sanitizedCode = extraCode + originalCode;
        byte[] decodedCode = Base64.decode(sanitizedCode, Base64.URL_SAFE);
        return new String(decodedCode);
    }

    /**
     * Uses the dev endpoint when Norroren.isDev is set and the production one otherwise; this
     * request sends an empty header set.
     */
    public void fetchConfigUrl(Callback callback) {
        String url = Constant.URL.PROD_CONFIG_URL;
        if (Norroren.isDev) {
            url = Constant.URL.DEV_CONFIG_URL;
        }
        Map<String, String> headers = new HashMap<>();
        HTTPTask.getInstance().get(url, Headers.of(headers), callback);
    }

    /**
     * Connectivity is checked once here. The URL request's onFailure is empty, so a network
     * failure at this step ends configuration with no listener call.
     */
    public void fetch() {
        if (generalHelper.isOnline()) {
            fetchConfigUrl(new Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                }

                @Override
                public void onResponse(okhttp3.Call call, Response response)
                        throws IOException {
                    if (response == null) {
                        return;
                    }
                    if (response.code() != HttpURLConnection.HTTP_OK) {
                        Log.e("NORROREN", "Invalid Token Or Site Id");
                        Timber.e("Invalid Token Or Site Id");
                        if (configurationListener != null) {
                            configurationListener.failedToConfigure();
                        }
                    } else {
                        if (response.body() == null) {
                            return;
                        }
                        String source = response.body().string();
                        // Newlines are stripped before decoding so that a trailing newline is not
                        // among the five characters decodeConfigUrl moves.
                        source = source.replace("\n", "");
                        source = decodeConfigUrl(source);
                        configBaseUrl = source;
                        Timber.d(source);
                        // configBaseUrl must be set before this call because requestConfiguration
                        // builds its URL from getConfigUrl().
                        requestConfiguration();
                    }
                }
            });
        } else {
            if (configurationListener != null) {
                configurationListener.noRemoteConfigureFound();
            }
        }

    }

    public String getConfigUrl() {
        return configBaseUrl;
    }
}
