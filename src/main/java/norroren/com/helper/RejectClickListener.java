/*
 * Reject-button handler: tells the shared helper to send the rejection, closes the dialog, then
 * clears the waiting flag.
 */
package norroren.com.helper;

import android.content.DialogInterface;

class RejectClickListener implements DialogInterface.OnClickListener {
    final ConnectionConfirmationDialog dialog;

    RejectClickListener(ConnectionConfirmationDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface alertDialog, int which) {
        dialog.helper.handleRejectConnection();
        alertDialog.dismiss();
        // From here a new connect request can show a dialog again.
        dialog.helper.isAwaitingConfirmation = false;
    }
}
