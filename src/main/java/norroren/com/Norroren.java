package norroren.com;

import android.app.Application;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import norroren.com.analyticsdk.R;
import norroren.com.async_task.ViewStopTracker;
import norroren.com.norroren_interface.Session;
import norroren.com.callback.CrashHandler;
import norroren.com.callback.LifecycleCallback;
import norroren.com.callback.MetadataForCurrentSessionCallback;
import norroren.com.callback.UrlForCurrentSessionReplayCallback;
import norroren.com.callback.UserIdFilterCallback;
import norroren.com.helper.NorrorenDebugToolHelper;
import norroren.com.helper.CustomTimberDebugTree;
import norroren.com.helper.EventMarkerHelper;
import norroren.com.helper.EventTrackerHelper;
import norroren.com.helper.GeneralHelper;
import norroren.com.helper.ScreenShotHelper;
import norroren.com.helper.SessionHelper;
import norroren.com.helper.UserIdFilterHelper;
import norroren.com.module.configure.SDKConfigurer;
import norroren.com.module.session.SDKSession;
import norroren.com.service.EventUploader;
import norroren.com.service.GarbageCleaner;
import norroren.com.service.ScreenRecorder;
import norroren.com.service.VideoCreator;
import norroren.com.service.VideoUploader;
import norroren.com.voc.FeedbackContainerActivity;

import com.orm.SugarContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

/**
 * Offers the ability to track what users are doing with your mobile application.
 */
public final class Norroren {
    /**
     * Application instance passed to initialize
     */
    public static Application application;
    /**
     * true for dev builds; selects the dev replay portal
     */
    public static boolean isDev;

    /**
     * process Lifecycle Observer
     */
    public static LifecycleCallback processLifecycleObserver;
    private static UserIdFilterHelper userIdFilterHelper;
    public static boolean isDisabledForCurrentUser = false;
    public static boolean isInitialized = false;
    private static List<MetadataForCurrentSessionCallback> metadataCallbacks = new ArrayList<>();
    private static List<UrlForCurrentSessionReplayCallback> urlCallbacks = new ArrayList<>();
    private static Constant.NORROREN.SERVICE pausedService = Constant.NORROREN.SERVICE.NONE;
    private static Constant.NORROREN.SCOPE pausedScope = Constant.NORROREN.SCOPE.NONE;
    public static boolean eventMarkerGestureEnabled = true;


    /**
     * Initializes the first function that needs to be called for all functions to operate properly
     *
     * @param application Application Instance
     */
    public static final void initialize(Application application) {
        // Every overload ends in the four-argument initialize; a null userId means no user id
        // filter check.
        initialize(application, false);
    }

    public static final void initialize(Application application, String userId) {
        initialize(application, userId, false);
    }

    /**
     * Initializes the first function that needs to be called for all functions to operate properly
     *
     * @param application Application Instance
     * @param devBuild    whether this is a dev build
     */
    public static final void initialize(Application application, boolean devBuild) {
        initialize(application, null, devBuild);
    }

