/*
 * Reacts to the stages of building a session's video, recording the outcome in the SugarRecord
 * tables and as internal session events. Failure marks the passed-in duration model STOPPED and
 * the file tracker row for this session id and duration index FAILED. On finish, the duration row
 * is reloaded by its id to name and measure the video file, the file tracker becomes
 * READY_TO_UPLOAD, that duration's screenshot tracker rows are deleted, and the passed-in model is
 * marked STOPPED. Internal events are sent only when LifecycleCallback has a current session,
 * otherwise they are skipped.
 */
package norroren.com.callback;

import android.content.Context;

import norroren.com.Constant;
import norroren.com.norroren_interface.Session;
import norroren.com.helper.EventTrackerHelper;
import norroren.com.helper.GeneralHelper;
import norroren.com.helper.ScreenRecordingHelper;
import norroren.com.model.ScreenShotTracker;
import norroren.com.model.SessionDuration;
import norroren.com.model.SessionFileTracker;
import norroren.com.module.session.SDKSession;

import com.orm.SugarRecord;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public final class CreateVideoCallback extends NorrorenCreateVideoResponseHandler {

    public Context context;
    public String sessionId;
    /**
     * Together with sessionId, selects the SessionFileTracker and ScreenShotTracker rows this
     * video belongs to.
     */
    int sessionDurationIndex;
    private SessionDuration sessionDuration;
    public String filename;
    public float videoFPS;
    long sessionDurationId;
    EventTrackerHelper eventTrackerHelper;
    ScreenRecordingHelper screenRecordingHelper;

    public CreateVideoCallback(Context context, String sessionId, String fileName, int sessionDurationIndex,
                               long sessionDurationId, SessionDuration sessionDurationModel) {
        this.context = context;
        this.sessionId = sessionId;
        this.filename = fileName;
        this.sessionDurationId=sessionDurationId;
        this.sessionDurationIndex=sessionDurationIndex;
        this.sessionDuration = sessionDurationModel;
        this.eventTrackerHelper = EventTrackerHelper.getInstance();
        this.screenRecordingHelper = ScreenRecordingHelper.getInstance(context);

    }

    public void setVideoFPS(float videoFPS) {
        this.videoFPS = videoFPS;
    }

    @Override
    public void onStart() {
        Timber.d("Creating Video");
    }

    @Override
    public void onProgress(String message) {
        Timber.d("Progress");
        Timber.d(message);
    }

    @Override
    public void onFailure(String message) {
        Timber.d("Create video failed");
        Timber.e(message);
        // The model may be null; the tracker update and event below still run.
        if (null != sessionDuration) {
            sessionDuration.status = Session.SessionState.STOPPED.name();
            sessionDuration.save();
        }

        // The index is passed as a string because the query arguments are strings; at least one
        // matching row must exist, since get(0) on an empty list throws.
        List<SessionFileTracker> fileList = SugarRecord.find(SessionFileTracker.class, "session_id = ? and session_duration_index = ?"
                , sessionId, sessionDurationIndex + "");
        SessionFileTracker fileTracker = fileList.get(0);
        fileTracker.status = Constant.EVENT.STATUS.FAILED.name();
        fileTracker.save();
        Map<String,String>propertyMap=new HashMap<>();
        propertyMap.put("rs","gve");
        propertyMap.put("re","failed to generate video");
        SDKSession currentSession = LifecycleCallback.getInstance(context).getSession();
        if (null != currentSession){
            eventTrackerHelper.trackSessionInternalPropertiesCustomEvent(currentSession,propertyMap);
        }
    }

    @Override
    public void onSuccess(String message) {
        Timber.d(message);
        Timber.d("Video Created.");
        Map<String,String>propertyMap=new HashMap<>();
        propertyMap.put("rs","gvc");
        SDKSession currentSession = LifecycleCallback.getInstance(context).getSession();
        if (null != currentSession){
            eventTrackerHelper.trackSessionInternalPropertiesCustomEvent(currentSession,propertyMap);
        }
    }

    @Override
    public void onFinish() {
        String fileName = null;
        Timber.d("Creating Video Finished");
        Timber.d("File queued for Upload");
        // Get the list of the sessionDuration Model
        List<SessionDuration> sessionDurationList = SugarRecord.find(SessionDuration.class, "id = ?",sessionDurationId+"");
        // This row is reloaded by id and supplies the view times, while the status change at the
        // end goes to the model passed to the constructor.
        SessionDuration sessionDuration = sessionDurationList.get(0);
        URI uri = null;
        try {
            // If parsing fails, uri stays null and the fallback name below is used.
            uri = new URI(this.filename);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        // Get the last path component for filename.
        if (null != uri) {
            String path = uri.getPath();
            String[] pathArray = path.split("/");
            fileName = pathArray[pathArray.length - 1];
        }
        // if filename is not present generate one.
        String newFileName = (sessionDuration.viewStartTime + "_" + sessionDuration.viewEndTime) + ".mp4";
        // Use the file name from the URI if present.
        if (null != fileName) {
            newFileName = fileName;
        }

        // Only the name is taken from the URI; the file is always looked up in the base video
        // storage directory.
        File file=new File(screenRecordingHelper.getBaseVideoStorageDirectory() + "/" + newFileName);
        int videoDuration=ScreenRecordingHelper.getVideoLength(context,file);
        Timber.d("Session is %s", sessionDuration.sessionID);
        Timber.d("video size for %s is %s",newFileName,videoDuration);
        Timber.d("replay size for %s is %s",newFileName,file.length());
        Timber.d("video Duration for %s is %s",newFileName,sessionDuration.viewEndTime-sessionDuration.viewStartTime);
        // The reported duration is the view span, e.g. 5000 - 1000 = 4000 in the units of the view
        // times, not the length read from the file.
        eventTrackerHelper.trackSessionInternalPropertiesForVideoEvent(sessionId,sessionDuration.viewEndTime,file.length(),sessionDuration.viewEndTime - sessionDuration.viewStartTime);
        List<SessionFileTracker> fileList = SugarRecord.find(SessionFileTracker.class, "session_id = ? and session_duration_index = ?"
                , sessionId, sessionDurationIndex + "");
        SessionFileTracker fileTracker = fileList.get(0);
        fileTracker.status = Constant.EVENT.STATUS.READY_TO_UPLOAD.name();
        fileTracker.save();
        // Once the file is created delete the ids from the tracking table.
        SugarRecord.deleteAll(ScreenShotTracker.class, "session_id = ? and duration_index = ?", this.sessionId, this.sessionDurationIndex + "");
        Timber.d("Video file queued for upload");
        if (null != this.sessionDuration) {
            this.sessionDuration.status = Session.SessionState.STOPPED.name();
            this.sessionDuration.save();
        }
        // The tracker is READY_TO_UPLOAD in both branches; only the reported code differs with the
        // upload setting.
        if (GeneralHelper.getInstance(context).shouldUploadVideo()) {
            Map<String,String>propertyMap=new HashMap<>();
            propertyMap.put("rs","wup");
            SDKSession currentSession = LifecycleCallback.getInstance(context).getSession();
            if (null != currentSession){
                eventTrackerHelper.trackSessionInternalPropertiesCustomEvent(currentSession,propertyMap);
            }
        }else {
            Map<String,String>propertyMap=new HashMap<>();
            propertyMap.put("rs","vnucwo");
            SDKSession currentSession = LifecycleCallback.getInstance(context).getSession();
            if (null != currentSession){
                eventTrackerHelper.trackSessionInternalPropertiesCustomEvent(currentSession,propertyMap);
            }
        }
    }
}
