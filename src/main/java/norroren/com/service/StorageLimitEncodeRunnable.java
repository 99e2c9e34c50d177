/*
 * Encodes the looped storage-limit message image into its own short clip. The clip's result
 * decides whether the chain goes on. createStorageLimitVideo calls run() directly instead of using
 * an executor, so the whole chain stays on the caller's thread. The params map is passed through
 * untouched, and later steps read inputFiles, fps, crf and the callback from it.
 */
package norroren.com.service;

import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_CANCEL;
import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS;

import norroren.com.callback.CreateVideoCallback;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;

import java.util.HashMap;

import timber.log.Timber;

/**
 * First step of the storage-limit chain. Only success continues to encodeScreenshots. On cancel or
 * failure the chain ends here: the callback hears of the failure and the temp files are removed.
 */
class StorageLimitEncodeRunnable implements Runnable{
    final VideoCreatorTask task;
    final String command;
    final HashMap params;
    StorageLimitEncodeRunnable(VideoCreatorTask task, String command, HashMap params){
        this.task = task;
        this.command = command;
        this.params = params;
    }
    @Override
    public void run() {
        // Blocks until the message clip is written to StorageLimitVideo.mp4 in the base video
        // directory, the same fixed path mergeVideos later lists.
        FFmpeg.execute(command);

        int rc = Config.getLastReturnCode();
        if (rc == RETURN_CODE_SUCCESS) {
            // encodeScreenshots runs synchronously, so the success line below is logged only after
            // the rest of the chain has finished.
            task.encodeScreenshots(params);
            Timber.tag("mobile-ffmpeg").d("Command execution completed successfully.");

        } else if (rc == RETURN_CODE_CANCEL) {
            ((CreateVideoCallback) params.get("callback")).onFailure("Failed");
            FFmpeg.cancel();
            task.cleanupTempFiles();
            Timber.tag("mobile-ffmpeg").e("Command execution cancelled by user.");
        }

        else {
            ((CreateVideoCallback) params.get("callback")).onFailure("Failed");
            FFmpeg.cancel();
            task.cleanupTempFiles();
            Timber.tag("mobile-ffmpeg").e(String.format("Command execution failed with rc=%d and the output below.", rc));
            Timber.tag("mobile-ffmpeg").e(Config.getLastCommandOutput());
        }
    }
}
