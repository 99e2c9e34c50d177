/*
 * Lazily created singleton behind a developer options dialog. showNorrorenTool reads the event
 * marker connection state and posts an OptionsDialogRunnable to the current activity's UI thread.
 * That dialog's button listeners call back into the package-private methods here to start or stop
 * the event marker, flip the masking preview flag, or show the feedback preview.
 */
package norroren.com.helper;

import android.app.Activity;
import android.content.Context;

import norroren.com.voc.OnDeviceFeedbackPreviewManager;

import timber.log.Timber;

public class NorrorenDebugToolHelper {

    private Context context;

    private static NorrorenDebugToolHelper instance;
    /**
     * Read each time a dialog is built, to pick the negative button's label and action.
     */
    public boolean isMaskingPreviewEnabled = false;

    /**
     * Only the first call's context is stored; contexts passed on later calls are ignored.
     */
    public static NorrorenDebugToolHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NorrorenDebugToolHelper(context);
        }
        return instance;
    }

    private NorrorenDebugToolHelper(Context context) {
        this.context = context;
    }

    final void startEventMarker() {
        EventMarkerHelper.getInstance(context.getApplicationContext()).startEventMarker();
    }

    final void stopEventMarker() {
        EventMarkerHelper.getInstance(context.getApplicationContext()).stopEventMarker();
    }

    final void enableMaskingPreview() {
        if (!isMaskingPreviewEnabled) isMaskingPreviewEnabled = true;
    }

    final void disableMaskingPreview() {
        if (isMaskingPreviewEnabled) isMaskingPreviewEnabled = false;
    }

    final void showFeedbackPreview() {
        OnDeviceFeedbackPreviewManager.getInstance(ScreenShotHelper.currentActivity).showAvailableFeedbackAlert();
    }

    public void showNorrorenTool() {
        Activity activity = ScreenShotHelper.currentActivity;
        if (activity != null) {
            try {
                boolean isConnected = EventMarkerHelper.getInstance(context.getApplicationContext()).getIsConnected();
                activity.runOnUiThread(new OptionsDialogRunnable(this,activity, isConnected));

            } catch (Exception ex) {
                Timber.d("Event Marker: handleConfirmationCode : Exception " + ex.getMessage());
            }
        }
    }
}
