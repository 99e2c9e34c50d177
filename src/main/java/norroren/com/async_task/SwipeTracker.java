package norroren.com.async_task;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

import norroren.com.Norroren;
import norroren.com.Constant;
import norroren.com.callback.LifecycleCallback;
import norroren.com.helper.EventTrackerHelper;
import norroren.com.helper.TouchHelper;
import norroren.com.module.session.SDKSession;

import timber.log.Timber;

/**
 * Expects six params: swipe start x and y, end x and y, then the touch point x and y sent with the
 * event.
 */
public final class SwipeTracker extends AsyncTask<Float, Void, String> {

    private final Context   context;
    private final long      eventTime;

    public SwipeTracker(Context context, long eventTime) {
        this.context    = context;
        this.eventTime  = eventTime;
    }

    @Override
    protected String doInBackground(Float... params) {
        if (!Norroren.isInitialized) {
            return null;
        }
        Constant.SWIPE.Direction direction = getDirection(params[0], params[1], params[2], params[3]);
        Timber.d("You swiped" + direction.name() + " values:" + direction.getValue());
        SDKSession session = LifecycleCallback.getInstance(context).getSession();
        // Throws if getActiveActivity() returns null; nothing here catches it.
        View rootView = LifecycleCallback.getInstance(context).getActiveActivity().getWindow().getDecorView().getRootView();
        TouchHelper touchHelper = TouchHelper.getInstance();
        // The static coordinates are set before getSelectedView runs; its return value is unused,
        // and getViewHierarchy reads the same instance afterwards.
        TouchHelper.setX(params[4]);
        TouchHelper.setY(params[5]);
        touchHelper.getSelectedView(rootView);
        EventTrackerHelper
            .getInstance()
            .trackSwipeEvent(
                session,
                params[4],
                params[5],
                direction,
                touchHelper.getViewHierarchy(),
                eventTime);
        return null;
    }

    /**
     * Analyzes swipe interaction and returns direction
     *
     * @param x1 - swipe start x coordinate
     * @param y1 - swipe start y coordinate
     * @param x2 - swipe end x coordinate
     * @param y2 - swipe end y coordinate
     * @return direction enum
     */
    public Constant.SWIPE.Direction getDirection(float x1, float y1, float x2, float y2) {
        double angle = getAngle(x1, y1, x2, y2);
        return Constant.SWIPE.Direction.get(angle);
    }

    /**
     * Finds angle between the points
     *
     * @param x1 - swipe start x coordinate
     * @param y1 - swipe start y coordinate
     * @param x2 - swipe end x coordinate
     * @param y2 - swipe end y coordinate
     * @return angle between
     */
    public double getAngle(float x1, float y1, float x2, float y2) {
        // Screen y grows downward, hence y1 - y2. The added PI and 180 cancel modulo 360, giving
        // [0, 360): (0,0)->(10,0) yields 0, (0,10)->(0,0) yields 90.
        double rad = Math.atan2(y1 - y2, x2 - x1) + Math.PI;
        return (rad * 180 / Math.PI + 180) % 360;
    }
}
