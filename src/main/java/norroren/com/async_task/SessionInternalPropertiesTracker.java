/*
 * The event time is fixed when the task is built, so a task created early but run later still
 * reports its creation-time value; only the first session passed to execute() is used.
 */
package norroren.com.async_task;

import android.os.AsyncTask;

import norroren.com.Norroren;
import norroren.com.helper.EventTrackerHelper;
import norroren.com.module.session.SDKSession;

import timber.log.Timber;

/**
 * Sends the internal properties of the SDKSession given to execute(); skipped until Norroren is
 * initialized.
 */
public final class SessionInternalPropertiesTracker extends AsyncTask<SDKSession, Void, String> {

    private final long eventTime;

    public SessionInternalPropertiesTracker(long eventTime) {
        this.eventTime = eventTime;
    }

    @Override
    protected String doInBackground(SDKSession... params) {
        if (!Norroren.isInitialized) {
            return null;
        }
        Timber.d(" Tracking Session Stop Event");
        // execute() with no session throws here, because params[0] is required.
        EventTrackerHelper.getInstance().trackSessionInternalPropertiesEvent(params[0], eventTime);
        return null;
    }
}