    /**
     * Only the first call takes effect until disable() clears isInitialized. SugarContext.init
     * still runs on every call, because it comes before the guard.
     */
    public static final void initialize(Application application, String userId, boolean devBuild) {
        SugarContext.init(application);
        if (isInitialized) {
            return;
        }
        isInitialized = true;
        VideoCreator.skipSendViewEndEvent = false;
        // A new initialize after disable(): the configuration that disable cleared is fetched again.
        if (SDKConfigurer.getInstance() != null) {
            SDKConfigurer.getInstance().fetch();
        }
        // Set before any session starts, since urlForCurrentSessionReplay reads it to pick the
        // portal.
        isDev = devBuild;
        Norroren.application = application;
        if ("PROD".contentEquals(Constant.Build.TYPE.DEV.name())) {
            Timber.plant(new Timber.DebugTree());
        } else {
            Timber.plant(new CustomTimberDebugTree());
        }

        // Constructed only for its side effect; the instance is not kept.
        new CrashHandler(Norroren.application);
        // One observer is registered three ways. stopServices unregisters only the activity and
        // component callbacks. disable also removes it from the process lifecycle.
        processLifecycleObserver = LifecycleCallback.getInstance(Norroren.application.getBaseContext());
        ProcessLifecycleOwner.get().getLifecycle().addObserver(processLifecycleObserver);
        Norroren.application.registerActivityLifecycleCallbacks(processLifecycleObserver);
        Norroren.application.registerComponentCallbacks(processLifecycleObserver);

        // user id filter helper
        userIdFilterHelper = UserIdFilterHelper.getInstance(Norroren.application.getBaseContext());
        // With no user id, recording starts at once. With a user id, the SDK stays disabled until
        // the filter check answers through UserIdCheckCallback.
        if (userId == null) {
            isDisabledForCurrentUser = false;
            startIfNotPaused();
        } else {
            isDisabledForCurrentUser = true;
            userIdFilterHelper.checkEnabledForUser(userId, new UserIdCheckCallback(userId));
        }
    }

    /**
     * The persisted pause flag wins over starting. When it is set, services are stopped even if
     * none are running.
     */
    static void startIfNotPaused() {
        if (isPausedForCurrentAndFutureSessions()) {
            stopServices();
            Timber.wtf("Norroren is paused for current and future sessions.");
            Timber.wtf("Use Norroren.resumeCurrentAndFutureSessions(); to resume Norroren.");
        } else {
            initSdkWhenForeground();
        }
    }

