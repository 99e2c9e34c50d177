/*
 * Turns a tap into a click event in the background: it asks the shared TouchHelper for the
 * selected view and a hierarchy string, labels the event with the view's text or class name, and
 * sends it with the session that is current at run time. When EventMarkerHelper is in define mode,
 * the same details also go to it, and any failure in that step is only logged.
 */
package norroren.com.async_task;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import norroren.com.Norroren;
import norroren.com.callback.LifecycleCallback;
import norroren.com.helper.EventMarkerHelper;
import norroren.com.helper.EventTrackerHelper;
import norroren.com.helper.ScreenShotHelper;
import norroren.com.helper.TouchHelper;

import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

public final class TouchTracker extends AsyncTask<Float, Void, String> {

    private final Context   context;
    private final View      view;
    private final long      eventTime;

    public TouchTracker(Context context, View view, long eventTime) {
        this.context    = context;
        this.view       = view;
        this.eventTime  = eventTime;
    }

    @Override
    protected String doInBackground(Float... params) {
        if (!Norroren.isInitialized) {
            return null;
        }
        Timber.d(" Tracking Touch though Touch Tracker ");
        TouchHelper touchHelper = TouchHelper.getInstance();
        // When the lookup returns null, the tapped view's root stands in, so later code never
        // dereferences null.
        View selectedView       = touchHelper.getSelectedView(view);
        if (selectedView == null) selectedView = view.getRootView();
        String viewHierarchy    = touchHelper.getViewHierarchy();
        Activity currentActivity = ScreenShotHelper.currentActivity;
        String controllerName   = null;
        if (currentActivity != null) {
            controllerName      = currentActivity.getClass().getSimpleName();
            // The wrapper placeholders in the hierarchy are replaced by the current activity's
            // simple class name, but only when ScreenShotHelper.currentActivity is set.
            viewHierarchy       = viewHierarchy.replace("ActivityWrapper", controllerName);
            viewHierarchy       = viewHierarchy.replace("DialogWrapper", controllerName);
        }
        String className = selectedView.getClass().getSimpleName();
        String eventContent = new String();
        if (selectedView instanceof TextView) {
            // A trailing space is appended to the text, so a TextView reading Accept gives "Accept
            // " with the space, which is what the define-mode check below compares against.
            eventContent = ((TextView) selectedView).getText().toString() + " ";
        } else if (selectedView instanceof AppCompatTextView) {
            eventContent = ((AppCompatTextView) selectedView).getText().toString() + " ";
        }
        List<View> sensitiveViews = ScreenShotHelper.maskedViews;
        // Masking applies when either the selected view or the original tapped view is in
        // ScreenShotHelper.maskedViews.
        if (sensitiveViews.contains(selectedView) || sensitiveViews.contains(view)) {
            eventContent = "Sensitive Information";
        }
        // Text of at most one visible character falls back to the class name: empty text and X
        // both become, for instance, TextView, while OK stays as OK with its space.
        if (eventContent.trim().length() <= 1) {
            eventContent = className;
        }
        EventTrackerHelper
            .getInstance()
            .trackClickEvent(
                LifecycleCallback.getInstance(context).getSession(),
                params[0],
                params[1],
                eventContent,
                viewHierarchy,
                eventTime);

        try {
            EventMarkerHelper eventMarkerHelper = EventMarkerHelper.getInstance(context);
            if (eventMarkerHelper != null && eventMarkerHelper.getIsInDefineMode() && !eventContent.equals("Accept ")) {
                HashMap<String, Object> touchEventMap = new HashMap<String, Object>();
                touchEventMap.put("viewHierarchy", viewHierarchy);
                touchEventMap.put("eventContent", eventContent);
                touchEventMap.put("selectedView", selectedView);
                if (controllerName != null) {
                    touchEventMap.put("sourceViewController", controllerName);
                }
                eventMarkerHelper.handleTouchEvent(touchEventMap);
            }
        } catch (Exception e) {
            Timber.d(e.getMessage());
        }
        return null;
    }
}
