/*
 * Asks a configuration server whether replay is enabled for a user id and reports the answer as a
 * boolean through a UserIdFilterCallback. checkEnabledForUser hands off to requestFilterConfig,
 * which takes the identifier and token from SDKConfigurer's session helper. It waits, reposting
 * every 800 ms on the main Looper, until a config URL is known, then sends an HTTP GET for
 * "userfilter/config" with the URL-encoded id. jsonToMap, toMap and toList turn the response into
 * nested maps and lists, and the ReplayEnabled key decides the result.
 */
package norroren.com.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import norroren.com.Constant;
import norroren.com.callback.UserIdFilterCallback;
import norroren.com.module.configure.SDKConfigurer;
import norroren.com.task.HTTPTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class UserIdFilterHelper {

    private static UserIdFilterHelper instance = null;
    private Context context;

    private UserIdFilterHelper(Context context) {
        this.context = context;
    }

    public static UserIdFilterHelper getInstance(Context context) {
        if (instance == null) {
            instance = new UserIdFilterHelper(context);
        }
        return instance;
    }

    /**
     * A null or empty userId, or a null SDKConfigurer, returns without calling the callback at
     * all.
     */
    private void requestFilterConfig(String userId, final UserIdFilterCallback callback) {
        if (userId != null && userId.length() > 0) {
            SessionHelper sessionHelper;
            SDKConfigurer sdk_configurer = SDKConfigurer.getInstance(context);
            if (sdk_configurer != null) {
                sessionHelper = sdk_configurer.getSessionHelper();
            } else {
                return;
            }
            final String identifier = sessionHelper.getIdentifier();
            final String token = sessionHelper.getToken();
            String configUrl = sdk_configurer.getConfigUrl();
            if (configUrl == null) { // the bootstrap address has not answered yet: ask again shortly
                final String pendingUserId = userId;
                // The retry re-runs the whole method, so the identifier and token are read again
                // on each attempt.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestFilterConfig(pendingUserId, callback);
                    }
                }, 800);
                return;
            }
            try {
                // Encoding keeps characters such as spaces and '&' from breaking the query: "a
                // b&c" becomes "a+b%26c".
                userId = URLEncoder.encode(userId, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String path = "userfilter/config?userid=" + userId;
            // No slash is added here, so configUrl must already end with one for the path to stay
            // separate.
            final String newUrl = configUrl + path;
            Map<String, String> heads = new HashMap<>();
            heads.put(Constant.DEFAULT_VALUE.HEADER_IDENTIFIER, identifier);
            heads.put(Constant.DEFAULT_VALUE.HEADER_TOKEN, token);

            final String encodedUserId = userId;
            HTTPTask.getInstance().get(newUrl, Headers.of(heads), new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Timber.e("Failed to check if user id is enabled");
                    Timber.e("Url: " + newUrl);
                    Timber.e("User Id: " + encodedUserId);
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body can be read only once, so the string is kept for both logging and
                    // parsing.
                    String json_string = response.body().string();
                    Timber.d("Success checking if user id is enabled");
                    Timber.d("User Id: " + encodedUserId);
                    Timber.d("Response: " + json_string);
                    // Gives the OkHttp callback thread a Looper before the callback runs; a reused
                    // thread already has one.
                    if (Looper.myLooper() == null) {
                        Looper.prepare();
                    }
                    try {
                        Map<String, Object> data = jsonToMap(new JSONObject(json_string));
                        if(data.containsKey("ReplayEnabled")){
                            // A value that is not a boolean makes this cast throw, and the catch
                            // below reports false.
                            boolean isEnabled = (boolean)data.get("ReplayEnabled");
                            if(callback != null){
                                callback.onSuccess(isEnabled);
                            }
                        }else{
                            if(callback != null){
                                callback.onSuccess(false);
                            }
                        }
                    } catch (Throwable tx) {
                        if(callback != null){
                            callback.onSuccess(false);
                        }
                    }
                }
            });
        }
    }

    /**
     * A JSONObject.NULL argument gives an empty map instead of being walked.
     */
    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> retMap = new HashMap<String, Object>();

        if(json != JSONObject.NULL) {
            retMap = toMap(json);
        }
        return retMap;
    }

    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();

        // Nested arrays become Lists and nested objects become Maps; other values, including
        // JSONObject.NULL, are stored as they are. Key order is not kept, because the result is a
        // HashMap.
        Iterator<String> keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);

            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Mirrors toMap for arrays, keeping element order and converting nested values the same way.
     */
    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for(int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * Public entry point; the answer arrives asynchronously through the callback, never as a
     * return value.
     */
    public void checkEnabledForUser(String userId, UserIdFilterCallback callback){
        requestFilterConfig(userId, callback);
    }
}
