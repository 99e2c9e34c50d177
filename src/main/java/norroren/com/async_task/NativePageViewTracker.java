package norroren.com.async_task;

import android.os.AsyncTask;

import norroren.com.Norroren;
import norroren.com.helper.EventTrackerHelper;
import norroren.com.module.session.SDKSession;

/**
 * Records a native page view for the session passed at creation; returns early until Norroren is
 * initialized.
 */
public class NativePageViewTracker extends AsyncTask<String, Void, String> {

    long eventTime;
    SDKSession session;


    public NativePageViewTracker(SDKSession session,long eventTime) {
        this.session = session;
        this.eventTime = eventTime;

    }

    @Override
    protected String doInBackground (String...params){
        if (!Norroren.isInitialized) {
            return null;
        }
        // Needs two string params.
        EventTrackerHelper.getInstance().trackNativePageViewEvent(session, params[0], params[1], eventTime);
        return null;
    }

}
