/*
 * Turns raw sensor angles into portrait or landscape changes. While a session is running, it
 * queues a DeviceOrientationTracker with angle 0 or 90 for each change. Each reading is filtered,
 * snapped to a quadrant, then overridden by the display size. The last reported values are static,
 * so all instances compare against the same report.
 */
package norroren.com.callback;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.OrientationEventListener;

import norroren.com.async_task.DeviceOrientationTracker;
import norroren.com.norroren_interface.Session;
import norroren.com.module.session.SDKSession;

import timber.log.Timber;

public final class SDKOrientationListener extends OrientationEventListener {

    /**
     * -1 means nothing has been reported. While lastOrientationState is -1, the angle filter below
     * is skipped.
     */
    private static int lastOrientation = -1;
    private static int lastOrientationState = -1;
    private static int lastAngle = -1;
    private static int lastWidth = -1;
    private static int lastHeight = -1;

    private Context context;

    public SDKOrientationListener(Context context) {
        super(context);
        this.context = context;
    }

    public SDKOrientationListener(Context context, int rate) {
        super(context, rate);
        this.context = context;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        int newOrientation = this.context.getResources().getConfiguration().orientation;
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        int height = Resources.getSystem().getDisplayMetrics().heightPixels;

        // Example: with a last angle of 90 and a reading of 150, diff is 60, so without a
        // configuration change the reading is dropped. A reading of 200 gives 110 and goes on. The
        // difference does not wrap, so 0 against 350 gives 350.
        int diff = Math.abs(lastAngle - orientation);
        boolean orientationChanged = (lastOrientationState != newOrientation);
        if (lastOrientationState != -1  && !orientationChanged && diff <= 89) {
            return;
        }
        // Before the first report, readings taken while the configuration is portrait are skipped.
        boolean firstEventInPortrait = (lastOrientationState == -1 && newOrientation == Configuration.ORIENTATION_PORTRAIT);

        // Goes on only for an exact quadrant angle or a configuration change. Snapping then rounds
        // to a quarter: 100 becomes 90 and 320 becomes 0.
        if (!firstEventInPortrait && (orientation == 0 || orientation == 90 || orientation == 180 || orientation == 270 || orientationChanged)) {
            if (orientation >= 0 && orientation < 45) {
                orientation = 0;
            } else if (orientation >=45 && orientation < 90 || orientation >= 90 && orientation < 135) {
                orientation = 90;
            } else if (orientation >= 135 && orientation < 180 || orientation >= 180 && orientation < 225) {
                orientation = 180;
            } else if (orientation >= 225 && orientation < 270 || orientation >= 270 && orientation < 315) {
                orientation = 270;
            } else if (orientation >= 315) {
                orientation = 0;
            }

            // A snapped 90, 180 or 270 under a non-landscape configuration becomes portrait at 0.
            // A landscape configuration gives 90.
            int orientationState;
            //Check if Orientation is Portrait
            if (orientation >= 90 && orientation <= 270 && newOrientation != Configuration.ORIENTATION_LANDSCAPE) {
                //Orientation Portrait
                orientation = 0;
                orientationState = Configuration.ORIENTATION_PORTRAIT;
            } else if(newOrientation == Configuration.ORIENTATION_LANDSCAPE){
                orientation = 90;
                orientationState = newOrientation;
            } else {
                orientationState = newOrientation;
            }

            // The display size decides last: 2340 by 1080 forces landscape at 90, while a square
            // display keeps the choice above.
            if (width > height) {
                orientation = 90;
                orientationState = Configuration.ORIENTATION_LANDSCAPE;
            } else if (height > width) {
                orientation = 0;
                orientationState = Configuration.ORIENTATION_PORTRAIT;
            }

            final SDKSession session = LifecycleCallback.getInstance(this.context).getSession();
            if (session != null && session.getState() != Session.SessionState.STOPPED) {
                // State, configuration, width and height must all differ from the last report. The
                // last values change only when a tracker is queued.
                if (orientationState != lastOrientationState && (newOrientation != lastOrientation && lastWidth != width && lastHeight != height)) {
                    Timber.d("orientation : "  + orientationState);
                    Timber.d("Orientation Angle : "  + orientation);

                    new DeviceOrientationTracker(session,System.currentTimeMillis()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,orientation);

                    lastAngle = orientation;
                    lastOrientationState = orientationState;
                    lastOrientation = newOrientation;
                    lastWidth = width;
                    lastHeight = height;
                }
            }
        }

    }
}
