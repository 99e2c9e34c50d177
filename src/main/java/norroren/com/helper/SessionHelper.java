/*
 * Builds identity values for SDK sessions. The token and site id come from string resources in the
 * host package, and the user id is generated once and kept in the NORROREN_CACHE preferences.
 * Session ids are MD5 hashes of the site id, ANDROID_ID and start time. The time, random,
 * screen-size and MD5 helpers feed getUserId and getSessionId, and the other getters report
 * country and OS details. A single instance keeps the first Context, and its constructor stores
 * the TelephonyManager in a static field that getCountry uses.
 */
package norroren.com.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import norroren.com.Constant;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import timber.log.Timber;

public class SessionHelper {

    private static SessionHelper instance;
    private Context appContext;

    /**
     * Static but set only by the constructor, so getCountry relies on getInstance having run.
     */
    private static TelephonyManager tManager;

    private SessionHelper(Context context) {
        appContext = context;
        tManager =  (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static SessionHelper getInstance(Context context) {

        if(instance == null) {
            instance = new SessionHelper(context);
        }
        return instance;
    }

    public String getToken() {

        String token = null;
        // Looks up a string resource named norroren_token in the host package. An id of 0 means the
        // resource is not defined, and null is returned.
        int resId = appContext.getResources().getIdentifier(appContext.getPackageName() + ":string/norroren_token", null, null);

        if (resId != 0) {
            token = appContext.getResources().getString(resId);
        }
        return token;
    }

    public String getIdentifier() {

        String identifier = null;
        // Same lookup as getToken, for the resource norroren_site_id; returns null when that
        // resource is not defined.
        int resId = appContext.getResources().getIdentifier(appContext.getPackageName() + ":string/norroren_site_id", null, null);

        if (resId != 0) {
            identifier = appContext.getResources().getString(resId);

        }
        return identifier;
    }

    /**
     * The id is generated once, stored in NORROREN_CACHE and reused afterwards. It is an MD5 hash of
     * time, random, device and screen values, always 32 hex characters.
     */
    public String getUserId () {

        String userId = null;

        //Check if user id exist in preferences - because we don't want to create a new user id on
        // every application session
        SharedPreferences sharedPref = appContext.getSharedPreferences("NORROREN_CACHE", Context.MODE_PRIVATE);
        userId = sharedPref.getString("USER_ID",null);

        if(userId == null) {
            userId = createMD5(createTimeToken()
                    + "-" + createRandomToken()
                    + "-" + getDeviceID()
                    + "-" + getScreenSize()
                    + "-" + createTimeToken());

            //Store the userid created for subsequent use
            SharedPreferences.Editor edit = sharedPref.edit();
            edit.putString("USER_ID", userId);
            // commit writes synchronously, so the new id is stored before it is returned.
            edit.commit();
        }

        return userId;
    }

    /**
     * Overwrites the stored id, so getUserId returns it from then on. Passing null removes the
     * key, and the next getUserId call generates a fresh id.
     */
    public void setUserId(String id) {

        SharedPreferences sharedPref = appContext.getSharedPreferences(
                "NORROREN_CACHE", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPref.edit();
        edit.putString("USER_ID", id);
        edit.commit();
    }

    public String getSessionId(long startTime) {

        // Deterministic: the same site id, device and start time always give the same id. When the
        // site id resource is missing, the text "null" is hashed in its place.
        return createMD5(getIdentifier()
                + "-" + getDeviceID()
                + "-" + startTime);
    }

    public String getPlatform() {
        return "";
    }

    @SuppressLint("MissingPermission")
    public String getCountry() {

        // Returns the ISO country code of the current mobile network as reported by the static
        // TelephonyManager.
        return tManager.getNetworkCountryIso();
    }

    public String getOSSystem() {

        StringBuilder strBuilder = new StringBuilder();
        try {

            strBuilder.append("Android OS : ").append(Build.VERSION.RELEASE);

            // Every public VERSION_CODES field whose value equals SDK_INT adds its name and level,
            // so two names sharing one value both appear. getInt ignores the object it is given
            // for static fields. Because the return sits in finally, an exception still yields
            // whatever text was built so far.
            Field[] fields = Build.VERSION_CODES.class.getFields();
            for (Field field : fields) {

                String fieldName = field.getName();
                int fieldValue = field.getInt(new Object());

                if (fieldValue == Build.VERSION.SDK_INT) {

                    strBuilder.append(" ( ")
                            .append(fieldName)
                            .append(" ) ");

                    strBuilder.append(" ( ")
                            .append("SDK Level = ")
                            .append(fieldValue)
                            .append(" )");

                }

            }

        } catch (Exception e) {
            if ("PROD".contentEquals(Constant.Build.TYPE.DEV.name())) e.printStackTrace();
        } finally {
            return strBuilder.toString();
        }

    }

    public String getDeviceID() {

        return Settings.Secure.getString(appContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Records the current time, then spins until the millisecond clock moves on, counting the loop
     * passes. The result joins the first 16 characters of Date.toString(), which reach only to the
     * minute, with the pass count, so two calls in the same minute differ mainly by the count.
     */
    public String createTimeToken() {

        Date d1 = new Date();
        int count = 0;

        while (d1.getTime() == new Date().getTime()) {
            count = count + 1;
        }

        String strTime = d1.toString();
        String strCount = String.valueOf(count);
        return new StringBuilder().append(strTime.length() > 16 ? strTime.substring(0, 16) : strTime).append(strCount.length() > 16 ? strCount.substring(0, 16) : strCount).toString();
    }

    public String createRandomToken() {

        // Turns the Math.random() text's dot into a space and cuts it to 16 characters, so
        // "0.5123" becomes "0 5123".
        String num = String.valueOf(Math.random()).replace('.', ' ');
        return num.length() > 16 ? num.substring(0, 16) : num;
    }

    public String getScreenSize() {

        // Pixel count of the system display metrics, e.g. 1080 by 1920 gives "2073600".
        int pixelCount=      (Resources.getSystem().getDisplayMetrics().widthPixels) *
                (Resources.getSystem().getDisplayMetrics().heightPixels);

        return String.valueOf(pixelCount);
    }

    /**
     * Input bytes use the platform default charset. Each of the 16 digest bytes becomes two
     * lowercase hex characters, with a leading zero added so 0x0a gives "0a". If MD5 is
     * unavailable, the error is logged and an empty string is returned.
     */
    public String createMD5(String input) {

        String md5_string = null;
        try {

            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(input.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : messageDigest) {
                String h = Integer.toHexString(0xFF & b);
                while (h.length() < 2) h = "0" + h;
                sb.append(h);
            }
            md5_string = sb.toString();
        } catch (NoSuchAlgorithmException e) {

            if ("PROD".contentEquals(Constant.Build.TYPE.DEV.name())) e.printStackTrace();
            Timber.e("md5 error %s",e.getMessage());
            md5_string = "";
        }

        return md5_string;

    }
}
