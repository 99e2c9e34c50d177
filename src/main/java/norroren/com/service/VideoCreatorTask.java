/*
 * Polls the screenshot records and turns each finished session duration into an MP4 video with
 * FFmpeg, or marks an already made video ready to upload. run scans every ScreenShotTracker and
 * skips durations that are missing, still started or without an end time. Encoding is queued only
 * when the duration has no tracker row, is STOPPED and the app is not in front, via
 * createSessionVideo on an AsyncTask thread. createSessionVideo renumbers the screenshots and then
 * either encodes them with one command or, when StorageLimitHelper reports deleted screenshots,
 * runs a synchronous chain: message image, message clip, screenshot clip, concat merge, cleanup.
 * The chain's steps share one params map and fixed temp file names in the base video directory.
 */
package norroren.com.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import norroren.com.Norroren;
import norroren.com.Constant;
import norroren.com.norroren_interface.Session;
import norroren.com.callback.CreateVideoCallback;
import norroren.com.callback.LifecycleCallback;
import norroren.com.helper.DBHelper;
import norroren.com.helper.ScreenRecordingHelper;
import norroren.com.helper.StorageLimitHelper;
import norroren.com.model.ScreenShotTracker;
import norroren.com.model.SessionDuration;
import norroren.com.model.SessionFileTracker;
import norroren.com.model.SessionProperty;
import norroren.com.module.session.SDKSession;

import com.orm.SugarRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

class VideoCreatorTask implements Runnable {
    /**
     * The owning service; the helpers, the handler, the stop flag and the shared videoFile are all
     * reached through it.
     */
    final VideoCreator videoCreator;

    VideoCreatorTask(VideoCreator videoCreator) {
        this.videoCreator = videoCreator;
    }

    /**
     * Renames screenshots so their numbers run consecutively, starting at the count of deleted
     * file names held by StorageLimitHelper. Example: with 3 deleted names, files 5.jpg and 6.jpg
     * end up as 3.jpg and 4.jpg.
     */
    private synchronized void renumberScreenshots(String sessionId, int sessionDurationIndex) {
        int renumberCount = 0;
        File directory = videoCreator.screenRecordingHelper.getSnapshotStorageDirectory(sessionId, sessionDurationIndex + "");
        File[] inputFiles = directory.listFiles();
        // The comparisons below follow the order sortFiles returns: each file is expected to be
        // its predecessor's number plus one.
        inputFiles = StorageLimitHelper.getInstance(videoCreator.getApplicationContext()).sortFiles(inputFiles);
        File previousFile = null;
        File startFile = null;

        for (File file : inputFiles) {
            if (startFile == null) {
                startFile = file;
            }
            // Every name must be an integer followed by an extension; any other name throws
            // NumberFormatException and ends the whole method.
            int fileNumber = Integer.parseInt(file.getName().substring(0, file.getName().lastIndexOf(".")));
            int previousNumber;
            if (previousFile == null) {
                // For the first file the previous number is the deleted-name count minus one; with
                // no deleted names that is -1, so numbering starts at 0.
                previousNumber = StorageLimitHelper.getInstance(videoCreator.getApplicationContext()).deletedFileNames.size() - 1;
            } else {
                previousNumber = Integer.parseInt(previousFile.getName().substring(0, previousFile.getName().lastIndexOf(".")));
            }

            // A file numbered 0 is never renamed, but it still becomes the previous file for the
            // next comparison.
            if (fileNumber > 0) {
                int expected = previousNumber + 1;
                if (fileNumber != expected) {
                    Timber.d("Rename Original file is %s", file.getName());
                    // The new name always ends in .jpg, matching the %d.jpg pattern FFmpeg reads.
                    String renamePath = directory + "/" + expected + ".jpg";
                    if (file.renameTo(new File(renamePath))) {
                        Timber.d("Rename Renamed file to %s", renamePath);
                        renumberCount++;
                    } else {
                        Timber.d("Rename Failed to rename file to %s", renamePath);
                    }
                }
            }
            previousFile = file;
        }
        // Each comparison uses the previous file's old name, so one pass can leave gaps. The
        // method repeats until a pass renames nothing; a failed rename does not count.
        if (renumberCount > 0) {
            renumberScreenshots(sessionId, sessionDurationIndex);
        }
    }

