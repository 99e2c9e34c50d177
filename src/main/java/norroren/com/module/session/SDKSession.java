/*
 * Drives the SDK's per-session work from the Session lifecycle hooks, as a process-wide singleton.
 * onCreate starts configuration with a listener that disables the SDK on failure. onStart and
 * onResume start the ScreenRecorder service, and onPause, onStop and onHalt stop it. onStart also
 * sends the page view and view start, runs an internal-properties task on the thread pool and
 * records internal properties. onPause stamps the view end time on VideoCreator and on
 * ScreenRecorder's current duration and records the matching property.
 */
package norroren.com.module.session;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import norroren.com.Norroren;
import norroren.com.async_task.SessionInternalPropertiesTracker;
import norroren.com.async_task.ViewStopTracker;
import norroren.com.norroren_interface.ConfigurationListener;
import norroren.com.norroren_interface.Session;
import norroren.com.callback.LifecycleCallback;
import norroren.com.helper.ConfigureHelper;
import norroren.com.helper.EventTrackerHelper;
import norroren.com.module.configure.SDKConfigurer;
import norroren.com.service.ScreenRecorder;
import norroren.com.service.VideoCreator;

import java.util.HashMap;

import timber.log.Timber;

public class SDKSession extends Session {
    private SDKConfigurer configurer;
    /**
     * Field initializers run after super(context) returns, so getContext() here is called once the
     * Session constructor has finished; the same intent is reused to start and stop the service.
     */
    private Intent screenRecorderIntent = new Intent(getContext(), ScreenRecorder.class);
    private static SDKSession instance;

    private ConfigurationListener configurationListener = new ConfigurationListener() {
        @Override
        public void beforeConfigure() {
            Timber.d("Before Configuration");
        }

        @Override
        public void afterConfigure() {
            Timber.d("After Configuration");
        }

        @Override
        public void noRemoteConfigureFound() {
            Timber.d("No Remote Configuration");
        }

        // Only failure disables the SDK; the other callbacks just log.
        @Override
        public void failedToConfigure() {
            Timber.d("Failed To Configure");
            Norroren.disable();
        }
    };

    private SDKSession(Context context) {
        super(context);
        configurer = SDKConfigurer.getInstance(getContext());
    }

    /**
     * Later calls ignore their context and return the first instance.
     */
    public static SDKSession getInstance(Context context) {
        if (instance == null) {
            instance = new SDKSession(context);
        }
        return instance;
    }

    @Override
    public void onCreate() {
        /** Living Cycle "Create" Of Session **/
        Timber.d("Session Created");
        configurer.configure(configurationListener);
    }

    @Override
    public void onStart() {
        /** Living Cycle "Start" Of Session **/
        Timber.d("Session Started");
        Timber.d(toString());

        getContext().startService(screenRecorderIntent);
        LifecycleCallback lifecycleCallback = LifecycleCallback.getInstance(getContext());
        lifecycleCallback.sendPageViewAndViewStartIfNeeded();

        SessionInternalPropertiesTracker sessionInternalPropertiesTrackerAsyncTask = new SessionInternalPropertiesTracker(
                System.currentTimeMillis());
        sessionInternalPropertiesTrackerAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);

        // The cast requires this configuration entry, when present, to be a String; when it is
        // absent no "crc" property is sent.
        String uploadNetwork = (String) ConfigureHelper.getInstance().getConfiguration("replayConfig.replayUploadConfig");
        if (uploadNetwork != null) {
            HashMap<String, String> prop = new HashMap<>();
            prop.put("crc", uploadNetwork);
            // The property is attached to the session LifecycleCallback holds, which need not be
            // this object, and is skipped when that session is null.
            SDKSession session = LifecycleCallback.getInstance(getContext())
                    .getSession();
            if (session != null) {
                EventTrackerHelper.getInstance().trackSessionInternalPropertiesCustomEvent(session, prop);
            }
        }

        HashMap<String, String> prop = new HashMap<>();
        prop.put("al", "dba");
        SDKSession session = LifecycleCallback.getInstance(getContext())
                .getSession();

        if (session != null) {
            EventTrackerHelper.getInstance().trackSessionInternalPropertiesCustomEvent(session, prop);
        }
    }

    @Override
    public void onPause() {
        /** Living Cycle "Pause" Of Session **/
        Timber.d("Session Paused");
        Timber.d(toString());
        getContext().stopService(screenRecorderIntent);
        // When VideoCreator.skipSendViewEndEvent is set, only the service stop runs: no view end
        // time, view-stop task, duration update or "deb" property is recorded.
        if (VideoCreator.skipSendViewEndEvent) {
            return;
        }

        // One timestamp is shared by VideoCreator, the view-stop task and the duration record so
        // all three agree.
        long viewEndTimeStamp = System.currentTimeMillis();

        VideoCreator.viewEndTime = viewEndTimeStamp;

        Boolean isReplayCaptureEnable = (Boolean) ConfigureHelper.getInstance()
                .getConfiguration("replayConfig.enabled");

        // Boolean.TRUE.equals treats a missing setting as disabled, so the view-stop task runs
        // only when the value is exactly true.
        if (Boolean.TRUE.equals(isReplayCaptureEnable)) {
            ViewStopTracker viewStopTracker = new ViewStopTracker(viewEndTimeStamp);
            viewStopTracker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);

            Timber.d("Tracking View End: " + "  " + viewEndTimeStamp);
        }

        // The duration's view end is set only when this session has an id and ScreenRecorder
        // currently holds a duration.
        if(getSessionProperty().getSessionId()!=null) {
            SDKSessionDuration sdkSessionDuration = ScreenRecorder.sessionDuration;
            if(sdkSessionDuration!=null){
                Timber.d("setting View End: " + viewEndTimeStamp);
                sdkSessionDuration.setViewEndTime(viewEndTimeStamp);
            }
        }

        HashMap<String, String> prop = new HashMap<>();
        prop.put("al", "deb");
        SDKSession session = LifecycleCallback.getInstance(getContext())
                .getSession();
        if (session != null) {
            EventTrackerHelper.getInstance().trackSessionInternalPropertiesCustomEvent(session, prop);
        }
    }

    @Override
    public void onResume() {
        /** Living Cycle "Resume" Of Session **/
        Timber.d("Session Resumed");
        Timber.d(toString());
        getContext().startService(screenRecorderIntent);
    }

    @Override
    public void onStop() {
        /** Living Cycle "Stop" Of Session **/
        Timber.d("Session Stopped");
        Timber.d(toString());
        getContext().stopService(screenRecorderIntent);
    }

    @Override
    public void onHalt() {
        Timber.d("Session Halted / Stopped");
        Timber.d(toString());
        getContext().stopService(screenRecorderIntent);
    }

    @Override
    public String toString() {
        return getSessionProperty().toString();
    }
}
