/*
 * Sends a view start event off the main thread for the first SDKSession passed to execute(), using
 * the start time given at construction, and logs that time; it returns without sending while
 * Norroren is uninitialized.
 */
package norroren.com.async_task;

import android.os.AsyncTask;

import norroren.com.Norroren;
import norroren.com.helper.EventTrackerHelper;
import norroren.com.module.session.SDKSession;

import timber.log.Timber;

public class ViewStartTracker extends AsyncTask<SDKSession, Void, String> {
    long eventTime;

    public ViewStartTracker(long startTime) {
        this.eventTime = startTime;
    }

    @Override
    protected String doInBackground (SDKSession...params){
        if (!Norroren.isInitialized) {
            return null;
        }
        Timber.d(" Tracking View Start Event " + eventTime);
        EventTrackerHelper.getInstance().trackViewStartEvent(params[0], eventTime);
        return null;
    }
}
