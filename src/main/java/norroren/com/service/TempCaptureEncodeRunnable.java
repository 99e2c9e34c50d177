package norroren.com.service;

import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_CANCEL;
import static com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;

import java.util.HashMap;

import timber.log.Timber;

class TempCaptureEncodeRunnable implements Runnable{
    final VideoCreatorTask task;
    final String command;
    final HashMap params;
    TempCaptureEncodeRunnable(VideoCreatorTask task, String command, HashMap params){
        this.task = task;
        this.command = command;
        this.params = params;
    }
    @Override
    public void run() {
        FFmpeg.execute(command);

        int rc = Config.getLastReturnCode();
        if (rc == RETURN_CODE_SUCCESS) {
            // Success hands the same params to the merge step. Cancel or failure ends the chain
            // without a callback or cleanup.
            task.mergeVideos(params);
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
