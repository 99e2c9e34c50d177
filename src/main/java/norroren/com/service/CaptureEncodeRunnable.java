/*
 * Runs one FFmpeg command for the plain, non-storage-limit video path and reports the outcome to a
 * CreateVideoCallback. Before encoding, it sends a custom event through the service's event
 * tracker, but only when a lifecycle session exists. The return code read after the blocking
 * execute chooses the branch. Success calls onSuccess then onFinish. Cancel and every other code
 * call onFailure and FFmpeg.cancel. No temp files are removed here, because this path writes
 * straight to the final output file.
 */
package norroren.com.service;

import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_CANCEL;
import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS;

import norroren.com.callback.CreateVideoCallback;
import norroren.com.callback.LifecycleCallback;
import norroren.com.module.session.SDKSession;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;

import java.util.HashMap;

import timber.log.Timber;

class CaptureEncodeRunnable implements Runnable{
    final VideoCreatorTask task;
    final String command;
    final CreateVideoCallback callback;
    CaptureEncodeRunnable(VideoCreatorTask task, String command, CreateVideoCallback callback){
        this.task = task;
        this.command = command;
        this.callback = callback;
    }

    @Override
    public void run() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("rs", "gvs");
        SDKSession sdkSession = LifecycleCallback.getInstance(task.videoCreator.getApplication()).getSession();
        // With no active session the event is skipped and the encode still runs.
        if (sdkSession != null){
            task.videoCreator.eventTrackerHelper.trackSessionInternalPropertiesCustomEvent(sdkSession, params);
        }

        // execute blocks this thread until the encode ends, so the result is read from Config
        // afterwards rather than taken from a return value.
        FFmpeg.execute(command);

        int rc = Config.getLastReturnCode();
        if (rc == RETURN_CODE_SUCCESS) {
            Timber.tag("mobile-ffmpeg").d("Command execution completed successfully.");
            callback.onSuccess("success");
            callback.onFinish();
        } else if (rc == RETURN_CODE_CANCEL) {
            callback.onFailure("Failed");
            FFmpeg.cancel();
            Timber.tag("mobile-ffmpeg").e("Command execution cancelled by user.");
        } else {
            callback.onFailure("Failed");
            FFmpeg.cancel();
            Timber.tag("mobile-ffmpeg").e(String.format("Command execution failed with rc=%d and the output below.", rc));
            Timber.tag("mobile-ffmpeg").e(Config.getLastCommandOutput());
        }
    }
}
