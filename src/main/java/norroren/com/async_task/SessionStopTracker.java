package norroren.com.async_task;

import android.os.AsyncTask;

import norroren.com.norroren_interface.Session;
import norroren.com.helper.EventTrackerHelper;

import timber.log.Timber;

/**
 * Has no Norroren.isInitialized check, so the stop event is handed on in every case.
 */
public final class SessionStopTracker extends AsyncTask<Session, Void, String> {

    private final long eventTime;

    public SessionStopTracker(long eventTime) { this.eventTime = eventTime; }

    @Override
    protected String doInBackground(Session... params) {
        Timber.d(" Tracking Session Stop Event");
        EventTrackerHelper.getInstance().trackSessionStopEvent(params[0], eventTime);
        return null;
    }
}
