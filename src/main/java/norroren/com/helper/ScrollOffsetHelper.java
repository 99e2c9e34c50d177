/*
 * Tracks one scrollable view and, once per second on the main thread, measures its scroll offset,
 * scales it to a 360 by 640 reference screen and hands it to a background task. The singleton
 * starts the repeating schedule in its constructor. Each run reposts itself unless forceStop is
 * set, and setForceStop cancels the pending run and can restart it. An offset is only sent after a
 * screenshot has been recorded, which is when ScreenShotHelper.lastScreenshotRecorded is not -1
 * and is not in the future.
 */
package norroren.com.helper;

import android.content.Context;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

import norroren.com.async_task.ScrollTracker;

import timber.log.Timber;

public final class ScrollOffsetHelper {

    private static ScrollOffsetHelper instance;
    private Context context;
    private Object scrollTarget;
    private boolean forceStop = false;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Wraps scheduleScrollOffset so the same Runnable instance can be posted and later removed by
     * removeCallbacks.
     */
    private final Runnable scrollOffsetRunnable = new Runnable() {
        @Override
        public void run() {
            scheduleScrollOffset();
        }
    };
    private ScrollOffsetHelper(Context context) {
        this.context = context;
        initialize();
    }

    /**
     * The context of the first call is kept; contexts passed later are ignored.
     */
    public static ScrollOffsetHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ScrollOffsetHelper(context);
        }
        return instance;
    }

    private void initialize() {
       scheduleScrollOffset();
    }

    private void scheduleScrollOffset() {
        sendScrollOffset();
        // sent again every second until the app goes to the background
        if (!forceStop) {
            handler.postDelayed(scrollOffsetRunnable, 1000);
        }
    }

    private boolean isScrollableView(Object view) {
        if (view instanceof ListView || view instanceof RecyclerView || view instanceof ScrollView) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removing the pending callback first keeps a restart from leaving two loops running; passing
     * false restarts at once with one send.
     */
    public void setForceStop(boolean forceStop) {
        this.forceStop = forceStop;
        handler.removeCallbacks(scrollOffsetRunnable);
        if (!forceStop) {
            scheduleScrollOffset();
        }
    }

    /**
     * A null view clears the target; views that can't scroll leave the current target unchanged.
     */
    public void handleScrollView(Object view) {
        if (view == null) {
            scrollTarget = null;
            return;
        }
        if (isScrollableView(view)) {
            if (scrollTarget != view) {
                scrollTarget = view;
            }
        }
    }

    public PointF getScrollPosition() {
        float scrollX = 0;
        float scrollY = 0;
        PointF scrollPosition = new PointF();
        scrollPosition.set(scrollX, scrollY);

        if (scrollTarget != null) {
            if (scrollTarget instanceof RecyclerView) {
                RecyclerView recyclerView = (RecyclerView) scrollTarget;
                scrollX = recyclerView.computeHorizontalScrollOffset();
                scrollY = recyclerView.computeVerticalScrollOffset();
                scrollPosition.set(scrollX, scrollY);
            } else if (scrollTarget instanceof ListView) {
                ListView listView = (ListView) scrollTarget;
                View firstVisibleView = listView.getChildAt(0);
                // an empty list has no child and stays at offset zero
                if (firstVisibleView != null) {
                    // Treats every row as tall as the first visible one: position 3, height 100,
                    // top -20 gives 3*100 + 20 = 320.
                    scrollY = listView.getFirstVisiblePosition() * firstVisibleView.getHeight() - firstVisibleView.getTop();
                    // A ListView gives no horizontal offset here, so x stays 0.
                    scrollX = scrollPosition.x;
                    scrollPosition.set(scrollX, scrollY);
                }
            } else if (scrollTarget instanceof ScrollView) {
                ScrollView scrollView = (ScrollView) scrollTarget;
                scrollX = scrollView.getScrollX();
                scrollY = scrollView.getScrollY();
                scrollPosition.set(scrollX, scrollY);
            }
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        int baseWidth = 360;
        int baseHeight = 640;
        int currentWidth = displayMetrics.widthPixels;
        int currentHeight = displayMetrics.heightPixels;
        // Dividing by these factors maps to the reference screen: a 1080 by 1920 display gives 3
        // and 3, so a 320 px offset becomes about 106.7.
        float scaledBaseWidth = currentWidth / (float) baseWidth;
        float scaledBaseHeight = currentHeight / (float) baseHeight;
        scrollX = scrollPosition.x / scaledBaseWidth;
        scrollY = scrollPosition.y / scaledBaseHeight;
        scrollPosition.set(scrollX, scrollY);
        return scrollPosition;
    }

    public void sendScrollOffset() {
        long lastScreenshotRecorded = ScreenShotHelper.lastScreenshotRecorded;
        long currentTime = System.currentTimeMillis();
        // Skips sending until a screenshot exists (-1 means none) and while the clock is behind
        // that timestamp.
        if (lastScreenshotRecorded != -1 && currentTime >= lastScreenshotRecorded) {
            PointF scrollPosition = getScrollPosition();
            Timber.d("Scroll Debug scroll offset: " + scrollPosition);
            // Runs ScrollTracker on the shared thread pool so its work stays off the main thread,
            // stamped with a fresh time.
            new ScrollTracker(context, System.currentTimeMillis()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, scrollPosition.x, scrollPosition.y);
        } else {
            Timber.d("Scroll Debug skip last screenshot: " + lastScreenshotRecorded);
            Timber.d("Scroll Debug skip current time: " + currentTime);
        }
    }
}
