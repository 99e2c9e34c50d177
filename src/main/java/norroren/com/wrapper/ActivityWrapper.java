/*
 * A FrameLayout wrapped around an activity's content that watches touches and layout on that
 * screen without normally taking them from its children. On each intercepted touch it records taps
 * scaled to a 360x640 reference screen plus the current scroll offset. It also reports pinch
 * direction at most once per 1200 ms and feeds a gesture detector. A two-finger hold of at least 6
 * seconds is the one case where it consumes the gesture. Size changes and RecyclerView child
 * attachments lead to trackResize, which measures the first-found scrollable view's content.
 * Scroll listeners on RecyclerViews keep ScrollOffsetHelper current. The context must be an
 * Activity, because several methods cast it to one. The static tap and pinch timestamps are shared
 * by every instance.
 */
package norroren.com.wrapper;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.AttrRes;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

import norroren.com.Norroren;
import norroren.com.async_task.FrameSizeTracker;
import norroren.com.async_task.ResizeTracker;
import norroren.com.async_task.TouchTracker;
import norroren.com.norroren_interface.Session;
import norroren.com.callback.LifecycleCallback;
import norroren.com.callback.SDKGestureListener;
import norroren.com.callback.SDKOrientationListener;
import norroren.com.helper.EventTrackerHelper;
import norroren.com.helper.ScrollOffsetHelper;
import norroren.com.helper.TouchHelper;
import norroren.com.module.configure.SDKConfigurer;
import norroren.com.module.session.SDKSession;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Wraps every activity screen
 * Tracks Events
 * 1. Touch Events - Click
 * 2. Pinch Events
 * 3. Resize and scroll of scrollable views
 */

public class ActivityWrapper extends FrameLayout {

    /**
     * Enabled in initialize when the device can detect orientation, enabled again on attach, and
     * disabled on detach.
     */
    private SDKOrientationListener orientationListener;
    private GestureDetectorCompat gestureDetector;

    /**
     * Every scrollable view findScrollableView has met, each added once. Entries are not removed
     * in this class.
     */
    private List scrollableViews = new ArrayList();
    /**
     * RecyclerViews that already have listeners. addScrollListeners runs on every intercepted
     * touch, and this list stops listeners from stacking.
     */
    private List listenedRecyclerViews = new ArrayList();

    public Context context;
    public ActivityWrapper(Context context) {
        super(context);
        this.context = context;
        initialize();
    }

