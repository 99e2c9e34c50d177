/*
 * Builds a resize event map from four floats passed to execute() and sends it in the background,
 * with the construction-time timestamp and the session that is current when the task runs.
 */
package norroren.com.async_task;

import android.content.Context;
import android.os.AsyncTask;

import norroren.com.Norroren;
import norroren.com.callback.LifecycleCallback;
import norroren.com.helper.EventTrackerHelper;
import norroren.com.module.session.SDKSession;

import java.util.HashMap;

public class ResizeTracker extends AsyncTask<Float, Void, String> {

    private final Context context;
    private final long eventTime;

    public ResizeTracker(Context context, long eventTime) {
        this.context = context;
        this.eventTime = eventTime;
    }

    @Override
    protected String doInBackground(Float... params) {
        // Any other count of values is ignored silently, and no event is sent.
        if (params.length == 4) {
            if (!Norroren.isInitialized) {
                return null;
            }
            EventTrackerHelper eventTrackerHelper = EventTrackerHelper.getInstance();
            SDKSession session = LifecycleCallback.getInstance(context).getSession();
            HashMap<String, Object> sizeMap = new HashMap<>();
            float contentWidth = params[0];
            float contentHeight = params[1];
            float width = params[2];
            float height = params[3];
            // For example, execute(360f, 1200f, 360f, 640f) yields cw=360.0, ch=1200.0, w=360.0
            // and h=640.0, with x and y fixed at 0.
            sizeMap.put("cw", contentWidth);
            sizeMap.put("ch", contentHeight);
            sizeMap.put("w", width);
            sizeMap.put("h", height);
            // x and y are boxed as Integer, while the four size entries are Float.
            sizeMap.put("x", 0);
            sizeMap.put("y", 0);
            eventTrackerHelper.trackResizeEvent(session, sizeMap, eventTime);
        }
        return null;
    }
}
