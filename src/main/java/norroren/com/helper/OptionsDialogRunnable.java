/*
 * Builds and shows the developer tool dialog on the activity's UI thread, with one button per
 * slot: event marker start or stop, masking preview start or stop, and feedback preview. Each
 * listener holds this runnable to reach the helper.
 */
package norroren.com.helper;

import android.app.Activity;
import android.app.AlertDialog;

class OptionsDialogRunnable implements Runnable {

    final NorrorenDebugToolHelper helper;
    final Activity activity;
    final boolean isConnected;

    OptionsDialogRunnable(NorrorenDebugToolHelper helper, Activity activity, boolean isConnected) {
        this.helper = helper;
        this.activity = activity;
        this.isConnected = isConnected;
    }

    @Override
    public void run() {
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setTitle("Norroren Dev Tool");
        dialog.setMessage("Select an option.");
        // isConnected was sampled when the runnable was created, so this label reflects that
        // moment rather than the state when the dialog appears.
        if (isConnected) {
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Stop Event Marker", new StopEventMarkerListener(this));
        } else {
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Start Event Marker", new StartEventMarkerListener(this));
        }
        // Unlike isConnected, this is read when run executes.
        if (helper.isMaskingPreviewEnabled) {
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Stop Masking Preview", new StopMaskingPreviewListener(this));
        } else {
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Start Masking Preview", new StartMaskingPreviewListener(this));
        }
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Feedback Preview", new FeedbackPreviewListener(this));
        dialog.show();
    }
}
