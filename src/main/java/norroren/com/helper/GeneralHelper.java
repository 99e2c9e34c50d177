/*
 * Answers device and configuration questions for the SDK: which network the device is on, whether
 * services may start on this Android version, whether behaviour data or replay video may be
 * uploaded, and the app and SDK versions. A single instance keeps the first Context it is given in
 * a static field, which both the instance methods and the static setTestingOverrideNetworkType
 * read, so getInstance must run before either. Network naming flows from getRawNetworkType through
 * getNetworkTypeName into getNetworkConnectionType and shouldUploadInCurrentNetwork. A static test
 * flag short-circuits that path to a fixed LTE cellular answer. Upload decisions combine
 * ConfigureHelper settings with isOnline.
 */
package norroren.com.helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;

import norroren.com.Norroren;
import norroren.com.Constant;
import norroren.com.async_task.SessionInternalPropertiesTracker;
import norroren.com.callback.LifecycleCallback;
import norroren.com.module.session.SDKSession;

import org.json.JSONArray;

import timber.log.Timber;

/**
 * Helper functions to perform execution of various tasks
 */
public final class GeneralHelper {

    private static GeneralHelper instance;
    /**
     * Written only by the constructor, so it holds the Context from the first getInstance call;
     * the static setTestingOverrideNetworkType also reads it.
     */
    private static Context appContext = null;
    /**
     * Static test flag; while it is true, getRawNetworkType and getNetworkTypeName answer without
     * asking the system services.
     */
    private static boolean overrideNetworkType = false;

    private GeneralHelper(Context context) {
        appContext = context;
    }

    /**
     * Creates a single instance of GeneralHelper and maintains it.
     * @param context of the calling application/service
     * @return single instance of GeneralHelper
     */
    public static GeneralHelper getInstance(Context context) {
        // Only the first call creates the instance; later calls return it and ignore their Context
        // argument.
        if (instance == null) {
            instance = new GeneralHelper (context);
        }
        return instance;
    }

    /**
     * Returns the TelephonyManager network type. While the test override is on, it returns
     * NETWORK_TYPE_LTE without asking the system.
     */
    private int getRawNetworkType() {
        if (isNetworkTypeOverridden()) {
            return getOverrideNetworkCode();
        }
        TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getNetworkType();
    }

    private String getNetworkTypeName() {

        // Reduces the connection to "wifi" or "cellular". A connected Wi-Fi network (enabled, with
        // a network id other than -1) wins. Otherwise the telephony type decides, and any type
        // outside the list below, including unknown when nothing is connected, is reported as
        // "wifi". With the test override on, "cellular" is returned at once.
        String networkName = "wifi";

        if (isNetworkTypeOverridden()) {
            networkName = getOverrideNetworkName();
            return networkName;
        }

        WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        boolean isWiFi = wifiManager.isWifiEnabled();

        if (isWiFi) {
            WifiInfo info = wifiManager.getConnectionInfo();
            // WifiInfo reports -1 when Wi-Fi is on but not associated with a network, so enabled
            // but idle Wi-Fi falls through to the mobile check.
            if (info.getNetworkId() != -1) {
                return networkName;
            }
        }

        //Check mobile data
        int networkType = getRawNetworkType();
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            // This list must stay in step with the switch in getNetworkConnectionType, which
            // reports NETWORK_TYPE_NR as "5g".
            case TelephonyManager.NETWORK_TYPE_NR:
                networkName = "cellular";
                break;
            default:
                networkName = "wifi";
                break;
        }