    public ActivityWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initialize();
    }

    public ActivityWrapper(Context context, AttributeSet attrs, @AttrRes int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initialize();
    }

    /**
     * Runs from every constructor. addScrollListeners casts the context to Activity, so building
     * the wrapper with any other context throws here.
     */
    private void initialize() {
        addScrollListeners();
        gestureDetector = new GestureDetectorCompat(context, new SDKGestureListener(context));
        orientationListener = new SDKOrientationListener(context, SensorManager.SENSOR_DELAY_NORMAL);
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }


    /**
     * Passes the display's pixel size as both new and old size. trackResize uses the height only
     * as a floor for the content height.
     */
    private void trackDisplayResize() {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        trackResize(width, height, width, height);
    }

    /**
     * Time of the latest down event, compared against the moment a pointer lifts for the 6-second
     * hold check.
     */
    private long lastDownTime;
    /**
     * Sends the size in units of a 360x640 reference screen, each axis scaled by its own ratio as
     * taps and scroll offsets are. For 1080x1920 both ratios are 3, giving 360x640, and a content
     * height of 2400 px gives 800. For 1080x2340 the height ratio is 3.66, also giving 360x640. A
     * display smaller than 360x640, such as 320x480, gives ratios below 1.
     */
    private void trackResize(final int w, final int h, final int oldw, final int oldh) {
        try {
            // A disabled or paused state drops the event and schedules no retry.
            if (Norroren.isDisabledForCurrentUser) {
                return;
            }
            if (Norroren.isPausedForCurrentAndFutureSessions()) {
                return;
            }
            Session session = LifecycleCallback.getInstance(context).getSession();
            if (session == null || session.getSessionProperty() == null) {
                // Retry until the session is ready
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        trackResize(w, h, oldw, oldh);
                    }
                }, 800);
                return;
            }

            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
            float widthRatio = displayMetrics.widthPixels / (float) 360;
            float heightRatio = displayMetrics.heightPixels / (float) 640;

            // Also records any scrollable view found into scrollableViews. When several exist, the
            // last one found in the depth-first walk is measured.
            Object scrollView = findScrollableView((ViewGroup) ((Activity) this.context).findViewById(android.R.id.content).getRootView());
            int internalHeight = h;
            if (scrollView instanceof ScrollView) {
                internalHeight = getScrollViewHeight(scrollView);
            } else if (scrollView instanceof RecyclerView) {
                internalHeight = getRecyclerViewHeight(scrollView);
            } else if (scrollView instanceof ListView) {
                internalHeight = getListViewHeight(scrollView);
            }
            internalHeight = Math.max(internalHeight, h);
            // Dividing pixels by pixels/360 brings width and height back to about 360 and 640, so
            // the frame sent is the reference size and only the content height varies.
            int fixedWidth = Math.round(displayMetrics.widthPixels / widthRatio);
            int fixedHeight = Math.round(displayMetrics.heightPixels / heightRatio);
            // Arguments are frame width, frame height, content width (equal to the frame width)
            // and content height in reference units.
            new ResizeTracker(context, System.currentTimeMillis()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (float)fixedWidth, (float)fixedHeight, (float)fixedWidth, internalHeight / heightRatio);
        } catch (Exception e) {
            return;
        }

    }

    /**
     * Same measurement as trackResize, but it sends a FrameSizeTracker event and only requires the
     * session itself to exist. It has no try/catch, so failures reach the caller.
     */
    private void trackFrameSize(final int w, final int h, final int oldw, final int oldh) {
        if (Norroren.isDisabledForCurrentUser) {
            return;
        }
        if (Norroren.isPausedForCurrentAndFutureSessions()) {
            return;
        }
        SDKSession session = LifecycleCallback.getInstance(context).getSession();
        if (session == null) {
            // Retry until the session is ready
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    trackFrameSize(w, h, oldw, oldh);
                }
            }, 800);
            return;
        }

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        float widthRatio = displayMetrics.widthPixels / (float) 360;
        float heightRatio = displayMetrics.heightPixels / (float) 640;

        int internalHeight = h;
        Object scrollView = findScrollableView((ViewGroup) ((Activity) this.context).findViewById(android.R.id.content).getRootView());
        if (scrollView instanceof ScrollView) {
            internalHeight = getScrollViewHeight(scrollView);
        } else if (scrollView instanceof RecyclerView) {
            internalHeight = getRecyclerViewHeight(scrollView);
        } else if (scrollView instanceof ListView) {
            internalHeight = getListViewHeight(scrollView);
        }
        // h is already in reference units, so the content height is scaled before the two meet.
        internalHeight = Math.max(Math.round(internalHeight / heightRatio), h);
        int fixedWidth = Math.round(displayMetrics.widthPixels / widthRatio);
        int fixedHeight = Math.round(displayMetrics.heightPixels / heightRatio);


        new FrameSizeTracker(context, System.currentTimeMillis()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (float)fixedWidth, (float)fixedHeight, (float)fixedWidth, (float)internalHeight);
    }

    /**
     * Returns the ScrollView's own measured height, meaning its on-screen size, and 0 for any
     * other type.
     */
    private int getScrollViewHeight(Object view) {
        if (view instanceof ScrollView) {
            ScrollView scrollView = (ScrollView)view;
            return scrollView.getMeasuredHeight();
        }
        return 0;
    }

    /**
     * As above, this is the RecyclerView's own measured height, not the total height of its items.
     */
    private int getRecyclerViewHeight(Object view) {
        if (view instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView)view;
            return recyclerView.getMeasuredHeight();
        }
        return 0;
    }

    /**
     * Builds every adapter item with no recycled view and measures it unconstrained, summing the
     * heights. Dividers and padding are not counted. Twenty items of 120 px give 2400. The cost
     * grows with the item count.
     */
    private int getListViewHeight(Object v) {
        int height = 0;
        if (v instanceof ListView) {
            ListView listView = (ListView)v;
            ListAdapter adapter = listView.getAdapter();

            for (int i = 0; i < adapter.getCount(); i++) {
                View item = adapter.getView(i, null, listView);
                item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                height += item.getMeasuredHeight();
            }
        }

        return height;
    }


    /**
     * Shared by all wrappers. -1 means no pinch has been sent yet.
     */
    public static long lastPinchEventTime = -1;

    /**
     * An ACTION_UP whose event time equals this value is not recorded again, even when another
     * wrapper intercepts the same event.
     */
    public static long lastTapEventTime = 0;

    public float secondStartX;
    public float secondStartY;
    /**
     * -1 means no previous two-finger distance exists to compare against.
     */
    public double lastDistance = -1f;
    /**
     * Depth-first, pre-order walk in which each level of nesting adds one indent step.
     */
    private static void appendViewHierarchy(View view, StringBuilder builder, int tabCount) {
        builder.append(describeView(view, tabCount));

        if (view instanceof ViewGroup) {

            ViewGroup group = (ViewGroup)view;
            tabCount++;

            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                appendViewHierarchy(child, builder, tabCount);
            }
        }
    }

    private static String describeView(View view, int tabCount) {
        // A char array of tabCount NUL characters, each replaced by two spaces. For example,
        // tabCount 2 gives four spaces.
        String tabString = new String(new char[tabCount]).replace("\0", "  ");

        try {
            // Views with no id (ids of 0 or below) print "no_id". Positive ids not defined as
            // resources, such as generated ones, throw and fall into "name_not_found".
            String label = view.getResources() != null ? (view.getId() > 0 ? view.getResources().getResourceName(view.getId()) : "no_id") : "no_resources";
            return (tabString + "[" + view.getClass().getSimpleName() + "] " + label + "\n");
        } catch (Resources.NotFoundException e) {
            return (tabString + "[" + view.getClass().getSimpleName() + "] " + "name_not_found" + "\n");
        }
    }

    /**
     * Returns one line per view in the form "[SimpleName] label", indented by depth.
     */
    public static String getViewHierarchy(View view) {
        StringBuilder builder = new StringBuilder();
        appendViewHierarchy(view, builder, 0);
        return builder.toString();
    }

    /**
     * A branch stops descending at its first scrollable view, so scrollables nested inside it are
     * not found. Among siblings, the last non-null result wins.
     */
    private Object findScrollableView(View v) {
        Object retVal = null;
        if (v instanceof ViewGroup || isScrollable(v)) {
            ViewGroup vg = (ViewGroup)v;
            if (isScrollable(v)) {
                if (!scrollableViews.contains(vg)) {
                    scrollableViews.add(vg);
                }
                retVal = vg;
                return retVal;
            }
            for (int i = 0; i < vg.getChildCount(); i++) {
                Object scrollableView = findScrollableView(vg.getChildAt(i));
                if (scrollableView != null) {
                    retVal = scrollableView;
                }
            }
        }
        return retVal;
    }

    private boolean isScrollable(View v) {
        if (v instanceof ListView || v instanceof RecyclerView || v instanceof ScrollView) {
            return true;
        }
        return false;
    }

    /**
     * Both axes must move 5 px or less. Down at (100, 100) and up at (104, 105) is a tap; up at
     * (106, 100) is not.
     */
    private boolean isTap(float x1, float x2, float y1, float y2) {
        float maxX = 5;
        float maxY = 5;
        float deltaX = Math.abs(x1 - x2);
        float deltaY = Math.abs(y1 - y2);
        if (deltaX > maxX || deltaY > maxY) {
            return false;
        }
        return true;
    }

    public float startX;
    public float startY;
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!SDKConfigurer.getInstance(context).isConfigured()) {
            return super.onInterceptTouchEvent(ev);
        }
        if (Norroren.isDisabledForCurrentUser) {
            return super.onInterceptTouchEvent(ev);
        }
        if (Norroren.isPausedForCurrentAndFutureSessions()) {
            return super.onInterceptTouchEvent(ev);
        }
        // Rescans on each event to pick up scrollable views added after construction.
        addScrollListeners();
        long timestamp = System.currentTimeMillis();
        Timber.d("onInterceptTouchEvent " + timestamp);
        Timber.d("onInterceptTouchEvent " + ev.toString());
        TouchHelper.getInstance();
        // Raw screen coordinates of every intercepted event are stored, not only those of taps.
        TouchHelper.setX(ev.getRawX());
        TouchHelper.setY(ev.getRawY());

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // The start point is in view-local coordinates, matching the coordinates isTap
            // compares on ACTION_UP.
            startX = ev.getX();
            startY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (isTap(startX, ev.getX(), startY, ev.getY())) {
                if (ev.getEventTime() != lastTapEventTime) {
                    lastTapEventTime = ev.getEventTime();
                    Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    display.getMetrics(displayMetrics);
                    // Scale the tap to a 360x640 reference screen
                    float widthRatio = displayMetrics.widthPixels / (float) 360;
                    float heightRatio = displayMetrics.heightPixels / (float) 640;

                    // Example: on 1080x1920, a raw tap at (540, 960) becomes (180, 320), before
                    // the scroll offset is added.
                    float x = ev.getRawX() / widthRatio;
                    float y = ev.getRawY() / heightRatio;

                    ScrollOffsetHelper helper = ScrollOffsetHelper.getInstance(context);
                    if (helper != null) {
                        PointF point = helper.getScrollPosition();
                        // Adding the scroll offset places the point relative to the scrolled
                        // content rather than the screen.
                        x += point.x;
                        y += point.y;
                    }
                    Timber.d("Tap Debug x: " + x);
                    Timber.d("Tap Debug y: " + y);

                    new TouchTracker(context, this, timestamp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR ,x, y);
                }
            }
        }

        if (ev.getAction() == MotionEvent.ACTION_POINTER_DOWN || ev.getAction() == MotionEvent.ACTION_DOWN) {
            lastDownTime = System.currentTimeMillis();
        }
        // On each event with two or more pointers, the distance between pointers 0 and 1 is
        // compared with the previous one. Direction 1 means it grew: from 300 to 320 gives 1, from
        // 320 to 300 gives 0. The position sent is the second pointer's current view-local point.
        if (ev.getPointerCount()>1){
            secondStartX = ev.getX(1);
            secondStartY = ev.getY(1);
            double secondDistance = Math.sqrt(Math.pow((ev.getX(1) - ev.getX(0)), 2) + Math.pow((ev.getY(1) - ev.getY(0)), 2));
            if (lastDistance != -1f) {
                long now = System.currentTimeMillis();
                if (lastPinchEventTime == -1 || (now - lastPinchEventTime) > 1200) {
                    SDKSession session = LifecycleCallback.getInstance(context).getSession();
                    if (session != null) {
                        int direction = 0;
                        if (lastDistance < secondDistance) {
                            direction = 1;
                        } else {
                            direction = 0;
                        }
                        EventTrackerHelper.getInstance().trackPinchEvent(session, direction, secondStartX, secondStartY);
                        // The throttle time advances only when an event is actually sent, so a
                        // missing session does not delay the next pinch.
                        lastPinchEventTime = now;
                    }
                }
            }
            // Updated on every multi-pointer event, whether or not one was sent, so the next
            // direction reflects only the latest step.
            lastDistance = secondDistance;
            Timber.d("Pinch Distance " + secondDistance);
        }

        // Reset when either finger of two lifts, so the next two-finger gesture does not compare
        // against this one's distance.
        if (ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP && ev.getPointerCount() == 2) {
            lastDistance = -1f;
        }
        // Two-finger hold of at least 6 seconds opens the event marker tool
        if (ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP && ev.getActionIndex() == 0 && ev.getPointerCount() == 2 && Norroren.eventMarkerGestureEnabled) {
            if (System.currentTimeMillis() - lastDownTime >= 6000) {
                Norroren.showNorrorenTool();
                return true;
            }
        }
        // Every event not returned above, including those with tracking off, reaches the gesture
        // detector.
        gestureDetector.onTouchEvent(ev);
        return super.onInterceptTouchEvent(ev);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (Norroren.isDisabledForCurrentUser) {
            return;
        }
        if (Norroren.isPausedForCurrentAndFutureSessions()) {
            return;
        }
        EventTrackerHelper eventTracker = EventTrackerHelper.getInstance();
        if (eventTracker == null) {
            return;
        }
        trackResize(w,h,oldw,oldh);
        if (!eventTracker.needsToSendViewStart) {
            ScrollOffsetHelper helper = ScrollOffsetHelper.getInstance(context);
            helper.handleScrollView(null);
        }
    }

    /**
     * Passes the reference 360x640 as the size, so 640 is the floor for the scaled content height.
     */
    public void sendFrameSizeEvent() {
        trackFrameSize(360,640,360,640);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (orientationListener != null) {
            orientationListener.enable();
        }

        // Scans again once attached, since the view tree may now hold the activity's content.
        this.addScrollListeners();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        orientationListener.disable();
    }


    /**
     * Registers listeners on each RecyclerView found. Each scroll hands the RecyclerView to
     * ScrollOffsetHelper so tap offsets follow it. Each attached child sends a resize. ScrollViews
     * get no listener here.
     */
    public void addScrollListeners() {
        ViewGroup rootView = (ViewGroup) ((Activity) context).findViewById(android.R.id.content).getRootView();
        findScrollableView(rootView);
        for (Object view : scrollableViews) {
            if (view instanceof RecyclerView) {
                RecyclerView recyclerView = (RecyclerView)view;
                if (listenedRecyclerViews.contains(recyclerView)) {
                    continue;
                }
                listenedRecyclerViews.add(recyclerView);
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                    }

                    @Override
                    public void onScrolled(RecyclerView recyclerView, final int dx, final int dy) {
                        super.onScrolled(recyclerView, dx, dy);

                        ScrollOffsetHelper helper = ScrollOffsetHelper.getInstance(context);
                        helper.handleScrollView(recyclerView);
                    }
                });
                recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
                    @Override
                    public void onChildViewAttachedToWindow(View child) {
                        // Fires for every child attached, so scrolling a list can send many resize
                        // events as new rows appear.
                        trackDisplayResize();
                    }

                    @Override
                    public void onChildViewDetachedFromWindow(View child) {

                    }
                });
            } else if (view instanceof ScrollView) {

            }
        }
    }

}
