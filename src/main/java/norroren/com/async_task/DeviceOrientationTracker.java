/*
 * Sends a device orientation event off the main thread, using the session and time fixed at
 * construction and the integer passed to execute(); it is skipped while Norroren.isInitialized is
 * false.
 */
package norroren.com.async_task;

import android.os.AsyncTask;

import norroren.com.Norroren;
import norroren.com.helper.EventTrackerHelper;
import norroren.com.module.session.SDKSession;

import timber.log.Timber;

public final class DeviceOrientationTracker extends AsyncTask<Integer, Void, String> {

    private long eventTime;
    private SDKSession session;

    public DeviceOrientationTracker(SDKSession currSession, long eventTime) {
        session = currSession;
        this.eventTime = eventTime;
    }

    @Override
    protected String doInBackground (Integer... params){
        if (!Norroren.isInitialized) {
            return null;
        }
        Timber.d(" Tracking Orientation");
        // params[0] is read without a length check, so execute() needs at least one value.
        EventTrackerHelper.getInstance().trackDeviceOrientation(session, params[0], eventTime);
        return null;
    }
}