    /**
     * Polls every 800 ms while the configuration is missing and the app is in the foreground. Once
     * the app is in the background the polling stops, and only another call starts it again. new
     * Handler() needs a Looper on the calling thread, normally the main thread.
     */
    private static void initSdkWhenForeground() {
        if (SDKConfigurer.getInstance(Norroren.application.getApplicationContext()) == null || SDKConfigurer.getInstance().currentConfiguration == null) {
            if (!VideoCreator.isApplicationSentToBackground(Norroren.application.getApplicationContext())) { // retry to init in 800ms
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!VideoCreator.isApplicationSentToBackground(Norroren.application.getApplicationContext())) {
                            initSdkWhenForeground();
                        }
                    }
                }, 800);
            }
        } else {
            try {
                // Checked again because the configuration can arrive after the app has gone to the
                // background.
                if (VideoCreator.isApplicationSentToBackground(Norroren.application.getApplicationContext())) {
                    return;
                }
                Timber.d("Norroren SDK Initialized");
                startServices();
            } catch (Exception e) {
                if ("PROD".contentEquals(Constant.Build.TYPE.DEV.name())) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs on resume as well as at start. Starting a service that is already running just delivers
     * another start command to it.
     */
    private static void startServices() {
        if (GeneralHelper.shouldStartServicesBasedOnAndroidVersion()) {
            // stopServices unregistered the activity callbacks: registered again, once
            Norroren.application.unregisterActivityLifecycleCallbacks(processLifecycleObserver);
            Norroren.application.registerActivityLifecycleCallbacks(processLifecycleObserver);
            Norroren.application.unregisterComponentCallbacks(processLifecycleObserver);
            Norroren.application.registerComponentCallbacks(processLifecycleObserver);
            Norroren.application.getBaseContext().startService(new Intent(Norroren.application.getBaseContext(), EventUploader.class));
            Norroren.application.getBaseContext().startService(new Intent(Norroren.application.getBaseContext(), VideoCreator.class));
            Norroren.application.getBaseContext().startService(new Intent(Norroren.application.getBaseContext(), VideoUploader.class));
            Norroren.application.getBaseContext().startService(new Intent(Norroren.application.getBaseContext(), GarbageCleaner.class));
        } else {
            int deviceAndroidVersion = Build.VERSION.SDK_INT;
            Timber.d("Norroren SDK is not available for Android version " + deviceAndroidVersion);
        }
    }

    /**
     * A private preferences file, so a pause survives app restarts until
     * resumeCurrentAndFutureSessions clears it.
     */
    private static final String NORROREN_SP_FILE_NAME = "aycprf";
    private static final String NORROREN_PAUSED_SP_KEY = "aycpsd";

    /**
     * Returns whether or not the sdk is paused for current and furture sessions
     *
     * @return boolean
     */
    public static boolean isPausedForCurrentAndFutureSessions() {
        // Defaults to false when the key was never written. Needs application, so it must not run
        // before initialize.
        SharedPreferences sp = Norroren.application.getApplicationContext().getSharedPreferences(NORROREN_SP_FILE_NAME, Context.MODE_PRIVATE);
        return sp.getBoolean(NORROREN_PAUSED_SP_KEY, false);
    }

    /**
     * Pauses the session recording for current and furture sessions
     */
    public static void pauseCurrentAndFutureSessions() {
        // If initialize has not run yet, this retries every 800 ms with no limit. Only the first
        // pause writes the flag and tracks "Norroren Paused"; later calls only call onAppStopped
        // again.
        if (Norroren.processLifecycleObserver != null) {
            Norroren.processLifecycleObserver.onAppStopped();
            if (Norroren.application != null) {
                SharedPreferences sp = Norroren.application.getApplicationContext().getSharedPreferences(NORROREN_SP_FILE_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                boolean isSDKPaused = sp.getBoolean(NORROREN_PAUSED_SP_KEY, false);
                if (!isSDKPaused) {
                    editor.putBoolean(NORROREN_PAUSED_SP_KEY, true);
                    // commit writes synchronously, so the flag is stored before the pause event is
                    // tracked.
                    editor.commit();
                    Norroren.track("Norroren Paused");
                    // Must be set before ViewStopTracker runs on the pool.
                    VideoCreator.skipSendViewEndEvent = true;
                    SDKSession session = LifecycleCallback.getInstance(Norroren.application).getSession();
                    new ViewStopTracker(System.currentTimeMillis()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, session);
                }
            }
        } else {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pauseCurrentAndFutureSessions();
                }
            }, 800);
        }
    }

    /**
     * Resumes the session recording for current and furture sessions if paused
     */
    public static void resumeCurrentAndFutureSessions() {
        // Retries every 800 ms while application is null. Does nothing unless the persisted pause
        // flag is set.
        if (Norroren.application != null) {
            if (isPausedForCurrentAndFutureSessions()) {
                SharedPreferences sp = Norroren.application.getApplicationContext().getSharedPreferences(NORROREN_SP_FILE_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(NORROREN_PAUSED_SP_KEY, false);
                editor.commit();
                VideoCreator.skipSendViewEndEvent = false;
                // Recording restarts before "Norroren Resumed" is tracked.
                Norroren.processLifecycleObserver.onAppStarted();
                startServices();
                Norroren.track("Norroren Resumed");
            }
        } else {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    resumeCurrentAndFutureSessions();
                }
            }, 800);
        }
    }

    /**
     * Disables the SDK once initialized
     */
    public static void disable() {
        // Every exception is swallowed. isInitialized is reset, so initialize can run again later.
        try {
            Timber.d("Norroren SDK Disabled");
            SDKSession session = LifecycleCallback.getInstance(application).getSession();
            // Without a session nothing is stopped or tracked here, but services are still stopped
            // below.
            if (session != null) {
                processLifecycleObserver.onAppStopped();
                application.unregisterActivityLifecycleCallbacks(processLifecycleObserver);
                application.unregisterComponentCallbacks(processLifecycleObserver);
                ProcessLifecycleOwner.get().getLifecycle().removeObserver(processLifecycleObserver);
                VideoCreator.skipSendViewEndEvent = true;
                new ViewStopTracker(System.currentTimeMillis()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, session);
                HashMap<String, Object> internalPropertiesMap = new HashMap<>();
                internalPropertiesMap.put("rs", "dis");
                EventTrackerHelper.getInstance().trackSessionInternalPropertiesCustomEvent(session, internalPropertiesMap);
            }
            stopServices();
            isInitialized = false;
            // clear the current configuration after a delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isInitialized) { // unless initialize ran again meanwhile
                        SDKConfigurer.getInstance().currentConfiguration = null;
                    }
                }
            }, 5000);
        } catch (Exception error) {
        }
    }

    /**
     * Failures are ignored. Stopping a service that is not running does nothing. The process
     * lifecycle observer stays registered.
     */
    static void stopServices() {
        try {
            application.unregisterActivityLifecycleCallbacks(processLifecycleObserver);
            application.unregisterComponentCallbacks(processLifecycleObserver);
            application.stopService(new Intent(application.getBaseContext(), ScreenRecorder.class));
            application.stopService(new Intent(application.getBaseContext(), EventUploader.class));
            application.stopService(new Intent(application.getBaseContext(), VideoCreator.class));
            application.stopService(new Intent(application.getBaseContext(), VideoUploader.class));
            application.stopService(new Intent(application.getBaseContext(), GarbageCleaner.class));
        } catch (Exception e) {
        }
    }

    /**
     * Returns Metadata associated with the current session,
     * "siteId", "sessionId", "userId", "recording"
     *
     * @return HashMap<String, Object>
     */
    public static HashMap<String, Object> metadataForCurrentSession() {
        // Returns null unless the SDK is initialized and the session, helper, site id, token, user
        // id and session id all exist. Any exception also gives null. The token is required but
        // not returned. The "recording" key is left out when GeneralHelper is null.
        try {
            if (!isInitialized) {
                return null;
            }
            Session session = LifecycleCallback.getInstance(application).getSession();
            if (session == null) {
                return null;
            }
            SessionHelper sessionHelper = SessionHelper.getInstance(application);
            if (sessionHelper == null) {
                return null;
            }
            String siteId = sessionHelper.getIdentifier();
            if (siteId == null) {
                return null;
            }
            String defaultToken = sessionHelper.getToken();
            if (defaultToken == null) {
                return null;
            }
            String userId = sessionHelper.getUserId();
            if (userId == null) {
                return null;
            }
            String sessionId = session.getSessionProperty().getSessionId();
            if (sessionId == null) {
                return null;
            }
            HashMap<String, Object> metadataMap = new HashMap<>();
            metadataMap.put("siteId", siteId);
            metadataMap.put("sessionId", sessionId);
            metadataMap.put("userId", userId);
            // fetch videoEnabled From GeneralHelper
            GeneralHelper generalHelper = GeneralHelper.getInstance(application);
            if (generalHelper != null) {
                metadataMap.put("recording", generalHelper.shouldUploadVideo() ? "enabled" : "disabled");
            }
            return metadataMap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns Metadata associated with the current session to the callback once available
     */
    public static void metadataForCurrentSessionWithCompletion(MetadataForCurrentSessionCallback callback) {
        // A null callback is ignored. Otherwise it is queued and answered at once if metadata is
        // ready, or later from notifySessionDataIsAvailable.
        if (callback != null) {
            if (metadataCallbacks != null) {
                metadataCallbacks.add(callback);
            }
            notifyMetadataCallbacks();
        }
    }

    /**
     * Passes the current session metadata to the waiting callbacks if it is available
     */
    private static void notifyMetadataCallbacks() {
        // Metadata is rebuilt for each callback. The queue is cleared only after all callbacks
        // have been served.
        if (metadataForCurrentSession() != null && metadataCallbacks != null && metadataCallbacks.size() > 0) {
            for (MetadataForCurrentSessionCallback callback : metadataCallbacks) {
                callback.onSuccess(metadataForCurrentSession());
            }
            metadataCallbacks.clear();
        }
    }

    /**
     * Returns the playback url associated with the current session,
     * or "recording disabled" if the current session does not upload video
     *
     * @return String  replay playback url for current session
     */
    public static String urlForCurrentSessionReplay() {
        // Has the same null conditions as metadataForCurrentSession, and also returns null when
        // GeneralHelper is null. The literal "recording disabled" is returned when video is not
        // uploaded, so a non-null result is not always a URL.
        try {
            if (!isInitialized) {
                return null;
            }
            Session session = LifecycleCallback.getInstance(application).getSession();
            if (session == null) {
                return null;
            }
            SessionHelper sessionHelper = SessionHelper.getInstance(application);
            if (sessionHelper == null) {
                return null;
            }
            String siteId = sessionHelper.getIdentifier();
            if (siteId == null) {
                return null;
            }
            String defaultToken = sessionHelper.getToken();
            if (defaultToken == null) {
                return null;
            }
            String userId = sessionHelper.getUserId();
            if (userId == null) {
                return null;
            }
            String sessionId = session.getSessionProperty().getSessionId();
            if (sessionId == null) {
                return null;
            }

            // fetch videoEnabled From GeneralHelper
            GeneralHelper generalHelper = GeneralHelper.getInstance(application);
            if (generalHelper == null) {
                return null;
            }
            if (!generalHelper.shouldUploadVideo()) {
                return "recording disabled";
            }
            String playbackUrl = "https://portal.analytics.example/auth/mobile/replay/playback?";
            if (isDev) {
                playbackUrl = "https://portal-dev.analytics.example/auth/mobile/replay/playback?";
            }
            // Example: siteId "s1" and sessionId "abc" give the base URL followed by "q=s1:abc".
            // Neither part is encoded.
            return playbackUrl + "q=" + siteId + ":" + sessionId;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the playback url associated with the current session to the callback once available
     */
    public static void urlForCurrentSessionReplayWithCompletion(UrlForCurrentSessionReplayCallback callback) {
        // Queued like the metadata callbacks and answered once the URL can be built.
        if (callback != null) {
            if (urlCallbacks != null) {
                urlCallbacks.add(callback);
            }
            notifyUrlCallbacks();
        }

    }

    /**
     * Passes the current playback url to the waiting callbacks if it is available
     */
    private static void notifyUrlCallbacks() {
        if (urlForCurrentSessionReplay() != null && urlCallbacks != null && urlCallbacks.size() > 0) {
            for (UrlForCurrentSessionReplayCallback callback : urlCallbacks) {
                callback.onSuccess(urlForCurrentSessionReplay());
            }
            urlCallbacks.clear();
        }
    }

    /**
     * notify waiting url and metadata callbacks that session data is available
     */
    public static void notifySessionDataIsAvailable() {
        // URL callbacks are served before metadata callbacks.
        notifyUrlCallbacks();
        notifyMetadataCallbacks();
    }


    /**
     * Adds custom properties to a active session
     *
     * @param properties whose keys are custom keys and values are custom values belongs to similar to active session
     */
    public static final void addSessionProperties(final HashMap<String, Object> properties) {
        // Retries every 800 ms with no limit until a session exists.
        SDKSession session = LifecycleCallback.getInstance(application).getSession();
        if (session != null) {
            EventTrackerHelper.getInstance().trackSessionProperty(session, properties);
        } else { // retry later until a session exists
            // The retry runs on the main thread's Looper, since a worker thread that calls this
            // has no Looper that loops.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    addSessionProperties(properties);
                }
            }, 800);
        }
    }

    /**
     * Adds custom properties to the user
     *
     * @param properties whose keys are custom keys and values are custom values belongs to similar to current user
     */
    public static final void addUserProperties(final HashMap<String, Object> properties) {
        SDKSession session = LifecycleCallback.getInstance(application).getSession();
        if (session != null) {
            EventTrackerHelper.getInstance().trackUserProperty(session, properties);
        } else { // retry later until a session exists
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    addUserProperties(properties);
                }
            }, 800);
        }
    }

    /**
     * Tracks the custom event defined by properties
     *
     * @param properties whose keys are custom keys and values are custom values
     */
    public static void track(final String eventName, final HashMap<String, Object> properties) {
        // properties may be null, as track(eventName) passes. This retry uses 500 ms, while the
        // other calls wait 800 ms.
        SDKSession session = LifecycleCallback.getInstance(application).getSession();
        if (session != null) {
            EventTrackerHelper.getInstance().trackCustomEvent(session, eventName, properties);
        } else { // retry later until a session exists
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    track(eventName, properties);
                }
            }, 500);

        }
    }

    /**
     * Tracks the custom event defined by eventName
     *
     * @param eventName provide a title for the custom event
     */
    public static void track(final String eventName) {
        track(eventName, null);
    }


    /**
     * Identify the current user
     *
     * @param personIdentifier specifies the identity of user for a session
     */
    public static final void identify(final String personIdentifier) {
        // Retries every 800 ms until a session exists. The identifier is passed through unchanged.
        SDKSession session = LifecycleCallback.getInstance(application).getSession();
        if (session != null) {
            EventTrackerHelper.getInstance().trackIdentityEvent(session, personIdentifier);
        } else { // retry later until a session exists
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    identify(personIdentifier);
                }
            }, 800);
        }
    }


    /**
     * Marks a view as sensitive Information
     * to ensure data is not displayed in Session Replay and hidden from users
     *
     * @param view View to be marked as sensitive information
     */
    public static void markViewAsSensitiveInformation(View view) {
        try {
            // The marker is stored under the maskingTagNumber key. A null view throws, and the
            // exception is caught and logged.
            view.setTag(R.string.maskingTagNumber, "norrorenMarkAsSensitiveInformation");
        } catch (Exception e) {
            Timber.d(e.getMessage());
        }
    }

    /**
     * UnMarks a view as sensitive Information
     * to ensure data is not displayed in Session Replay
     *
     * @param view View to be marked as sensitive information
     */
    public static void unMarkViewAsSensitiveInformation(View view) {
        try {
            // Clears the marker and also records the view as unmasked in ScreenShotHelper.
            view.setTag(R.string.maskingTagNumber, null);
            ScreenShotHelper.addToUnMaskedViews(view);
        } catch (Exception e) {
            Timber.d(e.getMessage());
        }
    }


    /**
     * Marks a screen as sensitive Information
     * to ensure data which displayed on top of all of its view is not displayed in
     * Session Replay
     */
    public static void markScreenAsSensitiveInformation() {
        // Tags the content view of the current activity. Retries every 800 ms until an activity is
        // current, on the main thread's Looper.
        try {
            if (ScreenShotHelper.currentActivity != null) {
                View view = ScreenShotHelper.currentActivity.getWindow().getDecorView().findViewById(android.R.id.content);
                view.setTag(R.string.maskingTagNumber, "norrorenMarkAsSensitiveInformation");
            } else {
                // retry until a current activity is available
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        markScreenAsSensitiveInformation();
                    }
                }, 800);
            }
        } catch (Exception e) {
            Timber.e(e.getMessage());
        }
    }

    /**
     * UnMarks a screen as sensitive Information
     * so data shown on it is displayed in Session Replay again
     */
    public static void unMarkScreenAsSensitiveInformation() {
        try {
            if (ScreenShotHelper.currentActivity != null) {
                // Clears only the content view's own tag. Views marked one by one keep their
                // marker.
                View view = ScreenShotHelper.currentActivity.getWindow().getDecorView().findViewById(android.R.id.content);
                view.setTag(R.string.maskingTagNumber, null);
            } else {
                // retry until a current activity is available
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        unMarkScreenAsSensitiveInformation();
                    }
                }, 800);
            }
        } catch (Exception e) {
            Timber.d(e.getMessage());
        }
    }

    /**
     * Shows the debug tool
     */
    public static void showNorrorenTool() {
        // Needs application, so it must be called after initialize.
        NorrorenDebugToolHelper.getInstance(Norroren.application.getApplicationContext()).showNorrorenTool();
    }

    /**
     * Show Event Marker
     */
    public static void startEventMarker() {
        EventMarkerHelper.getInstance(Norroren.application.getApplicationContext()).startEventMarker();
    }

    /**
     * Stop Event Marker
     */
    public static void stopEventMarker() {
        EventMarkerHelper.getInstance(Norroren.application.getApplicationContext()).stopEventMarker();
    }

    /**
     * Shows the feedback container
     *
     * @param feedbackId feedback id
     */
    public static void showFeedback(String feedbackId) {
        Intent intent = new Intent(application, FeedbackContainerActivity.class);
        intent.putExtra("feedbackId", feedbackId);
        intent.putExtra("previewMode", false);
        // Required because the activity is started from the Application context, not from an
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        application.startActivity(intent);
    }


    /**
     * Overrides App default version in the configuration
     *
     * @param appVersion appVersion
     */
    public static void overrideAppVersionConfiguration(String appVersion) {
        SDKConfigurer.getInstance(Norroren.application).overrideAppVersion = appVersion;
    }


    /**
     * Enable EventMarker Gesture
     */
    public static void enableEventMarkerGesture(boolean isEnabled) {
        eventMarkerGestureEnabled = isEnabled;
    }


    /**
     * Overrides App default Build Type in the configuration
     *
     * @param buildType buildType
     */
    public static void overrideBuildTypeConfiguration(String buildType) {
        SDKConfigurer.getInstance(Norroren.application).overrideBuildType = buildType;
    }


    /**
     * checks if a user is enabled in the user id filter configuration
     *
     * @param userId   value checked against the user id filter configuration
     * @param callback callback for success and failure
     */
    public static void isUserEnabled(String userId, UserIdFilterCallback callback) {
        // userIdFilterHelper is set only by initialize, so this must be called after it.
        userIdFilterHelper.checkEnabledForUser(userId, callback);
    }

    /**
     * SDK version
     *
     * @return String
     */
    public static String norrorenSDKVersionString() {
        return "2.0.1";
    }


    /**
     * Pause given service for given scope
     *
     * @param service tracking or replay
     * @param scope   all sessions or current
     */
    public static void pauseService(Constant.NORROREN.SERVICE service, Constant.NORROREN.SCOPE scope) {

        // track pausedService
        pausedService = service;
        pausedScope = scope;

        if (service == Constant.NORROREN.SERVICE.DATA_AND_SESSION_REPLAY && scope == Constant.NORROREN.SCOPE.ALL_SESSIONS) {
            pauseCurrentAndFutureSessions();
        }
    }

    /**
     * Resume given service if paused
     *
     * @param service tracking or replay
     */
    public static void resumeService(Constant.NORROREN.SERVICE service) {
        // The in-memory pause is cleared only when the service matches. DATA_AND_SESSION_REPLAY
        // resumes the persisted pause whatever scope was recorded.
        if (pausedService == service) {
            pausedService = Constant.NORROREN.SERVICE.NONE;
            pausedScope = Constant.NORROREN.SCOPE.NONE;
        }
        if (service == Constant.NORROREN.SERVICE.DATA_AND_SESSION_REPLAY) {
            resumeCurrentAndFutureSessions();
        }
    }

    /**
     * Returns the scope if paused for given Service
     *
     * @param service tracking or replay
     * @return Scope
     */
    public static Constant.NORROREN.SCOPE isPausedForService(Constant.NORROREN.SERVICE service) {
        // Reads only the in-memory state. After a restart it returns NONE even when the persisted
        // pause flag is set.
        if (pausedService == service) {
            return pausedScope;
        } else {
            return Constant.NORROREN.SCOPE.NONE;
        }
    }
}
