/*
 * Final step of the storage-limit chain: runs the concat command that joins the message clip and
 * the screenshot clip into the output file. The callback is read from the shared params map under
 * "callback", so the caller must have stored a CreateVideoCallback there. cleanupTempFiles runs on
 * every return code, clearing the creating flag and deleting the merge list and the intermediate
 * clips. Success also reports onSuccess and onFinish.
 */
package norroren.com.service;

import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_CANCEL;
import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS;

import norroren.com.callback.CreateVideoCallback;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;

import java.util.HashMap;

import timber.log.Timber;

class MergeVideoRunnable implements Runnable{
    final VideoCreatorTask task;
    final String command;
    final HashMap params;
    MergeVideoRunnable(VideoCreatorTask task, String command, HashMap params){
        this.task = task;
        this.command = command;
        this.params = params;
    }
    @Override
    public void run() {
        FFmpeg.execute(command);
        int rc = Config.getLastReturnCode();
        CreateVideoCallback callback = (CreateVideoCallback) params.get("callback");
        if (rc == RETURN_CODE_SUCCESS) {
            callback.onSuccess("success");
            callback.onFinish();
            // Cleanup runs on success as well, because once merged the intermediate clips and list
            // are no longer needed.
            task.cleanupTempFiles();
            Timber.tag("mobile-ffmpeg").d("Command execution completed successfully.");
        }
        else if (rc == RETURN_CODE_CANCEL) {
            callback.onFailure("Failed");
            FFmpeg.cancel();
            task.cleanupTempFiles();
            Timber.tag("mobile-ffmpeg").e("Command execution cancelled by user.");
        }
        else {
            callback.onFailure("Failed");
            FFmpeg.cancel();
            task.cleanupTempFiles();
            Timber.tag("mobile-ffmpeg").e(String.format("Command execution failed with rc=%d and the output below.", rc));
            Timber.tag("mobile-ffmpeg").e(Config.getLastCommandOutput());
        }
    }
}
