/*
 * Polls the local database every 5 seconds for session video files marked ready to upload and
 * sends at most one per tick as a multipart MP4 post. onStartCommand loads the helpers and starts
 * uploadRunnable only when the device architecture supports video generation. Each tick marks the
 * first ready tracker as uploading and matches its file name prefix to a SessionDuration's
 * view-start time. It builds the upload URL from the session's configured upload URI and hands the
 * file to HTTPTask with a FileUploadCallback. The stopped flag, set by onTaskRemoved and
 * onDestroy, ends the polling loop.
 */
package norroren.com.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import norroren.com.Norroren;
import norroren.com.Constant;
import norroren.com.norroren_interface.Session;
import norroren.com.callback.FileUploadCallback;
import norroren.com.callback.LifecycleCallback;
import norroren.com.helper.ConfigureHelper;
import norroren.com.helper.DBHelper;
import norroren.com.helper.EventTrackerHelper;
import norroren.com.helper.GeneralHelper;
import norroren.com.helper.SessionHelper;
import norroren.com.model.SessionDuration;
import norroren.com.model.SessionFileTracker;
import norroren.com.model.SessionProperty;
import norroren.com.module.session.SDKSession;
import norroren.com.task.HTTPTask;

import com.orm.SugarRecord;

import java.io.File;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

