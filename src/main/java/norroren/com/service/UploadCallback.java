package norroren.com.service;

import norroren.com.Constant;
import norroren.com.model.EventUpload;
import norroren.com.model.SessionEventTracker;
import norroren.com.proto.MessageFactory;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

import timber.log.Timber;

/**
 * Handles the async result for one session's upload. Both outcomes save an EventUpload record and
 * set the status of this session's trackers: UPLOADED on a success status, else READY_TO_UPLOAD
 * again.
 */
class UploadCallback implements okhttp3.Callback {
    final UploadTask uploadTask;
    final String url;
    final String sessionId;
    final String jwt;
    final MessageFactory.Message message;
    final long timestamp;
    final List<SessionEventTracker> trackers;

    UploadCallback(UploadTask uploadTask, String url, String sessionId, String jwt, MessageFactory.Message message, long timestamp, List<SessionEventTracker> trackers) {
        this.uploadTask = uploadTask;
        this.url = url;
        this.sessionId = sessionId;
        this.jwt = jwt;
        this.message = message;
        this.timestamp = timestamp;
        this.trackers = trackers;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // printStackTrace runs only when this string comparison matches.
        if ("PROD".contentEquals(Constant.Build.TYPE.DEV.name())) {
            e.printStackTrace();
        }
        Timber.d("url: " + url);
        Timber.d("Error: " + e.getMessage());
        new EventUpload(sessionId, jwt, uploadTask.uploader.events.toString(), message.toString(), e.getMessage(), timestamp).save();
        // Only this session's trackers, the ones this upload sent, are made ready again, so a
        // later run sends them.
        for (SessionEventTracker tracker : trackers) {
            if (sessionId.equals(tracker.sessionId)) {
                tracker.status = Constant.EVENT.STATUS.READY_TO_UPLOAD.name();
                tracker.save();
            }
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String result = response.body().string();

        Timber.d("url: " + url);
        Timber.d("result: " + result);
        // events is read from the shared uploader field when the callback fires. It holds
        // whichever session array UploadTask assigned last.
        new EventUpload(sessionId, jwt, uploadTask.uploader.events.toString(), message.toString(), result, timestamp).save();

        // trackers is the whole list from the run, across all sessions: only this session's rows,
        // the ones this upload sent, are marked UPLOADED on a success status, else made ready
        // again.
        for (SessionEventTracker tracker : trackers) {
            if (sessionId.equals(tracker.sessionId)) {
                tracker.status = (response.isSuccessful() ? Constant.EVENT.STATUS.UPLOADED : Constant.EVENT.STATUS.READY_TO_UPLOAD).name();
                tracker.save();
            }
        }
    }
}
