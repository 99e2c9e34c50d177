/*
 * Captures periodic screenshots of the foreground activity into per-session storage while session
 * replay is enabled. onStartCommand calls startRecordingService, which retries every 500 ms until
 * the session and its property exist. It then opens a new SDKSessionDuration, derives frameDelay
 * from the configured fps and checks architecture support, the replayConfig.enabled flag and the
 * pause state before starting captureRunnable. captureRunnable reposts itself every frameDelay
 * until recordingStopped is set, queueing ScreenshotTask work on a SerialExecutor. The first
 * capture fixes the view-start time, and each accepted capture saves a ScreenShotTracker and
 * advances count and recordedTime.
 */
package norroren.com.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;

import norroren.com.Norroren;
import norroren.com.Constant;
import norroren.com.async_task.ViewStartTracker;
import norroren.com.callback.LifecycleCallback;
import norroren.com.helper.ConfigureHelper;
import norroren.com.helper.EventTrackerHelper;
import norroren.com.helper.ScreenRecordingHelper;
import norroren.com.helper.ScreenShotHelper;
import norroren.com.helper.StorageLimitHelper;
import norroren.com.model.ScreenShotTracker;
import norroren.com.module.session.SDKSession;
import norroren.com.module.session.SDKSessionDuration;
import norroren.com.module.session.SDKSessionProperty;
import norroren.com.task.InternalStorageTask;

