/*
 * A FrameLayout wrapped around dialog content that records taps inside the dialog without taking
 * touches from its children. Every intercepted event goes to a gesture detector and stores its
 * view-local point in TouchHelper. An ACTION_UP within 5 px of its ACTION_DOWN sends the raw
 * screen point, unscaled, to TouchTracker. An orientation listener is enabled in each constructor
 * and on attach, and disabled on detach.
 */
package norroren.com.wrapper;

import android.content.Context;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import norroren.com.async_task.TouchTracker;
import norroren.com.callback.SDKGestureListener;
import norroren.com.callback.SDKOrientationListener;
import norroren.com.helper.TouchHelper;

/**
 * Wraps every alert dialogs
 * Tracks Click Events
 */

public class DialogWrapper extends FrameLayout {

    private SDKOrientationListener orientationListener;
    public Context context;
    private GestureDetectorCompat gestureDetector;

    public DialogWrapper(@NonNull Context context) {
        super(context);
        this.context = context;
        gestureDetector = new GestureDetectorCompat(context, new SDKGestureListener(context));
        orientationListener = new SDKOrientationListener(this.context, SensorManager.SENSOR_DELAY_NORMAL);
        // Enabled at once, with no check that the device can detect orientation.
        orientationListener.enable();
    }

    public DialogWrapper(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        gestureDetector = new GestureDetectorCompat(context, new SDKGestureListener(context));
        orientationListener = new SDKOrientationListener(this.context, SensorManager.SENSOR_DELAY_NORMAL);
        orientationListener.enable();
    }

    public DialogWrapper(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        gestureDetector = new GestureDetectorCompat(context, new SDKGestureListener(context));
        orientationListener = new SDKOrientationListener(this.context, SensorManager.SENSOR_DELAY_NORMAL);
        orientationListener.enable();
    }
    /**
     * Both axes must move 5 px or less between down and up, as in ActivityWrapper.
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
        long timestamp = System.currentTimeMillis();
        gestureDetector.onTouchEvent(ev);
        TouchHelper.getInstance();
        // Stores view-local coordinates, whereas ActivityWrapper stores raw screen coordinates.
        TouchHelper.setX(ev.getX());
        TouchHelper.setY(ev.getY());
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            startX = ev.getX();
            startY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            if (isTap(startX, ev.getX(), startY, ev.getY())) {
                // Sends raw pixels as they are; a tap at (540, 960) is sent as (540, 960).
                new TouchTracker(context, this, timestamp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR ,ev.getRawX(), ev.getRawY());
            }
        }
        // Returns the superclass result, so the dialog's children still receive every touch.
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        orientationListener.enable();
    }

    /**
     * A dismissed dialog stops listening; shown again, it listens again.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        orientationListener.disable();
    }
}
