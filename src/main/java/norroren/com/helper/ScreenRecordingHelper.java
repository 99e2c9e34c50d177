/*
 * Supports screen recording. A single instance keeps per-recording state (duration, start time,
 * first page view info and a session-start flag) and builds storage folders under the app's files
 * directory, while static helpers rotate, scale and measure media. takeScreenshot checks the pause
 * state, captures the activity through ScreenShotHelper, turns landscape frames upright and writes
 * a low-quality JPEG. setRecordingStartTime consumes the first page view info once and starts a
 * ViewStartTracker task unless ScreenRecorder reports that a view start was already sent. Snapshot
 * folders are laid out as Snapshots/<sessionId>/<durationIndex>.
 */
package norroren.com.helper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import norroren.com.Norroren;
import norroren.com.Constant;
import norroren.com.async_task.ViewStartTracker;
import norroren.com.module.session.SDKSession;
import norroren.com.service.ScreenRecorder;
import norroren.com.service.VideoCreator;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import timber.log.Timber;

public class ScreenRecordingHelper {

    private Context appContext;

    private long duration;
    private long recordingStartTime;
    private HashMap<String,String> firstPageViewInfo;
    /**
     * Becomes true when a recording start consumes pending first page view info;
     * setDidSendSessionStart can also set it directly.
     */
    private boolean didSendSessionStart = false;
    /**
     * Shared instance created lazily by getInstance; it is public, so other code can read or
     * replace it.
     */
    public static ScreenRecordingHelper instance;

    private ScreenRecordingHelper(Context context) {
        this.appContext = context;
    }

    public static ScreenRecordingHelper getInstance(Context context) {
        // The first caller's Context is kept, and later arguments are ignored.
        if(instance == null) {
            instance = new ScreenRecordingHelper(context);
        }
        return instance;
    }

    /**
     * Returns a new, filtered bitmap rotated by angle degrees and leaves the source untouched; for
     * 90 degrees, width and height swap.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return  Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Returns the playback length in milliseconds as MediaPlayer reports it. It returns 0 when the
     * file is missing or hidden, when MediaPlayer.create returns null, or on any exception. The
     * player is released once the duration has been read.
     */
    public static int getVideoLength(Context context, File file) {
        try {

            if(!file.exists()) {
                return 0;
            }

            if (file.isHidden()) {
                return 0;
            }

            int duration = 0;
            MediaPlayer mp = MediaPlayer.create(context, Uri.parse(file.getAbsolutePath()));
            if(mp == null) {
                return 0;
            }

            duration =  mp.getDuration();
            Timber.d("Video Duration for %s is %s",file.getName(),duration);
            mp.release();

            return duration;

        }catch(Exception ex) {
            if ("PROD".contentEquals(Constant.Build.TYPE.DEV.name())) Timber.e("Video Corrupted %s",ex.getMessage());
            return 0;
        }
    }

    /**
     * Fits the longer side to threshold and keeps the aspect ratio, truncating the other side.
     * Example: 1080x1920 with threshold 800 is portrait, so the height becomes 800 and the width
     * 1080*800/1920 = 450. An image whose longer side is already at or under threshold is returned
     * as the same object, untouched.
     */
    public static Bitmap getScaledDownBitmap(Bitmap bitmap, int threshold, boolean isNecessaryToKeepOrig){

        int width, height;
        int newWidth, newHeight;

        width = bitmap.getWidth();
        height = bitmap.getHeight();
        newWidth = width;
        newHeight = height;

        if (width > height && width > threshold){
            // landscape
            newWidth = threshold;
            newHeight = (int)((float) height * threshold / width);
        } else if(width < height && height > threshold){
            // portrait
            newHeight = threshold;
            newWidth = (int)((float) width * threshold / height);
        } else if(width == height && width > threshold){
            // square
            newWidth = threshold;
            newHeight = threshold;
        }

        // These three cases are exactly the ones the branches above left unchanged, so together
        // the six branches cover every shape, and scaleBitmap runs only when a resize is needed.
        if(width > height && width <= threshold){
            //the bitmap is already smaller than our required dimension, no need to resize it
            return bitmap;
        } else if(width < height && height <= threshold){
            //the bitmap is already smaller than our required dimension, no need to resize it
            return bitmap;
        } else if(width == height && width <= threshold){
            //the bitmap is already smaller than our required dimension, no need to resize it
            return bitmap;
        }

        return scaleBitmap(bitmap, newWidth, newHeight, isNecessaryToKeepOrig);
    }

