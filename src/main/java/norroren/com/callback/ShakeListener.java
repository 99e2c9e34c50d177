package norroren.com.callback;

import android.content.Context;

import norroren.com.helper.EventTrackerHelper;
import norroren.com.module.session.SDKSession;

import com.squareup.seismic.ShakeDetector;

import timber.log.Timber;

public final class ShakeListener implements ShakeDetector.Listener {
    public final Context context;

    public ShakeListener(Context context) {
        this.context = context;
    }


    /**
     * Forwards the shake with the current session; without a session there is nothing to track.
     */
    public void hearShake() {
        Timber.d( " Shake Event Occurred ");
        SDKSession session = LifecycleCallback.getInstance(context).getSession();
        if (session != null) {
            EventTrackerHelper.getInstance().trackShakeEvent(session);
        }

    }
}
