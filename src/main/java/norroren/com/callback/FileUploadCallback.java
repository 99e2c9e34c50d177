package norroren.com.callback;

import norroren.com.Constant;
import norroren.com.helper.EventTrackerHelper;
import norroren.com.model.SessionFileTracker;
import norroren.com.module.session.SDKSession;
import norroren.com.request_body.ProgressRequestBody;

import com.orm.SugarRecord;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

import timber.log.Timber;

/*
Purpose:This is callback of File Upload.
*/
public final class FileUploadCallback implements Callback, ProgressRequestBody.Listener {

    SessionFileTracker fileTracker;

    /**
     * Matches on the absolute path, which must equal the stored file_name. If no row matches,
     * get(0) throws IndexOutOfBoundsException.
     */
    public FileUploadCallback(File fileToUpload) {
        // Get the same session file tracker from database and use it.
        List<SessionFileTracker> files = SugarRecord.find(SessionFileTracker.class, "file_name = ?",fileToUpload.getAbsolutePath());
        this.fileTracker = files.get(0);
    }

    /**
     * Called when the request could not be executed due to cancellation, a connectivity problem or
     * timeout. Marks the file as ready to upload again.
     */
    @Override
    public void onFailure(Call call, IOException e) {
        Timber.d("File upload error");
        Timber.d("Error Exception message" + e.getMessage());
        Timber.d(e.toString());
        // Returning to READY_TO_UPLOAD lets the file be picked up for another upload attempt.
        fileTracker.status = Constant.EVENT.STATUS.READY_TO_UPLOAD.name();
        fileTracker.save();
        Map<String, String> propertyMap = new HashMap<>();
        propertyMap.put("rs", "vuf");
        // getMessage() may be null, and it is stored as is.
        propertyMap.put("re", e.getMessage());
        SDKSession currentSession = LifecycleCallback.getInstance().getSession();
        if (null != currentSession) {
            EventTrackerHelper.getInstance().trackSessionInternalPropertiesCustomEvent(currentSession, propertyMap);
        }
    }

    /**
     * Called when the HTTP response was returned by the remote server. The file is marked as
     * uploaded only if the response body carries a status of 1.
     */
    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // The body can be read only once, so it is kept as a string for both logging and parsing.
        String responseBody = response.body().string();
        Timber.d(responseBody);
        try {
            // Convert it into Json and fetch the status
            JSONObject jsonObject = new JSONObject(responseBody);
            // check if there is status with value 1 ?
            if (jsonObject.has("status") && jsonObject.getInt("status") == 1) {
                // Mark the file tracker as uploaded
                Timber.d("File uploaded");
                fileTracker.status = Constant.EVENT.STATUS.UPLOADED.name();
                Map<String, String> propertyMap = new HashMap<>();
                propertyMap.put("rs", "vus");
                SDKSession currentSession = LifecycleCallback.getInstance().getSession();
                if (null != currentSession) {
                    EventTrackerHelper.getInstance().trackSessionInternalPropertiesCustomEvent(currentSession, propertyMap);
                }
            } else {
                Timber.d("File upload Failed");
                // A missing status or any value other than 1 also returns the file to
                // READY_TO_UPLOAD.
                fileTracker.status = Constant.EVENT.STATUS.READY_TO_UPLOAD.name();
            }
            // One save covers both branches.
            fileTracker.save();
        } catch (Exception ex) {
            // A body that is not valid JSON, such as an error page, is a failed upload as well:
            // the file returns to READY_TO_UPLOAD.
            ex.printStackTrace();
            fileTracker.status = Constant.EVENT.STATUS.READY_TO_UPLOAD.name();
            fileTracker.save();
        }

    }

    /*
    Purpose: Report upload progress and mark the file as uploading.
     */
    @Override
    public void onProgress(int progress) {
        Timber.d("%s  file uploaded..", progress);
        // The row is saved on every progress report.
        fileTracker.status = Constant.EVENT.STATUS.UPLOADING.name();
        fileTracker.save();
    }
}