    /**
     * Scales by separate x and y factors without filtering. Unless isNecessaryToKeepOrig is true,
     * the source bitmap is recycled, so the caller must not use it afterwards.
     */
    private static Bitmap scaleBitmap(Bitmap bm, int newWidth, int newHeight, boolean isNecessaryToKeepOrig){
        int width = bm.getWidth();
        int height = bm.getHeight();

        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false);
        if(!isNecessaryToKeepOrig){
            bm.recycle();
        }
        return resizedBitmap;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return this.duration;
    }

    public void setDidSendSessionStart(boolean status) {
        didSendSessionStart = status;
    }

    public void setFirstPageViewInfo(HashMap<String,String> info) {
        Timber.d("Setting first page info " + info);
        firstPageViewInfo = info;
    }

    public HashMap<String,String> getFirstPageViewInfo() {
        return firstPageViewInfo;
    }

    /**
     * Stores the start time. If first page view info is pending, it marks the session start as
     * sent and clears the info, so the info is consumed only once. Then, unless
     * ScreenRecorder.didSendViewStart is already true, a ViewStartTracker for this start time runs
     * with the given session on the thread pool.
     */
    public void setRecordingStartTime(long recordingStartTime, SDKSession session) {

        this.recordingStartTime = recordingStartTime;
        String className = "";
        String packageName = "";

        HashMap<String,String> viewInfo = getFirstPageViewInfo();

        if (viewInfo != null) {
            className = viewInfo.get("className");
        }

        if(viewInfo != null) {
            packageName = viewInfo.get("packageName");
        }

        if (viewInfo != null) {
            //we have view info
            if (!didSendSessionStart) {
                didSendSessionStart = true;
            }

            setFirstPageViewInfo(null);

        }

        Timber.d("Tracking Page View: " + recordingStartTime);

        if (!ScreenRecorder.didSendViewStart) {
            (new ViewStartTracker(recordingStartTime)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, session);
            Timber.d("Tracking View Start: " + recordingStartTime);
        }
    }

    public void setRecordingEndTime(long recordingEndTime, SDKSession session) {
        if (VideoCreator.skipSendViewEndEvent) {
            return;
        }
    }

    public long getRecordingStartTime() {

        return this.recordingStartTime;
    }

    public File getBaseSnapshotStorageDirectory() {
        // Each base directory getter resolves a fixed folder under getFilesDir() and creates it if
        // it is absent.
        File baseDirectory = appContext.getFilesDir();
        File snapshotDirectory = new File(baseDirectory, "Snapshots");
        if (!snapshotDirectory.exists()) {
            snapshotDirectory.mkdirs();
        }
        return snapshotDirectory;
    }

    public File getBaseVideoStorageDirectory() {
        File baseDirectory = appContext.getFilesDir();
        File videoDirectory = new File(baseDirectory, "Videos");
        if (!videoDirectory.exists()) {
            videoDirectory.mkdirs();
        }
        return videoDirectory;
    }

    public File getBaseLogStorageDirectory() {
        File baseDirectory = appContext.getFilesDir();
        File logDirectory = new File(baseDirectory, "Logs");
        if (!logDirectory.exists()) {
            logDirectory.mkdirs();
        }
        return logDirectory;
    }

    public File getSnapshotStorageDirectory(SDKSession session) {
        String sessionId = session.getSessionProperty().getSessionId();
        // The folder index is the last position in the session's duration list, so a session with
        // three durations writes to Snapshots/<id>/2; an empty list gives the index -1.
        int durationIndex = session.getSessionDurations().size()-1;

        File baseDirectory = getBaseSnapshotStorageDirectory();
        File snapshotDirectory = new File(baseDirectory, "/" + sessionId + "/" + durationIndex);
        if (!snapshotDirectory.exists()) {
            snapshotDirectory.mkdirs();
        }
        return snapshotDirectory;
    }

    /**
     * Same layout as the overload above, but with caller-supplied session id and duration index,
     * so any earlier duration's folder can be reached.
     */
    public File getSnapshotStorageDirectory(String sessionId, String durationIndex) {

        File baseDirectory = getBaseSnapshotStorageDirectory();
        File snapshotDirectory = new File(baseDirectory, "/" + sessionId + "/" + durationIndex);
        if (!snapshotDirectory.exists()) {
            snapshotDirectory.mkdirs();
        }
        return snapshotDirectory;
    }

    /**
     * Returns true only after the file has been written. It returns false without capturing while
     * session replay, or data together with replay, is paused for all sessions, and also on any
     * Throwable during capture or saving.
     */
    public boolean takeScreenshot(Activity activity, String filePath) {

        boolean isSuccess = false;
        try {

            Constant.NORROREN.SCOPE sessionReplay = Norroren.isPausedForService(Constant.NORROREN.SERVICE.SESSION_REPLAY);
            Constant.NORROREN.SCOPE allData = Norroren.isPausedForService(Constant.NORROREN.SERVICE.DATA_AND_SESSION_REPLAY);

            if (sessionReplay == Constant.NORROREN.SCOPE.ALL_SESSIONS) {
                return false;
            }

            if (allData == Constant.NORROREN.SCOPE.ALL_SESSIONS) {
                return false;
            }

            long captureStart = System.currentTimeMillis();

            DisplayMetrics displayMetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int screenHeight = displayMetrics.heightPixels;

            Bitmap screenBitmap = ScreenShotHelper.takeScreenshotBitmap(activity, displayMetrics.widthPixels, screenHeight);

            // Landscape captures are rotated by 90 degrees, so a 1920x1080 frame is stored as
            // 1080x1920 and no stored frame is wider than it is tall.
            if (screenBitmap.getWidth() > screenBitmap.getHeight()) {
                screenBitmap = ScreenRecordingHelper.rotateBitmap(screenBitmap, 90f);
            }
            long captureEnd = System.currentTimeMillis();

            long durationToTakeBitmap = captureEnd - captureStart;
            Timber.d("Duration to take screenshot : " + durationToTakeBitmap + " ms");

            long saveStart = System.currentTimeMillis();

            File file = new File(filePath);
            try (FileOutputStream oStream = new FileOutputStream(file)) {
                // Uses JPEG quality 10 out of 100. try-with-resources closes the stream, and an
                // existing file at filePath is overwritten.
                screenBitmap.compress(Bitmap.CompressFormat.JPEG, 10, oStream);
                oStream.flush();
            }
            long saveEnd = System.currentTimeMillis();

            long durationToSave = saveEnd - saveStart;
            Timber.d("Duration to save screenshot : " + durationToSave + " ms");

            isSuccess = true;
        } catch (Throwable error) {

            if ("PROD".contentEquals(Constant.Build.TYPE.DEV.name())) error.printStackTrace();
        }

        return isSuccess;
    }

}
