/*
 * Positive button handler used when the event marker was not connected: starts it through the
 * helper, then dismisses the dialog.
 */
package norroren.com.helper;

import android.content.DialogInterface;

class StartEventMarkerListener implements DialogInterface.OnClickListener {

    final OptionsDialogRunnable runnable;

    StartEventMarkerListener(OptionsDialogRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        runnable.helper.startEventMarker();
        dialog.dismiss();
    }
}
