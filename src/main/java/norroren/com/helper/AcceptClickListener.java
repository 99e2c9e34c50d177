/*
 * Accept-button handler: tells the shared helper to accept the connection, closes the dialog, then
 * clears the helper's waiting flag.
 */
package norroren.com.helper;

import android.content.DialogInterface;

class AcceptClickListener implements DialogInterface.OnClickListener {
    final ConnectionConfirmationDialog dialog;

    AcceptClickListener(ConnectionConfirmationDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface alertDialog, int which) {
        dialog.helper.handleAcceptConnection();
        alertDialog.dismiss();
        // Until this is cleared, new connect requests are ignored.
        dialog.helper.isAwaitingConfirmation = false;
    }
}
