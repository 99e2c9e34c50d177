/*
 * Builds and shows an alert asking the user to accept or reject a connection, once it is run on
 * the UI thread through runOnUiThread, with each button wired to a listener that reports back to
 * the shared helper.
 */
package norroren.com.helper;

import android.app.Activity;
import android.app.AlertDialog;

class ConnectionConfirmationDialog implements Runnable {
    final Activity activity;
    final String message;
    final EventMarkerHelper helper;

    ConnectionConfirmationDialog(EventMarkerHelper helper, Activity activity, String message) {
        this.helper = helper;
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setTitle("Accept Connection?");
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Accept", new AcceptClickListener(this));
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Reject", new RejectClickListener(this));
        // Set before showing, so repeated connect messages don't open a second dialog.
        helper.isAwaitingConfirmation = true;
        alertDialog.show();
    }
}