import okhttp3.Headers;
import okhttp3.MediaType;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class VideoUploader extends Service {
    private ConfigureHelper configureHelper;
    private GeneralHelper generalHelper;
    /**
     * Checked at the end of each tick; while false, uploadRunnable reposts itself.
     */
    boolean stopped = false;
    Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        configureHelper = ConfigureHelper.getInstance(getBaseContext());
        generalHelper = GeneralHelper.getInstance(getBaseContext());
        Timber.d("File Upload Queue Service Task Started.");
        stopped = false;
        // On unsupported architectures no tick is ever scheduled, so the service does nothing.
        if (VideoCreator.isArchitectureSupportedForVideoGeneration()) {
            uploadRunnable.run();
        }
        return START_NOT_STICKY;

    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Timber.d("File Upload Queue Service Task Removed");
        stopped = true;
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // a stopped service uploads no more
        stopped = true;
        // Also removes any tick already queued, so no upload starts after destruction.
        handler.removeCallbacks(uploadRunnable);
        stopSelf();
    }

    private final Runnable uploadRunnable = new Runnable() {
        public void run() {
            try {
                if (!Norroren.isInitialized) {
                    // Returning here also skips the repost at the end of run, so polling ends
                    // until the service is started again.
                    return;
                }
                Timber.d("Uploading");
                // Trackers are read by status, so one already marked UPLOADING is not picked up
                // again.
                List<SessionFileTracker> readyFiles = SugarRecord.find(SessionFileTracker.class, "STATUS = ?", Constant.EVENT.STATUS.READY_TO_UPLOAD.name());
                // When uploading is not allowed, a reason event is sent, but only for a session in
                // the STARTED state.
                if (!generalHelper.shouldUploadVideo()) {
                    HashMap<String, String> properties = new HashMap<String, String>();
                    properties.put("rs", "vnucwo");
                    final SDKSession currentSession = LifecycleCallback.getInstance(getApplication()).getSession();
                    if (currentSession != null && currentSession.getState().equals(Session.SessionState.STARTED)) {
                        EventTrackerHelper.getInstance().trackSessionInternalPropertiesCustomEvent(currentSession, properties);
                    }
                }
                if (readyFiles == null || readyFiles.size() == 0) {
                    Timber.d("File Queue Is Empty.");
                } else if (generalHelper.shouldUploadVideo()) {
                    Timber.d("File Upload Start");

                    SessionFileTracker sessionFileTracker = readyFiles.get(0);
                    // Saving the new status first means the next tick moves on to the next ready
                    // file instead of this one.
                    sessionFileTracker.status = Constant.EVENT.STATUS.UPLOADING.name();
                    sessionFileTracker.save();

                    File file = new File(sessionFileTracker.fileName);

                    WindowManager wm = (WindowManager) getBaseContext().getSystemService(Context.WINDOW_SERVICE);
                    DisplayMetrics metrics = new DisplayMetrics();
                    wm.getDefaultDisplay().getMetrics(metrics);

                    // default size
                    int nativeScreenHeight = 640;
                    int nativeScreenWidth = 360;

                    SessionHelper sessionHelper = SessionHelper.getInstance(getApplication());
                    String siteId = sessionHelper.getIdentifier();
                    String token = sessionHelper.getToken();

                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put(Constant.DEFAULT_VALUE.HEADER_IDENTIFIER, siteId);
                    headers.put(Constant.DEFAULT_VALUE.HEADER_TOKEN, token);

                    String fileStartTime;

                    String fileName = file.getName();
                    String[] fileNameList = fileName.split("_");
                    // The part before the first underscore is the start time, for example 12345
                    // from 12345_2.mp4; it is matched against VIEW_START_TIME below.
                    fileStartTime = fileNameList[0];

                    // Get fps
                    int fps = 2; // default

                    SessionProperty session = DBHelper.getSessionProperty(sessionFileTracker.sessionId);
                    if (session != null) {
                        JSONObject config = new JSONObject(session.sessionConfig);
                        JSONArray videoQuality = (JSONArray) configureHelper.getConfiguration(config, "replayConfig.videoQualityParams.params.default");

                        // The fps comes from the first default video quality entry of the
                        // session's stored configuration, and a value of 0 or less falls back to
                        // 2.
                        fps = ((JSONObject) videoQuality.get(0)).getInt("fps");

                        if (fps <= 0) {
                            fps = 2;
                        }
                    }
                    double videoDuration = fps;

                    // RoundingMode.UP with the 0.0 pattern rounds any extra decimals up, so 2.01
                    // becomes 2.1 and 2 becomes 2.0.
                    DecimalFormat df = new DecimalFormat("0.0");
                    df.setRoundingMode(RoundingMode.UP);
                    String videoDurationFormatted = df.format(videoDuration);
                    List<SessionDuration> durations = SugarRecord.find(SessionDuration.class, "VIEW_START_TIME = ?",
                            fileStartTime);
                    // Without a duration whose view-start time equals the file prefix, no upload
                    // is made and the tracker keeps its uploading status.
                    if (durations.size() > 0) {
                        SessionDuration dur = durations.get(0);
                        if (dur != null) {
                            String sessionConfigUploadKey = "baseConfig.replayUploadUri";
                            String sessionId = sessionFileTracker.sessionId;
                            String updatedUploadedUrl = (String) configureHelper.getSessionConfiguration(sessionId, sessionConfigUploadKey);

                            // The template has seven # placeholders, matched by the seven values
                            // passed below in the same order.
                            String templateURL = updatedUploadedUrl +
                                    "?session_id=#&site_id=#&start_ts=#&end_ts=#&height=#&width=#&fps=#";
                            String url = GeneralHelper.getInstance(getApplication()).generateURL(templateURL,
                                    new String[]{dur.sessionID, siteId,
                                    String.valueOf(dur.viewStartTime), String.valueOf(dur.viewEndTime),
                                    String.valueOf(nativeScreenHeight), String.valueOf(nativeScreenWidth),
                                    String.valueOf(fps)});

                            Timber.d(url);

                            HashMap<String, String> properties = new HashMap<String, String>();
                            properties.put("rs", "uv");
                            final SDKSession currentSession = LifecycleCallback.getInstance(getApplication()).getSession();
                            if (currentSession != null) {
                                EventTrackerHelper.getInstance().trackSessionInternalPropertiesCustomEvent(currentSession, properties);
                            }

                            // The same callback object is passed in both callback positions of the
                            // request, and it is given the file being sent.
                            FileUploadCallback callback = new FileUploadCallback(file);
                            HTTPTask.getInstance().multipartPost(url,
                                    Headers.of(headers),
                                    file, MediaType.parse("video/mp4"), callback, callback);
                        }
                    }
                } else {
                    Timber.d("Device Cannot Upload video | Preferred Network and Present Network are different | Device Offline");
                }
            } catch (Exception exception) {
                if ("PROD".contentEquals(Constant.Build.TYPE.DEV.name())) {
                    exception.printStackTrace();
                }
                Timber.d(exception.getMessage());
            }

            // Keeps polling until the task is removed or the service destroyed, which set stopped.
            if (!stopped) {
                // Reposting happens after success, an empty queue or an exception alike, giving a
                // steady 5000 ms polling interval.
                handler.postDelayed(this, 5 * 1000);
            }
        }
    };
}
