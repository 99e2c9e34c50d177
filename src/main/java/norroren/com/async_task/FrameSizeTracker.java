/*
 * Reports a frame size event in the background from four floats given to execute() and the time
 * fixed at construction; the session is looked up through LifecycleCallback when the task runs,
 * not when it is built.
 */
package norroren.com.async_task;

import android.content.Context;
import android.os.AsyncTask;

import norroren.com.Norroren;
import norroren.com.callback.LifecycleCallback;
import norroren.com.helper.EventTrackerHelper;

import timber.log.Timber;

public class FrameSizeTracker extends AsyncTask<Float, Void, String> {

    private final Context context;
    private final long eventTime;

    public FrameSizeTracker(Context context, long eventTime) {
        this.context = context;
        this.eventTime = eventTime;
    }

    @Override
    protected String doInBackground(Float... params) {
        if (!Norroren.isInitialized) {
            return null;
        }
        Timber.d("Tracking frame size " + params[1]);
        // params[0] to params[3] are passed in order, so execute() needs at least four floats or
        // this throws.
        EventTrackerHelper
                .getInstance()
                .trackFrameSizeEvent(
                        LifecycleCallback.getInstance(context).getSession(),
                        params[0],
                        params[1],
                        params[2],
                        params[3],
                        eventTime);
        return null;
    }
}
