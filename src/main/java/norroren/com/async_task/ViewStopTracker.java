/*
 * Hands a view stop event to EventTrackerHelper from an AsyncTask worker thread, with the event
 * time captured at construction rather than when the task runs.
 */
package norroren.com.async_task;

import android.os.AsyncTask;

import norroren.com.Norroren;
import norroren.com.helper.EventTrackerHelper;
import norroren.com.module.session.SDKSession;

import timber.log.Timber;

/**
 * Records a view stop for the SDKSession passed to execute(); skipped until Norroren is initialized.
 */
public final class ViewStopTracker extends AsyncTask<SDKSession, Void, String> {

    private final long eventTime;

    public ViewStopTracker(long eventTime) {
        this.eventTime = eventTime;
    }

    @Override
    protected String doInBackground(SDKSession... params) {
        if (!Norroren.isInitialized) {
            return null;
        }
        Timber.d(" Tracking Session Stop Event " + eventTime);
        // Only params[0] is used: any further sessions are ignored, and passing none throws.
        EventTrackerHelper.getInstance().trackViewStopEvent(params[0], eventTime);
        return null;
    }
}
