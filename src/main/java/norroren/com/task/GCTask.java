/*
 * Runs one cleaning pass when perform is called. It first lets StorageLimitHelper check the
 * storage size. It then walks every video tracker not in CREATING: each one's frame folder is
 * deleted, and uploaded videos also lose their file and their row. Last, it deletes uploaded event
 * rows of every session except the current one.
 */
package norroren.com.task;

import android.content.Context;

import norroren.com.Constant;
import norroren.com.callback.LifecycleCallback;
import norroren.com.helper.ScreenRecordingHelper;
import norroren.com.helper.StorageLimitHelper;
import norroren.com.model.SessionEventTracker;
import norroren.com.model.SessionFileTracker;
import norroren.com.module.session.SDKSession;

import com.orm.SugarRecord;

import java.io.File;
import java.util.List;

import timber.log.Timber;

/**
 * One cleaning pass: keeps storage within its limit, removes the frames of durations whose video
 * is made, uploaded videos with their trackers, and uploaded events of sessions that have ended.
 */
public final class GCTask {
    private final Context context;

    public GCTask(Context context) {
        this.context = context;
    }

    public void perform() {
        StorageLimitHelper storageLimitHelper = StorageLimitHelper.getInstance(context);
        storageLimitHelper.checkStorageSize();
        ScreenRecordingHelper screenRecordingHelper = ScreenRecordingHelper.getInstance(context);

        // Trackers still in CREATING are skipped, because their video is being built from these
        // frames.
        List<SessionFileTracker> videos = SugarRecord.find(SessionFileTracker.class, "status != ?", Constant.EVENT.STATUS.CREATING.name());
        for (SessionFileTracker video : videos) {
            // Frames sit at snapshot directory/sessionId/durationIndex, e.g. session s1 duration 2
            // gives s1/2 under that directory.
            File frames = new File(screenRecordingHelper.getBaseSnapshotStorageDirectory(), video.sessionId + "/" + video.sessionDurationIndex);
            if (frames.exists()) {
                Timber.d("Removing frames of %s", frames);
                storageLimitHelper.deleteRecursively(frames);
            }
            // Videos not yet uploaded keep their file and tracker, so the upload can still find
            // them; only their frames go.
            if (Constant.EVENT.STATUS.UPLOADED.name().equals(video.status)) {
                Timber.d("Removing uploaded video %s", video.fileName);
                new File(video.fileName).delete();
                video.delete();
            }
        }

        SDKSession session = LifecycleCallback.getInstance(context).getSession();
        // With no session or no property yet, an empty id is passed so the delete still has its
        // second argument.
        String currentSessionId = (session == null || session.getSessionProperty() == null) ? "" : session.getSessionProperty().getSessionId();
        // Uploaded events of the running session are kept; only ended sessions lose theirs.
        SugarRecord.deleteAll(SessionEventTracker.class, "status = ? and session_id != ?", Constant.EVENT.STATUS.UPLOADED.name(), currentSessionId);
    }
}
