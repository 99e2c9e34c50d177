/*
 * Sends a session start event in the background for the first Session given to execute(), stamped
 * with the start time passed to the constructor; it is skipped while Norroren.isInitialized is
 * false.
 */
package norroren.com.async_task;

import android.os.AsyncTask;

import norroren.com.Norroren;
import norroren.com.norroren_interface.Session;
import norroren.com.helper.EventTrackerHelper;

import timber.log.Timber;

public class SessionStartTracker extends AsyncTask<Session, Void, String> {
    long eventTime;

    public SessionStartTracker(long startTime) {
        this.eventTime = startTime;
    }

    @Override
    protected String doInBackground (Session...params){
        if (!Norroren.isInitialized) {
            return null;
        }
        Timber.d("Tracking Session Start Event");
        EventTrackerHelper.getInstance().trackSessionStartEvent(params[0], eventTime);
        return null;
    }
}
