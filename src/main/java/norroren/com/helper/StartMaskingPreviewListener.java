/*
 * Negative button handler shown while masking preview is off: sets the helper's flag, which the
 * next dialog reads, then dismisses.
 */
package norroren.com.helper;

import android.content.DialogInterface;

class StartMaskingPreviewListener implements DialogInterface.OnClickListener {

    final OptionsDialogRunnable runnable;

    StartMaskingPreviewListener(OptionsDialogRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        runnable.helper.enableMaskingPreview();
        dialog.dismiss();
    }
}
