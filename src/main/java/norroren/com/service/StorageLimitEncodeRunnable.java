package norroren.com.service;

import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_CANCEL;
import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;

import java.util.HashMap;

import timber.log.Timber;

/**
 * First step of the storage-limit chain. Only success continues to encodeScreenshots. On cancel or
 * failure the chain ends here, with no callback and no cleanupTempFiles.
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
        FFmpeg.execute(command);

        int rc = Config.getLastReturnCode();
        if (rc == RETURN_CODE_SUCCESS) {
            task.encodeScreenshots(params);
            Timber.d("mobile-ffmpeg", "Command execution completed successfully.");

        } else if (rc == RETURN_CODE_CANCEL) {
            FFmpeg.cancel();
            Timber.e("mobile-ffmpeg", "Command execution cancelled by user.");
        }

        else {
            FFmpeg.cancel();
            Timber.e("mobile-ffmpeg", String.format("Command execution failed with rc=%d and the output below.", rc));
            Timber.e("mobile-ffmpeg", Config.getLastCommandOutput());
        }
    }
}