    /**
     * Builds the video for one duration from its snapshot directory. Being synchronized on the
     * task, concurrent calls from several AsyncTask threads run one at a time.
     */
    final synchronized void createSessionVideo(final String sessionId, final int sessionDurationIndex, long sessionDurationId,
                                               final long viewStartTime, final long viewEndTime, final int fps, final int crf, SessionDuration sessionDuration) {

        File directory = videoCreator.screenRecordingHelper.getSnapshotStorageDirectory(sessionId, sessionDurationIndex + "");
        // FFmpeg's image-sequence pattern; %d is filled with consecutive numbers, starting from
        // the value given by -start_number.
        File fileNamePattern = new File(directory + "/%d.jpg");
        File[] inputFiles = directory.listFiles();
        inputFiles = StorageLimitHelper.getInstance(videoCreator.getApplicationContext()).sortFiles(inputFiles);

        // With at most one screenshot no video is made. The duration's snapshot directory and its
        // screenshot rows are dropped.
        if (inputFiles.length <= 1) {
            deleteRecursively(directory);
            DBHelper.deleteScreenshots(sessionId, Integer.toString(sessionDurationIndex));
            return;
        }
//Re-Numbering screenshots to avoid collision with deleted screenshots
        renumberScreenshots(sessionId, sessionDurationIndex);
        // Re-listed because renaming changed the names; firstFile is the first file in the new
        // sorted order.
        inputFiles = directory.listFiles();
        inputFiles = StorageLimitHelper.getInstance(videoCreator.getApplicationContext()).sortFiles(inputFiles);
        File firstFile = inputFiles[0];

        File videoStoragePath = videoCreator.screenRecordingHelper.getBaseVideoStorageDirectory();

        if (!videoStoragePath.exists()) {
            videoStoragePath.mkdirs();
        }

        // Rounded up to whole seconds: 4,200 ms gives 5.0.
        float sessionDurationSeconds = (float) Math.ceil((viewEndTime - viewStartTime) / 1000F);
        Timber.d("Session Duration :: " + sessionDurationSeconds);
        // Named from the view start and end times, the same name run builds to detect an existing
        // video on later passes.
        String outputVideoPath = videoStoragePath.getPath() + "/" + viewStartTime + "_" + viewEndTime + ".mp4";
        try {
            WindowManager wm = (WindowManager) videoCreator.getBaseContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
            int screenshotWidth = 360;
            int screenshotHeight = 640;
            CreateVideoCallback callback = new CreateVideoCallback(videoCreator.getBaseContext(), sessionId, outputVideoPath, sessionDurationIndex, sessionDurationId, sessionDuration);
            // The first file's number is the default start, for example 5 for 5.jpg.
            int startNumber = Integer.parseInt(firstFile.getName().substring(0, firstFile.getName().lastIndexOf(".")));
            Timber.d("File Start Number : " + startNumber);
            StorageLimitHelper storageLimitHelper = StorageLimitHelper.getInstance(videoCreator.getApplicationContext());
            if (storageLimitHelper != null) {
                // Whenever the helper exists, startNumber ends up equal to the deleted-name count,
                // which is where renumbering made the sequence begin.
                int limitStartNumber = storageLimitHelper.deletedFileNames.size();
                if (limitStartNumber != startNumber) {
                    startNumber = limitStartNumber;
                }

                // Any deleted screenshot sends this duration down the storage-limit chain; a count
                // of zero falls through to the single encode below.
                if (limitStartNumber != 0) {
                    new SessionFileTracker(outputVideoPath, Constant.EVENT.STATUS.CREATING.name(), sessionId, sessionDurationIndex, fps).save();
                    callback.setVideoFPS(fps);
                    // Integer division: 9 frames at 2 fps gives 4 seconds, and never less than 1.
                    long capturedScreenshotDuration = Math.max(1, inputFiles.length / fps);

                    // The message clip fills the time the screenshots do not cover. Example: 10 s
                    // with 9 frames at 2 fps gives 4 s of screenshots and 6 s of message, so
                    // totalDuration is simply the whole-second session length, 10.
                    long storageLimitMessageDuration = (long) sessionDurationSeconds - capturedScreenshotDuration;
                    long totalDuration = storageLimitMessageDuration + capturedScreenshotDuration;

                    // Keys are read by name later: storageLimitMessageDuration by
                    // createStorageLimitVideo; inputFiles, capturedScreenshotDuration, crf,
                    // startNumber and inputDirectory by encodeScreenshots; outputFile by
                    // mergeVideos; width, height and fps by both encoders; callback by the
                    // runnables. Their casts unbox Long and Integer, so durations must stay long
                    // and sizes and rates int.
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("storageLimitMessageDuration", storageLimitMessageDuration);
                    params.put("capturedScreenshotDuration", capturedScreenshotDuration);
                    params.put("totalDuration", totalDuration);
                    params.put("width", screenshotWidth);
                    params.put("height", screenshotHeight);
                    params.put("inputDirectory", fileNamePattern);
                    params.put("inputFiles", inputFiles);
                    params.put("fps", fps);
                    params.put("crf", crf);
                    params.put("outputFile", outputVideoPath);
                    params.put("startNumber", startNumber);
                    params.put("callback", callback);

                    // Stays set until cleanupTempFiles, which the chain calls when it ends.
                    storageLimitHelper.setCreatingVideo(true);
                    // Runs the chain of message clip, then screenshot encode, then concat merge on
                    // this thread, so it ends before the next duration's video is prepared: every
                    // chain uses the same temp files.
                    prepareStorageLimitClip(params);
                    Timber.d("storage limit duration " + storageLimitMessageDuration);
                    // Returning here skips the single-command encode below.
                    return;
                }
            }
            // Spreads the screenshots over the real duration: 9 files over 5.0 s gives 1.8 fps.
            // Equal start and end times give 0 s and Infinity, which is replaced by the requested
            // fps.
            float finalFps = inputFiles.length / sessionDurationSeconds;
            if (Double.isInfinite(finalFps)) {
                finalFps = fps;
            }
            float multiplier = fps / finalFps;
            // The tracker and callback record the effective rate finalFps, not the requested fps.
            SessionFileTracker tracker = new SessionFileTracker(outputVideoPath, Constant.EVENT.STATUS.CREATING.name(), sessionId, sessionDurationIndex, finalFps);
            tracker.save();
            callback.setVideoFPS(finalFps);
            Timber.d("video multiplier :: " + multiplier);
            Timber.d("possible fps :: " + finalFps);
            Timber.d("screenRecorder Duration :: " + sessionDurationSeconds);
            Timber.d("file Duration :: " + sessionDurationSeconds);
            String videoTrackTimeScale = "-video_track_timescale 600 ";
            String multiplierCmd = "-filter:v setpts=" + multiplier + "*PTS ";
            String videoSize = (screenshotWidth + "x" + screenshotHeight + " ");
            // -t caps the output at the rounded session length, formatted as HH:MM:SS.
            String videoDuration = "-t " + formatDuration(sessionDurationSeconds) + " ";
            // Start number 0 fits this branch: it is reached when no screenshots were deleted, and
            // renumbering then makes the files run 0, 1, 2 and so on. The input rate is finalFps,
            // and the output rate is fixed at 15.
            String ffmpegCommand = "-framerate " + finalFps + " -start_number 0 -i " + fileNamePattern.getPath() + " -r " + 15 + " -crf " + crf + " -c:v libx264 -s " + videoSize + videoTrackTimeScale + videoDuration + outputVideoPath;
            Timber.d("FFMPEG command : " + ffmpegCommand);

            // Queued on AsyncTask's executor, so this method returns, and releases its lock,
            // before the encode ends; CaptureEncodeRunnable reports the result to the callback.
            AsyncTask.execute(new CaptureEncodeRunnable(this, ffmpegCommand, callback));

        } catch (Exception e) {
            // Any exception, including a bad file name, is logged, and the method returns without
            // retrying.
            Timber.e("Error while creating video %s", e.getMessage());
            if ("PROD".contentEquals(Constant.Build.TYPE.DEV.name())) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Truncates to whole seconds and formats as HH:MM:SS: 3725.0 gives 01:02:05.
     */
    private String formatDuration(float duration) {
        int total = (int) duration;
        return String.format("%02d:%02d:%02d", total / 3600, (total % 3600) / 60, total % 60);
    }

    /**
     * Renders a white JPEG of the given size with three lines of black text and writes it to
     * StorageLimitImage.jpg in the base video directory, deleting any earlier image first.
     * createStorageLimitVideo then loops this image into a clip.
     */
    private void drawStorageLimitImage(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        File path = videoCreator.screenRecordingHelper.getBaseVideoStorageDirectory();
        path.mkdirs();
        File file = new File(path, "StorageLimitImage.jpg");
        if (file.exists()) {
            file.delete();
        }

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            paint.setColor(Color.BLACK);
            paint.setTextSize(25);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            canvas.drawColor(Color.WHITE);
            String firstLine = "This portion of the session";
            String secondLine = "could not be recorded due to";
            Rect rect = new Rect();
            // Bounds are measured on the second line, all 28 of its characters; its width sets one
            // shared x for all three lines, and its height plus 20 sets the line spacing.
            paint.getTextBounds(secondLine, 0, 28, rect);
            float textHeight = rect.height() + 20;
            int textWidth = rect.width();
            // Integer division: with width 360 and a text width of 301, x = 180 - 150 = 30; with
            // height 640, y = 160.
            float x = (width / 2) - (textWidth / 2);
            float y = (height / 2) / 2;
            canvas.drawBitmap(bitmap, 0, 0, paint);
            canvas.drawText(firstLine, x, y, paint);
            canvas.drawText(secondLine, x, y + textHeight, paint);
            canvas.drawText("storage limitations.", x, y + textHeight + textHeight, paint);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the message image into a clip lasting storageLimitMessageDuration seconds: -loop 1
     * repeats the still image, and -t stops it. Running StorageLimitEncodeRunnable directly keeps
     * the chain on this thread.
     */
    private void createStorageLimitVideo(HashMap params) {
        File path = videoCreator.screenRecordingHelper.getBaseVideoStorageDirectory();
        path.mkdirs();
        File file = new File(path, "StorageLimitVideo.mp4");
        if (file.exists()) {
            file.delete();
        }

        long storageLimitMessageDuration = (long) params.get("storageLimitMessageDuration");
        int width = (int) params.get("width");
        int height = (int) params.get("height");
        int fps = (int) params.get("fps");
        String imageFile = videoCreator.screenRecordingHelper.getBaseVideoStorageDirectory() + "/" + "StorageLimitImage.jpg";
        String outputVideoPath = videoCreator.screenRecordingHelper.getBaseVideoStorageDirectory() + "/" + "StorageLimitVideo.mp4";
        String videoSize = (" -s " + width + "x" + height + " ");
        String ffmpegCommand = "-loop 1 -i " + imageFile + " -r " + fps + " -c:v libx264 -t " + storageLimitMessageDuration + videoSize + "-video_track_timescale 600 " + outputVideoPath;
        Timber.v("ffmpeg command : " + ffmpegCommand);
        new StorageLimitEncodeRunnable(this, ffmpegCommand, params).run();
    }

    /**
     * Encodes the screenshots into TempCapturedVideo.mp4, starting at startNumber, with an input
     * rate chosen so the frames fill roughly capturedScreenshotDuration seconds.
     */
    void encodeScreenshots(HashMap params) {
        File[] inputFiles = (File[]) params.get("inputFiles");
        long capturedScreenshotDuration = (long) params.get("capturedScreenshotDuration");
        int fps = (int) params.get("fps");
        int crf = (int) params.get("crf");
        int width = (int) params.get("width");
        int height = (int) params.get("height");
        int startNumber = (int) params.get("startNumber");
        File inputDirectory = (File) params.get("inputDirectory");

        String outputDirectory = videoCreator.screenRecordingHelper.getBaseVideoStorageDirectory() + "/" + "TempCapturedVideo.mp4";

        // Long division happens before the float conversion: 9 / 4 gives 2.0.
        float possibleFPS = inputFiles.length / capturedScreenshotDuration;
        float multiplier = fps / possibleFPS;
        Timber.d("video multiplier :: " + multiplier);
        String videoSize = (width + "x" + height + " ");
        // -start_number tells FFmpeg which number the %d pattern begins at; renumbering made the
        // sequence continue consecutively from there.
        String startNumberCMD = (" -start_number " + startNumber + " -i ");

        // -r before -i sets the input rate: 9 files at 2.0 fps last 4.5 s.
        String ffmpegCommand = "-r " + possibleFPS + startNumberCMD + inputDirectory.getPath() + " -crf " + crf + " -c:v libx264 -s " + videoSize + "-video_track_timescale 600 " + outputDirectory;
        new TempCaptureEncodeRunnable(this, ffmpegCommand, params).run();
    }

    /**
     * Clears the creating flag and deletes every intermediate file. Every outcome of the chain
     * ends here.
     */
    final void cleanupTempFiles() {
        StorageLimitHelper storageLimitHelper = StorageLimitHelper.getInstance(videoCreator.getApplicationContext());
        if (storageLimitHelper != null) {
            storageLimitHelper.setCreatingVideo(false);
        }
        //Must cleanup because we merge all files to single file "merge_list.txt"
        String mergeFilePath = videoCreator.screenRecordingHelper.getBaseVideoStorageDirectory() + "/" + "merge_files" + "/" + "merge_list.txt";
        File file = new File(mergeFilePath);
        if (file.exists()) {
            file.delete();
        }

        String storageLimitVideoPath = videoCreator.screenRecordingHelper.getBaseVideoStorageDirectory() + "/" + "StorageLimitVideo.mp4";
        File storageLimitVideo = new File(storageLimitVideoPath);
        if (storageLimitVideo.exists()) {
            storageLimitVideo.delete();
        }

        String tempCapturedVideoPath = videoCreator.screenRecordingHelper.getBaseVideoStorageDirectory() + "/" + "TempCapturedVideo.mp4";
        File tempCapturedVideo = new File(tempCapturedVideoPath);
        if (tempCapturedVideo.exists()) {
            tempCapturedVideo.delete();
        }

        File path = videoCreator.screenRecordingHelper.getBaseVideoStorageDirectory();
        path.mkdirs();
        File storageLimitImage = new File(path, "StorageLimitImage.jpg");
        if (storageLimitImage.exists()) {
            storageLimitImage.delete();
        }

    }

    /**
     * Writes both clip paths into merge_list.txt, message clip first, and runs the concat demuxer
     * with stream copy into outputFile. appendToMergeList appends rather than overwrites, so the
     * list holds only these two lines only if cleanupTempFiles removed the previous one. -safe 0
     * permits the absolute paths in the list. Stream copy relies on both clips sharing codec and
     * settings: both are libx264 at width by height with timescale 600.
     */
    final void mergeVideos(HashMap params) {
        String storageLimitVideoPath = videoCreator.screenRecordingHelper.getBaseVideoStorageDirectory() + "/" + "StorageLimitVideo.mp4";
        String tempCapturedVideoPath = videoCreator.screenRecordingHelper.getBaseVideoStorageDirectory() + "/" + "TempCapturedVideo.mp4";
        appendToMergeList("merge_list.txt", "file " + storageLimitVideoPath + "\n");
        appendToMergeList("merge_list.txt", "file " + tempCapturedVideoPath + "\n");
        String mergeFilePath = videoCreator.screenRecordingHelper.getBaseVideoStorageDirectory() + "/" + "merge_files" + "/" + "merge_list.txt";
        String outputFile = (String) params.get("outputFile");
        String ffmpegCommand = "-f concat -safe 0 -i " + mergeFilePath + " -c copy " + outputFile;
        new MergeVideoRunnable(this, ffmpegCommand, params).run();
    }

    /**
     * The image must be drawn before the clip command reads it, hence this order.
     */
    private void prepareStorageLimitClip(HashMap params) {
        int width = (int) params.get("width");
        int height = (int) params.get("height");
        drawStorageLimitImage(width, height);
        createStorageLimitVideo(params);
    }

    /**
     * Appends text to the named file under merge_files, creating the directory if needed. Errors
     * are printed and not rethrown, so mergeVideos runs FFmpeg regardless.
     */
    private void appendToMergeList(String fileName, String text) {
        try {
            File directory = new File(videoCreator.screenRecordingHelper.getBaseVideoStorageDirectory(), "merge_files");
            if (!directory.exists()) {
                directory.mkdirs();
            }
            File sourceFile = new File(directory, fileName);

            FileWriter writer = new FileWriter(sourceFile, true);
            writer.append(text);
            writer.flush();
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Children are deleted before their directory, since File.delete does not remove a non-empty
     * directory. listFiles returns null for a plain file, which ends the recursion.
     */
    private void deleteRecursively(File file) {
        File[] list = file.listFiles();
        if (list != null)
            for (File child : list)
                deleteRecursively(child);
        file.delete();
    }

    /**
     * One polling pass over all screenshot records. It then re-posts itself unless a stop was
     * requested; exceptions are caught so the re-post still happens.
     */
    @Override
    public void run() {
        try {
            // Returning here, like the architecture check below, skips the re-post at the end, so
            // polling stops until the service is started again.
            if (!Norroren.isInitialized) {
                return;
            }
            Timber.d("Looking to create videos");
            if (!VideoCreator.isArchitectureSupportedForVideoGeneration()) {
                Timber.d("Architecture not supported for session replay generation");
                return;
            }
            List<ScreenShotTracker> screenshots = DBHelper.getScreenshots();
            for (ScreenShotTracker screenshot : screenshots) {

                String sessionId = screenshot.sessionID;
                int sessionDurationIndex = screenshot.durationIndex;
                SessionDuration sessionDuration = DBHelper.getSessionDuration(sessionId, sessionDurationIndex + "");
                // Defaults used when the session configuration cannot be read.
                int fps = 2;
                int crf = 25;

                if (sessionDuration == null || sessionDuration.status.contentEquals(Session.SessionState.STARTED.name())) {
                    Timber.d("SKIPPING VIDEO FOR SESSION : " + sessionId);
                    if (sessionDuration != null) {
                        Timber.d("SKIPPING VIDEO FOR SESSION STATUS: " + sessionDuration.status);
                    }
                    continue;
                }

                Timber.d("Creating video for session - %s duration - %s status - %s ", sessionId, sessionDurationIndex, sessionDuration.status);

                // An end time of 0 means the duration has no recorded end yet, so it is skipped.
                if (sessionDuration.viewEndTime == 0) {
                    Timber.d("SKIPPING VIDEO FOR SESSION : " + sessionId);
                    Timber.d("SKIPPING VIDEO START : " + sessionDuration.viewStartTime);
                    Timber.d("SKIPPING VIDEO END : " + sessionDuration.viewEndTime);
                    continue;
                }

                String fileName = sessionDuration.viewStartTime + "_" + sessionDuration.viewEndTime + ".mp4";
                Timber.d("Creating video file %s", fileName);
                // Stored on the service and overwritten on each iteration, so it always holds the
                // file for the duration being handled.
                videoCreator.videoFile = new File(videoCreator.screenRecordingHelper.getBaseVideoStorageDirectory() + "/" + fileName);
                Timber.d("SESSION DURATION STATUS %s", sessionDuration.status);

                // An existing video with positive length for a STOPPED duration is not re-encoded:
                // it is tracked as ready to upload and its screenshot rows are deleted.
                if (videoCreator.videoFile.exists() && sessionDuration.status.contentEquals(Session.SessionState.STOPPED.name())) {
                    int videoLength = ScreenRecordingHelper.getVideoLength(videoCreator.getBaseContext(), videoCreator.videoFile);
                    if (videoLength > 0) {
                        Timber.d("File queued for Upload");
                        Timber.d("video length is %s", videoLength);
                        HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put("rs", "gvc");
                        SDKSession sdkSession = LifecycleCallback.getInstance(videoCreator.getApplication()).getSession();
                        if (sdkSession != null) {
                            videoCreator.eventTrackerHelper.trackSessionInternalPropertiesCustomEvent(sdkSession, params);
                        }
                        videoCreator.eventTrackerHelper.trackSessionInternalPropertiesForVideoEvent(sessionId, sessionDuration.viewEndTime, videoCreator.videoFile.length(), sessionDuration.viewEndTime - sessionDuration.viewStartTime);
                        List<SessionFileTracker> list = DBHelper.getVideoFiles(sessionId, sessionDurationIndex + "");
                        SessionFileTracker tracker;
                        // A video with no tracker row gets a new one, so it still ends with a row
                        // marked READY_TO_UPLOAD.
                        if (list.isEmpty()) {
                            tracker = new SessionFileTracker(videoCreator.videoFile.getAbsolutePath(), Constant.EVENT.STATUS.CREATING.name(), sessionId, sessionDurationIndex);
                            tracker.save();
                        } else {
                            tracker = list.get(0);
                        }
                        tracker.status = Constant.EVENT.STATUS.READY_TO_UPLOAD.name();
                        tracker.save();
                        DBHelper.deleteScreenshots(sessionId, sessionDurationIndex + "");
                        continue;
                    }
                }

                // Encoding starts only when this duration has no tracker row at all, its status is
                // STOPPED and another app is in front.
                List<SessionFileTracker> list = SugarRecord.find(SessionFileTracker.class, "session_id = ? and session_duration_index = ?", sessionId, sessionDurationIndex + "");

                if (list.isEmpty() && sessionDuration.status.contentEquals(Session.SessionState.STOPPED.name()) && VideoCreator.isApplicationSentToBackground(videoCreator.getApplicationContext())) {

                    try {
                        SessionProperty sessionProperty = DBHelper.getSessionProperty(sessionId);
                        JSONObject jsonObject = new JSONObject(sessionProperty.sessionConfig);
                        Timber.d("Configuration for session %s is %s", sessionId, jsonObject.toString());

                        // Reads the first entry of the default quality array. A failure after fps
                        // is read keeps the new fps with the default crf.
                        String videoQuality = (String) videoCreator.configureHelper.getConfiguration(jsonObject, "replayConfig.videoQualityParams.name");
                        JSONArray jsonArray = (JSONArray) videoCreator.configureHelper.getConfiguration(jsonObject, "replayConfig.videoQualityParams.params.default");
                        JSONObject qualityParams = (JSONObject) jsonArray.get(0);
                        fps = qualityParams.getInt("fps");
                        crf = qualityParams.getInt("crf");

                        Timber.d("Video quality for session from configuration is %s", videoQuality);
                    } catch (Exception e) {
                        if ("PROD".contentEquals(Constant.Build.TYPE.DEV.name())) {
                            e.printStackTrace();
                        }
                    }
                    Timber.d("FPS for session is %s", fps);

                    long videoStartTime = sessionDuration.viewStartTime;
                    long videoEndTime = sessionDuration.viewEndTime;
                    Timber.d("viddeb View Start time is %s", videoStartTime);
                    Timber.d("viddeb View End time is %s", videoEndTime);

                    // Start or end times of 10 or less are treated as unusable, and the duration
                    // is skipped.
                    if (videoStartTime <= 10 || videoEndTime <= 10) {
                        continue;
                    }

                    Timber.d("Updating time : before is %s", sessionDuration.viewEndTime);
                    Timber.d("Updating time : after is  %s", sessionDuration.viewEndTime);
                    fileName = videoStartTime + "_" + videoEndTime + ".mp4";

                    videoCreator.videoFile = new File(videoCreator.screenRecordingHelper.getBaseVideoStorageDirectory() + "/" + fileName);

                    if (sessionDuration.sessionID.equals(sessionId)) {
                        videoCreator.screenRecordingHelper.setRecordingStartTime(videoStartTime, LifecycleCallback.getInstance(videoCreator.getApplication()).getSession());
                        videoCreator.screenRecordingHelper.setRecordingEndTime(videoEndTime, LifecycleCallback.getInstance(videoCreator.getApplication()).getSession());
                    }
                    // Set before queuing: CREATING_VIDEO fails both STOPPED checks above, so later
                    // passes do not queue this duration again.
                    sessionDuration.status = Session.SessionState.CREATING_VIDEO.name();
                    sessionDuration.save();

                    // Each qualifying duration is queued separately; because createSessionVideo is
                    // synchronized, they build one after another.
                    AsyncTask.execute(new SessionVideoRunnable(this, sessionId, sessionDurationIndex, sessionDuration, videoStartTime, videoEndTime, fps, crf));
                }
            }
        } catch (Exception e) {
            if ("PROD".contentEquals(Constant.Build.TYPE.DEV.name())) {
                e.printStackTrace();
            }
        }

        if (!videoCreator.stopRequested) {
            // Re-posts the same task to run again in 5,000 ms.
            videoCreator.handler.postDelayed(this, 5000);
        }
    }
}