        return networkName;
    }

    /**
     * Decides from three config keys: baseConfig.platformVersionMin and platformVersionMax
     * (strings) and platformVersionBlacklist (array). If any of the three is missing, the result
     * is false, while any exception, such as a non-numeric bound or a value of another type, gives
     * true. Example: min "21", max "34" and blacklist ["29"] on SDK 30 give 30>=21, 30<=34 and not
     * listed, so true; the same config on SDK 29 gives false.
     */
    public static boolean shouldStartServicesBasedOnAndroidVersion() {
        // Check Android Version for start of services to be done.
        int androidVersion = Build.VERSION.SDK_INT;
        boolean enableBasedOnVersion;
        try {
            boolean minVersionOK = false;
            boolean maxVersionOK = false;

            ConfigureHelper configureHelper = ConfigureHelper.getInstance();

            String minVersion = (String)configureHelper.getConfiguration("baseConfig.platformVersionMin");
            String maxVersion = (String)configureHelper.getConfiguration("baseConfig.platformVersionMax");
            JSONArray versionBlacklist = (JSONArray)configureHelper.getConfiguration("baseConfig.platformVersionBlacklist");

            if (minVersion == null || maxVersion == null || versionBlacklist == null)
                return false;

            int minVal = Integer.parseInt(minVersion);
            int maxVal = Integer.parseInt(maxVersion);

            minVersionOK = androidVersion >= minVal;
            maxVersionOK = androidVersion <= maxVal;

            boolean blackListed = isVersionBlacklisted (versionBlacklist, String.valueOf(androidVersion));

            enableBasedOnVersion = minVersionOK && maxVersionOK && !blackListed;
        }
        catch (Exception ex) {
            enableBasedOnVersion = true; //default to enabled on any exception
        }
        return enableBasedOnVersion;
    }

    /**
     * Matches by text: the array's JSON form is searched for the version wrapped in quotes, so SDK
     * 29 looks for "29" with its quotes. Only string entries can match, because a numeric entry is
     * serialized without quotes.
     */
    private static boolean isVersionBlacklisted(JSONArray versionBlacklist, String androidVersion) {
        String formattedVersion = "\"" + androidVersion + "\"";
        String blackList = versionBlacklist.toString();

        return blackList.contains(formattedVersion);
    }

    /**
     * Sets the static test flag. Then, if LifecycleCallback has a current session, it runs a
     * SessionInternalPropertiesTracker stamped with the current time on the shared thread pool.
     * appContext must already have been set by getInstance.
     */
    public static void setTestingOverrideNetworkType (boolean shouldOverride) {
        overrideNetworkType = shouldOverride;

        SDKSession sdkSession = LifecycleCallback.getInstance(appContext).getSession();

        if (sdkSession != null) {
            (new SessionInternalPropertiesTracker (System.currentTimeMillis())).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sdkSession);
        }
    }

    private boolean isNetworkTypeOverridden () {
        return overrideNetworkType;
    }

    //Following values are based on valid enum from TelephonyManager
    private int getOverrideNetworkCode () {
        // Called only from getRawNetworkType, and only while the flag is set, so the LTE branch is
        // the one taken there.
        if (isNetworkTypeOverridden()) {
            return TelephonyManager.NETWORK_TYPE_LTE;
        }
        else {
            return -999;
        }
    }

    private String getOverrideNetworkName () {
        // Likewise called only while the override is on, so the shown caller always gets
        // "cellular".
        if (isNetworkTypeOverridden()) {
            return "cellular";
        }
        else {
            return null;
        }
    }

    /**
     * A function that returns true if the mobile device is
     * connected to internet.
     * @return true if the mobile device is connected to any of the
     * available network
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Reports online only when there is an active network and it is connected; no active
        // network gives false.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Returns the type of data connection of mobile device
     * @return "2g", "3g", "4g" or "5g" for cellular connections, otherwise the network name
     */
    public String getNetworkConnectionType() {

        // Only a "cellular" name is refined by generation, and "wifi" is returned as is. Types
        // that count as cellular above but are absent here, such as CDMA, 1xRTT and IDEN, fall to
        // the default and read as "2g". Under the test override the raw type is LTE, giving "4g".
        String networkName = getNetworkTypeName();
        if (networkName.toLowerCase().contentEquals("cellular")) {
            switch (getRawNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return "2g";
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return "3g";
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "4g";
                case TelephonyManager.NETWORK_TYPE_NR:
                    return "5g";
                default:
                    return "2g";
            }
        }
        else {
            return networkName;
        }
    }

    /**
     * Returns the version of the host app
     * @return version name of the app
     */
    public String getAppVersion()
    {
        // Fallback returned when the package manager cannot find this package.
        String appVersion = "1.0.0";
        try {
            appVersion = appContext.getApplicationContext().getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            if ("PROD".contentEquals(Constant.Build.TYPE.DEV.name())) e.printStackTrace();
        }
        return appVersion;
    }

    /**
     * Returns the version name of the SDK
     * @return version name of the SDK
     */
    public String getSDKVersion()
    {
        return "2.0.1";
    }

    /**
     * Method to generate a proper url
     * @return url String
     */
    public String generateURL(String baseURL, String[] keyValues) {

        // Fills placeholders: each '#' in baseURL ends a fixed part, and keyValues[i] is appended
        // after part i. String.split drops trailing empty parts, so "api/u/#/s/#" gives two parts
        // and needs two values; with {"42","7"} it yields "api/u/42/s/7". A count mismatch logs an
        // error and returns null.
        String[] urlParts = baseURL.split("#");
        String url = new String();

        if (keyValues.length != urlParts.length) {
            Timber.e("Keys & values do not match for url.Url generation exception");
            return null;
        }

        for (int i = 0; i < urlParts.length; i++) {
            if ("PROD".contentEquals(Constant.Build.TYPE.DEV.name())) System.out.println(urlParts[i]);
            url = url + urlParts[i] + keyValues[i];
        }

        return url;
    }

    /**
     * The setting replayConfig.replayUploadConfig names the allowed network. "cellular" allows any
     * network, while any other value, such as "wifi", must match getNetworkTypeName
     * case-insensitively. In both cases the device must also be online.
     */
    public final boolean shouldUploadInCurrentNetwork() {
        ConfigureHelper configureHelper = ConfigureHelper.getInstance();
        String uploadNetwork = (String)configureHelper.getConfiguration("replayConfig.replayUploadConfig");
        String currentNetwork = getNetworkTypeName();

        return (uploadNetwork.toLowerCase().contentEquals("cellular") ||
                uploadNetwork.toLowerCase().contentEquals(currentNetwork.toLowerCase())) &&
                isOnline();
    }

    public final boolean shouldUploadData() {

        // Returns false until Norroren is initialized; after that, the behaviorConfig.enabled
        // setting decides.
        if(!Norroren.isInitialized) return false;

        ConfigureHelper configureHelper = ConfigureHelper.getInstance();
        return (boolean)configureHelper.getConfiguration("behaviorConfig.enabled");
    }

    public final boolean shouldUploadVideo() {

        if(!Norroren.isInitialized) return false;

        ConfigureHelper configureHelper = ConfigureHelper.getInstance();
        // The network is checked only when replay is enabled; a missing flag counts as disabled.
        return Boolean.TRUE.equals(configureHelper.getConfiguration("replayConfig.enabled")) && shouldUploadInCurrentNetwork();
    }
}