import java.io.File;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public final class ScreenRecorder extends Service {
    /**
     * Obtained in startRecordingService and used by ScreenshotTask for the snapshot directory, the
     * capture itself and the running duration.
     */
    ScreenRecordingHelper screenRecordingHelper;
    ConfigureHelper configureHelper;
    Handler handler = new Handler();
    public SDKSession session;
    /**
     * Set by stopRecording, onTaskRemoved, onTrimMemory and onDestroy; captureRunnable stops
     * reposting and ScreenshotTask stops capturing once it is true.
     */
    private boolean recordingStopped = false;
    /**
     * Index of the next screenshot file; it names the file as count.jpg and only moves on when a
     * file was really written.
     */
    public Integer count = new Integer(0);
    /**
     * Sum of the deltas between accepted captures, in milliseconds, reported to
     * ScreenRecordingHelper as the recording duration.
     */
    private long recordedTime = 0;
    private long frameDelay = 200; // 5 fps
    /**
     * Created in startRecordingService, so captureRunnable must not run before that method has got
     * past the session checks.
     */
    private SerialExecutor executor;
    /**
     * Static so other code can read it; onStartCommand sets it true, onTaskRemoved clears it, and
     * onDestroy uses it to decide whether to hand over firstPageViewInfo.
     */
    public static boolean didSendViewStart = false;
    private int fps = 2; // default
    private StorageLimitHelper storageLimitHelper;
    /**
     * Static handle to the duration opened for this recording, stamped with the view-start time in
     * sendViewStartEvent and the end time in onDestroy.
     */
    public static SDKSessionDuration sessionDuration;
    /**
     * Wall-clock time of the last capture attempt that passed the frame-delay check; -1 means none
     * yet, which lets the first capture through.
     */
    private long lastCaptureTime = -1;
    /**
     * Set on the first capture that passes the frame-delay check, so the view-start event is sent
     * once per service instance.
     */
    private long pendingViewStartTime = -1;
    public static long passedViewStartTime = -1;
    /**
     * Page view captured along with the first screenshot and kept until onDestroy passes it to
     * ScreenRecordingHelper.
     */
    private HashMap<String, String> firstPageViewInfo;

    private Runnable captureRunnable = new Runnable() {
        @Override
        public void run() {
            // Both tasks go to the serial executor, so they run one after the other, never at
            // once; one starting sooner than frameDelay after the last capture is skipped.
            new ScreenshotTask().executeOnExecutor(executor);
            new ScreenshotTask().executeOnExecutor(executor);
            // The repost is what keeps recording going, so once recordingStopped is true the chain
            // ends after this tick.
            if (!recordingStopped) {
                handler.postDelayed(this, frameDelay);
            }
            if (recordingStopped) {
                Timber.d("Recording Screen Completed. ");
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startRecordingService() {
        try {
            // Any exception in this block is swallowed and execution falls through to the
            // architecture and configuration checks below, which is why configureHelper is
            // null-checked later.
            session = LifecycleCallback.getInstance(getApplication()).getSession();
            // When the session or its property is not available yet, a retry is queued 500 ms
            // later and this attempt ends.
            if (session == null) {
                new android.os.Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                startRecordingService();
                            }
                        },
                        500);
                return;
            }

            final SDKSessionProperty property = session.getSessionProperty();
            if (property == null) {
                new android.os.Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                startRecordingService();
                            }
                        },
                        500);
                return;
            }

            storageLimitHelper = StorageLimitHelper.getInstance(this.getApplicationContext());
            InternalStorageTask.getInstance(getBaseContext());
            // A fresh executor per start gives each recording its own queue of screenshot tasks.
            executor = new SerialExecutor();
            Timber.d("Initialising Screen Record Service ");
            screenRecordingHelper = ScreenRecordingHelper.getInstance(getApplication());
            configureHelper = ConfigureHelper.getInstance(getApplication());
            recordingStopped = false;
            // Resetting count restarts file numbering at 0.jpg for the new duration.
            count = 0;
            recordedTime = 0;

            // The duration's index is the current number of durations, so the first one is 0, the
            // next 1, and so on; ScreenshotTask later refers to it as size - 1.
            sessionDuration = new SDKSessionDuration(property.getSessionId(), session.getSessionDurations().size(), System.currentTimeMillis());
            session.addSessionDuration(sessionDuration);
            Timber.d("Configuration settings for the session is %s", session.getSessionProperty().getConfiguration().toString());

            try {
                JSONObject config = new JSONObject(session.getSessionProperty().getConfiguration());

                String qualityLabel = (String) configureHelper.getConfiguration(config, "replayConfig.videoQualityParams.name");
                Timber.d("Video quality for session from configuration is %s", qualityLabel);

                // The first element of the default quality params supplies fps; for example fps 4
                // gives frameDelay 1000 / 4 = 250 ms, while fps 0 throws ArithmeticException, the
                // catch absorbs it and frameDelay keeps its previous value.
                JSONArray videoQuality = (JSONArray) configureHelper.getConfiguration(config, "replayConfig.videoQualityParams.params.default");
                this.fps = ((JSONObject) videoQuality.get(0)).getInt("fps");
                Timber.d("FPS for session is %s", fps);

                // Set the frame delay to what is expected
                frameDelay = 1000 / fps;
                Timber.d("Delta for session is %s", frameDelay);
            } catch (Exception e) {
                if ("PROD".contentEquals(Constant.Build.TYPE.DEV.name())) {
                    e.printStackTrace();
                }
            }


        } catch (Exception e) {
        }
        boolean shouldRecord = false;
        // The device architecture name is always reported as an internal property, even when
        // recording is then refused.
        String architecture = VideoCreator.currentDeviceArchitectureName();
        HashMap<String, String> info = new HashMap<>();
        // track the device architecture
        if (architecture != null) {
            info.put("da", architecture);
        }


        final SDKSession currentSession =  LifecycleCallback.getInstance(getApplication()).getSession();
        if (currentSession != null) {
            EventTrackerHelper.getInstance().trackSessionInternalPropertiesCustomEvent(currentSession, info);
        }

        // On unsupported architectures nothing is captured, but the active activity is still
        // handed to ScreenShotHelper before returning.
        if (!VideoCreator.isArchitectureSupportedForVideoGeneration()) {
            Timber.d("Architecture not supported for session replay generation");
            HashMap<String, String> properties = new HashMap<String, String>();
            properties.put("rs", "ans");
            properties.put("re", "architecture not supported");
            if (currentSession != null) {
                EventTrackerHelper.getInstance().trackSessionInternalPropertiesCustomEvent(currentSession, properties);
            }

            ScreenShotHelper.setCurrentActivity(LifecycleCallback.getInstance(getApplication()).getActiveActivity());
            return;
        }

        if (configureHelper != null) {
            // Only a Boolean TRUE in the configuration enables recording; a missing key or any
            // other value leaves it off.
            shouldRecord = Boolean.TRUE.equals(configureHelper.getConfiguration("replayConfig.enabled"));
        }

        // A pause of either the replay service or data-and-replay service for all sessions
        // overrides the enabled flag and reports the reason.
        if (Norroren.isPausedForService(Constant.NORROREN.SERVICE.SESSION_REPLAY) == Constant.NORROREN.SCOPE.ALL_SESSIONS ||
                Norroren.isPausedForService(Constant.NORROREN.SERVICE.DATA_AND_SESSION_REPLAY) == Constant.NORROREN.SCOPE.ALL_SESSIONS) {

            shouldRecord = false;
            HashMap<String, String> properties = new HashMap<String, String>();
            properties.put("rs", "srdas");
            if (currentSession != null) {
                EventTrackerHelper.getInstance().trackSessionInternalPropertiesCustomEvent(currentSession, properties);
            }
        }

        if (shouldRecord) {
            // Running the runnable directly starts the first capture at once rather than after one
            // frameDelay.
            captureRunnable.run();
            Timber.d("Starting Screen Record Service ");
            HashMap<String, String> properties = new HashMap<String, String>();
            properties.put("rs", "sta");
            if (currentSession != null) {
                EventTrackerHelper.getInstance().trackSessionInternalPropertiesCustomEvent(currentSession, properties);
            }
        }
    }

    public void stopRecording() {
        // Only sets the flag; the capture already queued in the handler still runs once and then
        // stops reposting.
        recordingStopped = true;

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startRecordingService();
        // Set after startRecordingService returns, which may be before a queued 500 ms retry has
        // started recording.
        didSendViewStart = true;
        // START_NOT_STICKY means the system does not recreate this service if it kills it.
        return START_NOT_STICKY;
    }

    public void sendViewStartEvent() {
        // Falls back to the current time when no capture has set a pending view-start time yet.
        long time = pendingViewStartTime;
        if (time == -1) {
            time = System.currentTimeMillis();
        }

        if (time != -1) {
            passedViewStartTime = time;
            if (sessionDuration != null) {
                sessionDuration.setViewStartTime(time);
            }
            // When no first page view went out yet, one is sent stamped 10 ms before the view
            // start so it is ordered ahead of it.
            if (!EventTrackerHelper.getInstance().didSendFirstPageView) {
                // send page view since it happened 10 ms before
                LifecycleCallback.getInstance(getApplication()).sendPageViewAndViewStartIfNeededForTime(time - 10);
            }
            // Runs on the shared thread pool, not the serial executor, so it does not delay queued
            // screenshot tasks.
            new ViewStartTracker(time).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, session);
            Timber.d("Tracking View Start: " + time);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Clears the per-instance state and the static view-start flag because the app task is
        // gone and the session ends with it.
        count = 0;
        recordingStopped = true;
        didSendViewStart = false;
        stopSelf();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Low memory stops capturing; the service itself keeps running.
        recordingStopped = true;
    }

    @Override
    public void onDestroy() {
        recordingStopped = true;
        Timber.d("Destroying Screen Record Service ");
        long currentTime = System.currentTimeMillis();
        // Closing the duration here gives it an end time matching the moment recording ended.
        if (sessionDuration != null) {
            sessionDuration.setEndTime(currentTime);
        }

        // If no view start was recorded, the page view from the first capture is handed to the
        // helper so it is not lost.
        if (!didSendViewStart) {
            didSendViewStart = true;
            if (firstPageViewInfo != null) {
                screenRecordingHelper.setFirstPageViewInfo(firstPageViewInfo);
                firstPageViewInfo = null;
            }
        }
        stopSelf();
        super.onDestroy();
    }

    /**
     * Each run decides whether enough time has passed since the last capture, then writes one JPEG
     * of the active activity and records it.
     */
    private final class ScreenshotTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            long time = System.currentTimeMillis();
            // For example with frameDelay 200, a last capture at 1000 and now 1150 gives delta
            // 150, so this run is skipped; the second task queued in the same tick is usually
            // skipped this way.
            long delta = time - lastCaptureTime;
            if (lastCaptureTime == -1) {
                // account for the first screenshot
                delta = 0;
            }
            if (Math.abs(delta) < frameDelay && lastCaptureTime != -1) {
                Timber.d("Captured Screenshot SKIP @ time: %s ms count : %s : diff %s", recordedTime, count, delta);
                return null;
            }

            // The first capture that passes the delay check takes the current page view and sends
            // the view-start event.
            if (pendingViewStartTime == -1) {
                pendingViewStartTime = System.currentTimeMillis();
                firstPageViewInfo = LifecycleCallback.getInstance(getApplication().getApplicationContext()).pageViewEventWithCurrentPage();

                sendViewStartEvent();
            }

            // Updated before the stopped and storage checks, so even a refused run moves the next
            // allowed capture time forward.
            lastCaptureTime = time;
            if (recordingStopped) {
                return null;
            }

            if (storageLimitHelper.didStopDueToStorageLimit) {
                return null;
            }

            Activity activity = LifecycleCallback.getInstance(getApplication()).getActiveActivity();

            if (activity == null) {
                Timber.d("Screen Is Not Ready For Recording.");
            }

            // Capturing needs an active activity, a session and at least one duration, since the
            // tracker refers to the latest duration.
            if (activity != null && session != null && session.getSessionDurations().size() > 0) {
                // With count 3 this writes 3.jpg inside the session's snapshot directory.
                String screenshotPath = screenRecordingHelper.getSnapshotStorageDirectory(session) + "/" + count + ".jpg";
                boolean isCapture = screenRecordingHelper.takeScreenshot(activity, screenshotPath);

                File f = new File(screenshotPath);
                // The file is checked independently of takeScreenshot's result; both must hold for
                // the capture to be counted.
                boolean isCreated = (f.exists() && f.isFile() && f.canRead());

                Timber.d("File was captured %s ? %s ", screenshotPath, isCapture);
                Timber.d("File was created %s ? %s ", screenshotPath, isCreated);
                if (isCapture && isCreated && session.getSessionProperty() != null) {
                    // Records the screenshot against the newest duration index, which is the one
                    // opened by startRecordingService.
                    new ScreenShotTracker(session.getSessionProperty().getSessionId(), session.getSessionDurations().size() - 1, screenshotPath).save();
                    String IMAGE_PATH = screenRecordingHelper.getSnapshotStorageDirectory(session) + "/" + count + ".jpg";

                    File CREATED_FILE = new File(IMAGE_PATH);

                    if (CREATED_FILE.exists()) {
                        Timber.d("Counter increment accepted.");
                        // When the file is missing, count stays the same and the next capture
                        // reuses this file name.
                        count++;
                    } else {
                        Timber.d("Counter increment rejected.");
                    }
                    // The first accepted capture adds 0, so recordedTime starts at 0 and then
                    // grows by the actual gaps between captures.
                    recordedTime = recordedTime + delta;
                    Timber.d("Captured Screenshot @ time: %s ms count : %s lastScreenshot %s ms ago", recordedTime, count, delta);
                    screenRecordingHelper.setDuration(recordedTime);
                } else {
                    Timber.d("Screen Rejected");
                }
            }
            return null;
        }
    }

    /**
     * Runs submitted tasks one at a time on AsyncTask's thread pool, in submission order.
     */
    private final class SerialExecutor implements Executor {
        final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
        /**
         * The task currently running; null means the executor is idle and the next execute call
         * must start the chain.
         */
        Runnable active;

        public synchronized void execute(final Runnable r) {
            // Each task is wrapped so that, when it ends, with or without an exception, the next
            // queued task is started.
            tasks.offer(new Runnable() {
                public void run() {
                    try {
                        r.run();
                    } catch (Exception exception) {
                        if ("PROD".contentEquals(Constant.Build.TYPE.DEV.name())) {
                            exception.printStackTrace();
                        }
                    } finally {
                        scheduleNext();
                    }
                }
            });
            if (active == null) {
                scheduleNext();
            }
        }

        protected synchronized void scheduleNext() {
            // Takes the next task from the head of the queue and runs it; when the queue is empty,
            // active becomes null and the chain stops until execute is called again.
            if ((active = tasks.poll()) != null) {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(active);
            }
        }
    }
}
