package norroren.com.helper;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/**
 * Helper class for processing touch event
 */
public final class TouchHelper {

    /**
     * Singleton instance
     */
    private static TouchHelper instance = null;

    /**
     * Latest X axis on touch event
     */
    private static float touchX = 0;

    /**
     * Latest Y axis on touch event
     */
    private static float touchY = 0;

    /**
     * Current view being selected from touch event
     */
    private View selectedView = null;

    /**
     * Class names of the views on the selection path, from the start view
     * to the current selected view, separated by "\u000b"
     */
    private String viewHierarchy;

    /**
     * Constructor of the class
     */
    private TouchHelper() { }

    /**
     * Return the singleton instance of the class
     * @return {@link TouchHelper}
     */
    public static TouchHelper getInstance() {
        if (instance == null) {
            instance = new TouchHelper();
        }
        return instance;
    }

    /**
     * Get latest X axis on touch event
     * @return {@link Float}
     */
    public static float getX() {
        return touchX;
    }

    /**
     * Get latest Y axis on touch event
     * @return {@link Float}
     */
    public static float getY() {
        return touchY;
    }

    /**
     * Set latest X axis on touch event
     */
    public static void setX(float touchX) {
        TouchHelper.touchX = touchX;
    }

    /**
     * Set latest Y axis on touch event
     */
    public static void setY(float touchY) {
        TouchHelper.touchY = touchY;
    }

    /**
     * Return the current selected view based on latest touch event
     * @return {@link View}
     */
    public View getSelectedView(View rootView) {
        this.selectedView = rootView;
        this.viewHierarchy = selectedView.getClass().getSimpleName();
        if (rootView instanceof ViewGroup) {
            parseViewForSelection((ViewGroup)rootView);
        }
        return selectedView;
    }

    public Rect getViewBoundary(View view) {
        Rect rect = new Rect();
        if (view != null) {
            view.getLocalVisibleRect(rect);
            view.getGlobalVisibleRect(rect);
        }
        return rect;
    }

    public String getViewHierarchy() {
        return this.viewHierarchy;
    }

    /**
     * Iterate through all the view under the specified view group and identify
     * the view under the touch event.
     * @param viewGroup {@link ViewGroup}
     */
    public void parseViewForSelection(ViewGroup viewGroup) {
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View view = viewGroup.getChildAt(i);
            if (view == null) {
                return;
            }
            Rect currentViewBoundary = getViewBoundary(view);
            Rect parentViewBoundary = getViewBoundary(TouchHelper.this.selectedView);
            if (currentViewBoundary.contains((int)touchX, (int)touchY) &&
                    parentViewBoundary.contains(currentViewBoundary)) {
                this.viewHierarchy += "\u000b" + view.getClass().getSimpleName();
                this.selectedView = view;
            }
            if (view instanceof ViewGroup)
                parseViewForSelection((ViewGroup) view);
        }
    }
}
