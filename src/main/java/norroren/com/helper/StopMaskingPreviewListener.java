/*
 * Negative button handler shown while masking preview is on: clears the helper's flag, which the
 * next dialog reads, then dismisses.
 */
package norroren.com.helper;

import android.content.DialogInterface;

class StopMaskingPreviewListener implements DialogInterface.OnClickListener {

    final OptionsDialogRunnable runnable;

    StopMaskingPreviewListener(OptionsDialogRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        runnable.helper.disableMaskingPreview();
        dialog.dismiss();
    }
}
