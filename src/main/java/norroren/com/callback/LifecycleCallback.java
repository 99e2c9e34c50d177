package norroren.com.callback;

import android.app.Activity;
import android.app.Application;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import norroren.com.Norroren;
import norroren.com.async_task.NativePageViewTracker;
import norroren.com.norroren_interface.Session;
import norroren.com.helper.ConfigureHelper;
import norroren.com.helper.GeneralHelper;
import norroren.com.helper.ScrollOffsetHelper;
import norroren.com.module.configure.SDKConfigurer;
import norroren.com.module.session.SDKSession;
import norroren.com.wrapper.ActivityWrapper;
import norroren.com.wrapper.DialogWrapper;

import com.squareup.seismic.ShakeDetector;

import java.util.HashMap;
import java.util.Random;

import timber.log.Timber;

/**
 * The {@code LifecycleCallback} instance keeps track of the state of the applications activity states
 */
public final class LifecycleCallback implements LifecycleObserver, Application.ActivityLifecycleCallbacks,
        ComponentCallbacks2 {

    /**
     * These counters only ever increase until resetVariables runs. onAppStarted uses
     * activitiesResumed != 0 to tell a return from background apart from a fresh launch.
     */
    private int activitiesCreated;
    private int activitiesStarted;
    private int activitiesResumed;
    private int activitiesDestroyed;
    private Context context;
    /**
     * Wall-clock millis of the last app-level stop. 0 means no stop has been recorded, and
     * onAppStarted then treats the background time as zero.
     */
    private long lastBackgroundTime = 0;
    private SDKSession session;
    private Activity activeActivity;
    /**
     * Only checkToStartSession sets this. The activity callbacks return early while it is false.
     */
    private boolean sessionEnabled = false;
    private int activitiesStopped;
    private static LifecycleCallback instance;
    /**
     * This handler binds to the looper of the thread that first builds the singleton, so the
     * runnables posted here run on that thread.
     */
    private Handler handler = new Handler();

    private ActivityWrapper activityWrapper;
    /**
     * Hears shakes while an activity is resumed: addGestureEvents starts it and onActivityPaused
     * stops it.
     */
    private ShakeDetector shakeDetector;


    /**
     * Ends the session once the app has stayed in background past the configured limit.
     * onAppStarted cancels it by clearing the handler.
     */
    private Runnable stopSessionRunnable = new Runnable(){
        @Override
        public void run() {
            if(session != null) {
                session.stopSession();
            }
        }
    };

    private LifecycleCallback(Context context) {
        this.context = context;
        resetVariables();
    }

    /**
     * Returns null until one of the other overloads has created the instance.
     */
    public static LifecycleCallback getInstance(){
        return instance;
    }

    /**
     * Lazy singleton without locking. The first caller's context is kept, and contexts passed
     * later are ignored.
     */
    public static LifecycleCallback getInstance(Application context){
        if (instance == null){
            instance = new LifecycleCallback(context);

        }
        return instance;
    }

    public static LifecycleCallback getInstance(Context context){
        if (instance == null){
            instance = new LifecycleCallback(context);
        }
        return instance;
    }
    public SDKSession getSession(){
        return session;
    }

    public Activity getActiveActivity(){
        return activeActivity;
    }

    /**
     * Installs a WindowCallback around the existing one and moves the content root into an
     * ActivityWrapper, each once per activity, and starts the shake detector. Runs on every resume.
     */
    public void addGestureEvents(Activity activity){

        try {
            Window window = activity.getWindow();
            Window.Callback oldCallback = window.getCallback();
            // A resumed activity's callback is already wrapped and is not wrapped a second time.
            if (!(oldCallback instanceof WindowCallback)) {
                Window.Callback customCallback = new WindowCallback(oldCallback,
                        activity);
                window.setCallback(customCallback);
            }
            Timber.d("Object Name: " + activity.getClass());


            if (activity instanceof AppCompatActivity || activity instanceof Activity) {
                ViewGroup contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
                final View oldRootView = contentView.getChildAt(0);

                // Skips roots that are already wrapped, so a resumed activity is not wrapped a
                // second time.
                if(!(oldRootView instanceof ActivityWrapper) && !(oldRootView instanceof DialogWrapper)) {
                    if (oldRootView != null) {
                        if(contentView.getChildCount() > 0) {
                            // The old root must leave its parent before the wrapper can adopt it,
                            // since a view can have only one parent.
                            contentView.removeViewAt(0);
                        }
                        ActivityWrapper wrappedWindowRootView = new ActivityWrapper(activity);
                        this.activityWrapper = wrappedWindowRootView;
                        // The wrapper takes the old root's layout params, so the content keeps its
                        // size within android.R.id.content.
                        wrappedWindowRootView.setLayoutParams(oldRootView.getLayoutParams());
                        contentView.addView(wrappedWindowRootView, 0);
                        wrappedWindowRootView.addView(oldRootView, 0);
                        Timber.d("New Root View Instead Of : " + oldRootView.getClass());
                    }
                } else if (oldRootView instanceof ActivityWrapper) {
                    // A resumed activity's frame size comes from its own wrapper.
                    this.activityWrapper = (ActivityWrapper) oldRootView;
                }
                // One shake detector, listening only while an activity is resumed.
                SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
                if (shakeDetector == null) {
                    shakeDetector = new ShakeDetector(new ShakeListener(context));
                }
                shakeDetector.start(sensorManager);
            }
        } catch (Exception e){

        }
    }

    /**
     * Logs the creation of the application process
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onAppCreated() {
        Timber.d("App created");


    }

    /**
     * Example: samplingMax 100 and sampling 10 give randomNumber in 0..99, and 0..9 pass, so 10
     * in 100 launches record; sampling 0 records none. If a config read fails or samplingMax is
     * not positive, the exception is swallowed and sessionEnabled keeps its previous value.
     */
    public void checkToStartSession() {
        try {
            int samplingMax = (int) ConfigureHelper.getInstance(context).getConfiguration("baseConfig.samplingMax");
            int randomNumber = new Random().nextInt(samplingMax);
            int sampling = (int) ConfigureHelper.getInstance(context).getConfiguration("baseConfig.sampling");
            boolean enabled = (boolean) ConfigureHelper.getInstance(context).getConfiguration("baseConfig.enabled");

            Timber.d("Sample: %s, Sampling Rate : %s Max Sampling %s",
                    randomNumber, sampling, samplingMax);

            if ((randomNumber < sampling) && (enabled)) {
                sessionEnabled = true;

            } else {
                Timber.d("Session Disabled");
                sessionEnabled = false;
                SDKConfigurer.getInstance(context).fetch();
            }
        }catch (Exception e){
        }
    }

    /**
     * Reset to 0 on every app stop, so each foregrounding gets its own budget of retries.
     */
    private int startAttempts = 0;
    private int maxStartAttempts = 20;

    /**
     * registers the state of the current activity when the application comes to the foreground
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppStarted() {
        try {
            Timber.d("App started");

            Timber.d("Activities Created %s, Activities Destroyed %s Activities Stopped %s, Activities REsumed %s, Attempts %s"
                    , activitiesCreated, activitiesDestroyed, activitiesStopped, activitiesResumed, startAttempts);
            // Configuration is checked first and retried. The later checks return without touching
            // the session or scheduling a retry.
            if (!SDKConfigurer.getInstance(context).isConfigured()) {
                // Retry until the SDK is configured, up to maxStartAttempts times
                if (startAttempts < maxStartAttempts) {
                    // Retries every 800 ms, at most 20 times (about 16 s). After that it waits
                    // until the next stop resets the counter.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onAppStarted();
                        }
                    }, 800);
                    startAttempts = startAttempts + 1;
                }
                return;
            }
            if (!Norroren.isInitialized) {
                return;
            }

            if (Norroren.isDisabledForCurrentUser) {
                //Start Recording only if the current user is enabled for recording
                return;
            }

            if (Norroren.isPausedForCurrentAndFutureSessions()) {
                return;
            }

            if (!GeneralHelper.shouldStartServicesBasedOnAndroidVersion()) {
                return;
            }

            // Removes the stopSessionRunnable posted by onAppStopped, so returning within the
            // limit keeps the session alive.
            handler.removeCallbacksAndMessages(null);
            ScrollOffsetHelper.getInstance(context).setForceStop(false);

            int backgroundTimeToStartSession = backgroundTimeBeforeStartNewSession();
            // Whole seconds spent in background. Example: stopped at 10,000 ms and started at
            // 35,500 ms gives 25, which with the default limit of 20 starts a new session.
            long backgroundTime = (System.currentTimeMillis() - lastBackgroundTime) / 1000;
            if (lastBackgroundTime == 0L) {
                backgroundTime = 0L;
            }
            // Three cases: a return after the limit starts a new session, a quicker return
            // resumes, and a first launch or a missing session starts a new one if sampled in.
            if (session != null && (activitiesResumed != 0 && (backgroundTime >= backgroundTimeToStartSession))) {
                Timber.d("Session Expired. A New Session will be launched");
                // The delayed stop runnable may already have stopped the session.
                if (!session.getState().equals(Session.SessionState.STOPPED)) {
                    session.stopSession();

                }
                checkToStartSession();
                if (sessionEnabled) {
                    session = SDKSession.getInstance(context);
                    session.createSession();
                    session.startSession();

                }

            } else if (session != null && activitiesResumed != 0) {
                // Any return after a recorded stop resumes, even within the first second, when
                // backgroundTime is still 0.
                if (session != null && lastBackgroundTime != 0L)

                {
                    Timber.d("Session Resumed");
                    session.resumeSession();
                }
            } else {
                Timber.d("Session started, A new Launch");
                checkToStartSession();
                if (sessionEnabled) {
                    session = SDKSession.getInstance(context);
                    session.createSession();
                    session.startSession();

                }
            }
        }
        catch (Exception e)
        {
            Timber.e("Session start failed %s", e);
        }
    }

    /**
     * registers the state of the current activity when the application goes to the background
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppStopped() {
        try {
            if (Norroren.isDisabledForCurrentUser) {
                return;
            }
            ScrollOffsetHelper.getInstance(context).setForceStop(true);
            Timber.d("App Stopped");

            Timber.d("Activities Created %s, Activities Started %s, Activities Destroyed %s Activities Stopped %s," +
                            "Activities Resumed %s,Attempts %s",
                    activitiesCreated, activitiesStarted, activitiesDestroyed, activitiesStopped, activitiesResumed, startAttempts);

            if (session == null) {
                return;
            }
            Timber.d("Session Paused");
            // Stored before scheduling so the next start can measure the time away.
            lastBackgroundTime = System.currentTimeMillis();
            session.pauseSession();
            startAttempts = 0;

            // The limit in milliseconds, e.g. 20 s gives 20000.
            long timeInMilli = backgroundTimeBeforeStartNewSession() * 1000;

            handler.postDelayed(stopSessionRunnable, timeInMilli);
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Seconds the app may stay in background before a new session starts. Falls back to 20 when
     * the config value is missing or not an int.
     */
    public int backgroundTimeBeforeStartNewSession() {
        int value = 20;
        try {

            value = (int) ConfigureHelper.getInstance(context).getConfiguration("baseConfig.maxBackgroundTime");
        } catch (Exception e) {

        }
        return value;
    }

    /**
     * Zeroes the counters, the background timestamp and the retry count. session and
     * sessionEnabled are left as they are.
     */
    public void resetVariables() {
        activitiesCreated = 0;
        activitiesStarted = 0;
        activitiesResumed = 0;
        activitiesStopped = 0;
        activitiesDestroyed = 0;
        lastBackgroundTime = 0;
        startAttempts = 0;
    }

    ///////////////////////////////////////////////////////////////////////////
    // ACTIVITY LIFECYCLE CALLBACKS
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Registers the beginning of new activity
     *
     * @param activity {@code Activity} oject
     * @param savedInstanceState {@code Bundle} object
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Timber.d("Activity Created");
        activitiesCreated = activitiesCreated + 1;

        if(!sessionEnabled){
            return;
        }
    }

    /**
     * Register activities that has been started
     *
     * @param activity {@code Activity} oject
     */
    @Override
    public void onActivityStarted(Activity activity) {
        Timber.d("Activity started");
        activitiesStarted = activitiesStarted + 1;

        if (!sessionEnabled){
            return;
        }
    }

    /**
     * Registers activities that has successfully been resumed
     *
     * @param activity {@code Activity} oject
     */
    @Override
    public void onActivityResumed(Activity activity) {
        Timber.d("Activity Resumed");
        // Counted before anything else, so onAppStarted sees a non-zero count once any activity
        // has resumed.
        activitiesResumed = activitiesResumed + 1;
        activeActivity = activity;
        // The activity is wrapped even when the session is not enabled.
        addGestureEvents(activity);

        if (!sessionEnabled){
            return;
        }

        Timber.d("Activities Created %s, Activities Started %s, Activities Destroyed %s Activities Stopped %s, Activities REsumed %s",
                activitiesCreated, activitiesStarted, activitiesDestroyed, activitiesStopped, activitiesResumed);

        sendPageViewAndViewStartIfNeeded();

    }

    /**
     * Uses the same guard flags as onAppStarted, so page views are sent only while recording is
     * allowed.
     */
    public void sendPageViewAndViewStartIfNeeded() {
        if (!Norroren.isInitialized) {
            return;
        }

        if (Norroren.isDisabledForCurrentUser) {
            //Start Recording only if the current user is enabled for recording
            return;
        }

        if (Norroren.isPausedForCurrentAndFutureSessions()) {
            return;
        }

        sendPageViewAndViewStartIfNeededForTime(System.currentTimeMillis());

    }

        /**
         * The caller captures the time, so retries report the original moment. While there is no
         * session this retries every 500 ms with no limit.
         */
        public void sendPageViewAndViewStartIfNeededForTime(final long time) {
            try {

                final SDKSession session = getSession();
                if (session != null) {
                    final String activityName;
                    final String packageName;
                    if (activeActivity == null) {
                        // Placeholder names are used when no activity has resumed yet.
                        activityName = "MainActivity";
                    } else {
                        activityName = activeActivity.getLocalClassName();
                    }

                    if (activeActivity == null) {
                        packageName = "";
                    } else {
                        packageName = activeActivity.getPackageName();
                    }

                    // Only the simple class name is sent, so "ui.CartActivity" becomes
                    // "CartActivity".
                    new NativePageViewTracker(session, time).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            packageName, activityName.substring(activityName.lastIndexOf(".") + 1));


                    if (activityWrapper != null) {
                        activityWrapper.sendFrameSizeEvent();
                    }
                    return;

                }
                else {
                    // No session yet: retry shortly
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sendPageViewAndViewStartIfNeededForTime(time);
                        }
                    }, 500);
                }
            } catch (Exception e)
            {

            }



    }
    /**
     * Unlike the tracker call, this keeps the full local class name.
     */
    public HashMap<String,String> pageViewEventWithCurrentPage(){
        final String activityName;
        final String packageName;
        if (activeActivity == null) {
            activityName = "MainActivity";
        } else {
            activityName = activeActivity.getLocalClassName();
        }

        if (activeActivity == null) {
            packageName = "";
        } else {
            packageName = activeActivity.getPackageName();
        }
        HashMap<String,String> data = new HashMap<>();
        data.put("className",activityName);
        data.put("packageName",packageName);

        return data;
    }

    /**
     * Registers resumed activities that has been paused as the activities go to the background
     *
     * @param activity {@code Activity} oject
     */
    @Override
    public void onActivityPaused(Activity activity) {

        Timber.d("Activity Paused");
        // Started again by addGestureEvents when an activity resumes.
        if (shakeDetector != null) {
            shakeDetector.stop();
        }
        if(!sessionEnabled){
            return;
        }

    }

    /**
     * Registers activities that has been stopped as the activities go to the background
     *
     * @param activity {@code Activity} oject
     */
    @Override
    public void onActivityStopped(Activity activity) {

        Timber.d("Activity Stopped");
        activitiesStopped = activitiesStopped + 1;

        if(!sessionEnabled){
            return;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        Timber.d("Activity Save Instance");
        if(!sessionEnabled){
            return;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

        Timber.d("Activity Destroyed");
        activitiesDestroyed = activitiesDestroyed + 1;

        if(!sessionEnabled){
            return;
        }

        Timber.d("Activities Created %s, Activities Started %s, Activities Destroyed %s Activities Stopped %s, Activities REsumed %s",
                activitiesCreated, activitiesStarted, activitiesDestroyed, activitiesStopped, activitiesResumed);
    }

    ///////////////////////////////////////////////////////////////////////////
    // COMPONENT CALLBACK 2
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Logs the trimming of the memory being used on the mobile phone
     *
     * @param level int value
     */
    @Override
    public void onTrimMemory(int level) {
        Timber.d("Memory Trimmed");
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Timber.d("Configuration Changed");
    }


    @Override
    public void onLowMemory() {
        Timber.d("Low memory");
    }



}
