/*
 * Android service that drives session video generation by running a VideoCreatorTask on a Handler
 * created in onStartCommand. Each start deletes leftover files whose tracker rows still say
 * CREATING, wires up the helper singletons the task reads, and runs the task once. The task then
 * re-posts itself every five seconds until onTaskRemoved or onDestroy sets stopRequested. Static
 * helpers name the CPU architecture, limit generation to ARM ABIs, and check whether another app's
 * activity is on top.
 */
package norroren.com.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import norroren.com.Constant;
import norroren.com.helper.ConfigureHelper;
import norroren.com.helper.EventTrackerHelper;
import norroren.com.helper.ScreenRecordingHelper;
import norroren.com.model.SessionFileTracker;

import com.orm.SugarRecord;

import java.io.File;
import java.util.List;

import timber.log.Timber;

public final class VideoCreator extends Service {
    public static boolean skipSendViewEndEvent = false;
    public static long viewEndTime = -1;

    /**
     * Maps the first, preferred ABI to a short name; unlisted ABIs pass through unchanged, and an
     * empty ABI list gives "arch unknown". Example: arm64-v8a gives v8.
     */
    public static String currentDeviceArchitectureName() {
        if (Build.SUPPORTED_ABIS.length > 0) {
            String abi = Build.SUPPORTED_ABIS[0];
            switch (abi) {
                case "arm64-v8a":
                    return "v8";
                case "armeabi-v7a-neon":
                    return "v7-neon";
                case "armeabi-v7a":
                    return "v7";
                case "x86_64":
                    return "x86_64";
                case "x86":
                    return "x86";
                default:
                    return abi;
            }
        }
        return "arch unknown";
    }

    /**
     * Only the three ARM short names return true; x86, x86_64, any other name and any exception
     * return false.
     */
    public static boolean isArchitectureSupportedForVideoGeneration() {
        try {
            String architecture = currentDeviceArchitectureName();
            switch (architecture) {
                case "v8":
                case "v7":
                case "v7-neon":
                    return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns true only when the top task's activity belongs to another package; an empty task
     * list gives false.
     */
    public static boolean isApplicationSentToBackground(final Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checked by the task at the end of each pass; once true, the task stops re-posting itself. It
     * is reset on every start so a restarted service polls again.
     */
    boolean stopRequested = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        stopRequested = false;
        // Every row still marked CREATING at start has its output file and its row removed before
        // the task runs.
        List<SessionFileTracker> fileTrackers = SugarRecord.find(SessionFileTracker.class, "STATUS = ?", Constant.EVENT.STATUS.CREATING.name());
        for (SessionFileTracker tracker : fileTrackers) {
            File fileToDelete = new File(tracker.fileName);
            if (fileToDelete.exists()) {
                fileToDelete.delete();
            }
            tracker.delete();
        }
        // These fields must be set before videoTask.run(), because the task reads the handler and
        // helpers on its first pass.
        handler = new Handler();
        screenRecordingHelper = ScreenRecordingHelper.getInstance(getBaseContext());
        configureHelper = ConfigureHelper.getInstance(getBaseContext());
        eventTrackerHelper = EventTrackerHelper.getInstance();
        Timber.d("Started Create Video Service");
        videoTask.run();

        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Timber.d("Video Creator Service On Low Memory ");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Timber.d("Video Creator Service Memory Trimmed ");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Timber.d("Video Creator Service Task Removed while processing ");
        // A pass already posted still runs once, but it then sees the flag and posts no further
        // pass.
        stopRequested = true;
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.d("Video Creator Service Destroyed");
        stopRequested = true;
        stopSelf();
    }


    Handler handler;

    ScreenRecordingHelper screenRecordingHelper;
    ConfigureHelper configureHelper;
    EventTrackerHelper eventTrackerHelper;

    File videoFile;

    /**
     * The same instance is re-posted to the handler after every pass.
     */
    private final Runnable videoTask = new VideoCreatorTask(this);

}
