/*
 * Positive button handler used when the event marker was connected: stops it through the helper,
 * then dismisses the dialog.
 */
package norroren.com.helper;

import android.content.DialogInterface;

class StopEventMarkerListener implements DialogInterface.OnClickListener {

    final OptionsDialogRunnable runnable;

    StopEventMarkerListener(OptionsDialogRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        runnable.helper.stopEventMarker();
        dialog.dismiss();
    }
}
