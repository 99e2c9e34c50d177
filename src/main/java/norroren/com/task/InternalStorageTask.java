/*
 * Building the single instance calls ScreenRecordingHelper's three base-directory getters once and
 * drops their results, so the effect lies wholly in what those getters do.
 */
package norroren.com.task;

import android.content.Context;

import norroren.com.helper.ScreenRecordingHelper;

/**
 * Prepares the SDK's folders in the app's internal storage (Snapshots, Videos, Logs) once.
 */
public final class InternalStorageTask {
    /**
     * Later getInstance calls return the first instance and ignore their context.
     */
    private static InternalStorageTask instance;

    private InternalStorageTask(Context context) {
        ScreenRecordingHelper screenRecordingHelper = ScreenRecordingHelper.getInstance(context);
        screenRecordingHelper.getBaseSnapshotStorageDirectory();
        screenRecordingHelper.getBaseVideoStorageDirectory();
        screenRecordingHelper.getBaseLogStorageDirectory();
    }

    public static synchronized InternalStorageTask getInstance(Context context) {
        if (instance == null) {
            instance = new InternalStorageTask(context);
        }
        return instance;
    }
}
