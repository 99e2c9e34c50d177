/*
 * Watches gestures on an activity. On each scroll while a session exists, it finds a list,
 * recycler or scroll view in the window and hands it to ScrollOffsetHelper. It also queues one
 * SwipeTracker per one-finger drag. Taps and long presses only run the default behaviour.
 */
package norroren.com.callback;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

import norroren.com.async_task.SwipeTracker;
import norroren.com.helper.ScrollOffsetHelper;

import java.util.ArrayList;
import java.util.List;

public class SDKGestureListener extends GestureDetector.SimpleOnGestureListener {

    private Context context;
    private List scrollableViews = new ArrayList();
    private static long lastScrollEventTime = 0;

    public SDKGestureListener(Context context) {
        super();
        this.context = context;
    }

    /**
     * Searches depth first. A scrollable view is returned without looking inside it and is added
     * to scrollableViews once. Any other ViewGroup returns what its children yield. A plain view
     * or an empty group yields null.
     */
    @Nullable
    private Object findScrollableContainer(View v) {
        Object container = null;
        if (v instanceof ViewGroup || isScrollableContainer(v)) {
            ViewGroup viewGroup = (ViewGroup) v;
            if (!(isScrollableContainer(v))) {
                // The last scrollable container found among the children wins
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    Object child = findScrollableContainer(viewGroup.getChildAt(i));
                    if (child != null) {
                        container = child;
                    }
                }
            } else {
                if(!scrollableViews.contains(viewGroup)) {
                    scrollableViews.add(viewGroup);
                }
                container = viewGroup;
            }
        }
        return container;
    }

    private boolean isScrollableContainer(View v) {
        if (v instanceof ListView){
            return true;
        }
        else if (v instanceof RecyclerView){
            return true;
        }
        else if (v instanceof ScrollView){
            return true;
        }

        return false;
    }


    /**
     * GestureDetector passes this value back from onTouchEvent for the down event, so true marks
     * every gesture as handled from its start.
     */
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        super.onLongPress(e);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return super.onSingleTapConfirmed(e);
    }




    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        boolean hasMoreThanOneFinger = false;
        // Only pointers count as fingers; batched historical samples of one finger do not.
        if ((e2.getPointerCount() > 1) || (e1.getPointerCount() > 1)) {
            hasMoreThanOneFinger = true;
        }

        if (LifecycleCallback.getInstance(context).getSession() != null) {
            // The cast requires the listener to have been built with an Activity context.
            Activity activity = (Activity) context;
            View view = activity.findViewById(android.R.id.content);
            // The decor view that holds the content frame is the starting point, so the whole
            // window tree is searched on every scroll event.
            ViewGroup viewGroup = (ViewGroup) view.getRootView();
            Object scrollableContainer = findScrollableContainer(viewGroup);

            ScrollOffsetHelper.getInstance(context).handleScrollView(scrollableContainer);

            if (!hasMoreThanOneFinger){
                // e1 is the down event that began the drag, so every onScroll of one drag shares
                // its time. For example, a drag firing ten onScroll calls starts one SwipeTracker.
                // The field is static, so this holds across instances.
                if (lastScrollEventTime != e1.getEventTime()){
                    lastScrollEventTime = e1.getEventTime();
                    new SwipeTracker(context,System.currentTimeMillis()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,e1.getRawX(),e1.getRawY(),e2.getX(),e2.getY(),e1.getRawX(),e1.getRawY());
                }
            }


        }

        return super.onScroll(e1, e2, distanceX, distanceY);
    }
}
