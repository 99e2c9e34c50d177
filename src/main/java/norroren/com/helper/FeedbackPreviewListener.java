/*
 * Neutral button handler for the developer tool dialog: asks the shared helper to show the
 * feedback preview, then dismisses the dialog.
 */
package norroren.com.helper;

import android.content.DialogInterface;

class FeedbackPreviewListener implements DialogInterface.OnClickListener {

    final OptionsDialogRunnable runnable;

    FeedbackPreviewListener(OptionsDialogRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        runnable.helper.showFeedbackPreview();
        dialog.dismiss();
    }
}
