/*
 * Sends a scroll event in the background with the first two floats given to execute(), the
 * timestamp fixed at construction and the session LifecycleCallback holds when the task runs;
 * nothing is sent while Norroren is uninitialized.
 */
package norroren.com.async_task;

import android.content.Context;
import android.os.AsyncTask;

import norroren.com.Norroren;
import norroren.com.callback.LifecycleCallback;
import norroren.com.helper.EventTrackerHelper;

import timber.log.Timber;

public final class ScrollTracker extends AsyncTask<Float, Void, String> {

    private final Context   context;
    private final long      eventTime;

    public ScrollTracker(Context context, long eventTime) {
        this.context    = context;
        this.eventTime  = eventTime;
    }

    @Override
    protected String doInBackground(Float... params) {
        if (!Norroren.isInitialized) {
            return null;
        }
        // params[0] and params[1] are both read without a check, so execute() needs at least two
        // values.
        Timber.d("Tracking Scroll though Scroll Tracker " + params[1]);
        EventTrackerHelper
            .getInstance()
            .trackScrollEvent(
                LifecycleCallback.getInstance(context).getSession(),
                params[0],
                params[1],
                eventTime);
        return null;
    }
}
