package norroren.com.helper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroupOverlay;

import norroren.com.analyticsdk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Draws the current activity into a frame with sensitive information painted over. A view is
 * masked when it carries the masking tag, or when an ancestor is masked and the app has not
 * unmarked it (a whole screen is masked by tagging its content view).
 */
public final class ScreenShotHelper {
    private static final String MASK_TAG = "norrorenMarkAsSensitiveInformation";
    private static final int MASK_COLOR = Color.DKGRAY;

    public static Activity currentActivity;
    /**
     * The views masked in the last frame.
     */
    public static List<View> maskedViews = new ArrayList<>();
    /**
     * Time of the last frame drawn, -1 before the first.
     */
    public static long lastScreenshotRecorded = -1;

    private static final Set<View> unMaskedViews = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<View, Boolean>()));
    private static final List<Drawable> previewDrawables = new ArrayList<>();

    private ScreenShotHelper() {
    }

    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public static void addToUnMaskedViews(View view) {
        unMaskedViews.add(view);
    }

    /**
     * Draws the activity's window on the UI thread (waiting for it when called from another
     * thread) into a width x height bitmap, then paints over the masked views.
     */
    public static Bitmap takeScreenshotBitmap(final Activity activity, int width, int height) throws InterruptedException {
        currentActivity = activity;
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final CountDownLatch drawn = new CountDownLatch(1);
        Runnable draw = new Runnable() {
            @Override
            public void run() {
                try {
                    View root = activity.getWindow().getDecorView();
                    Canvas canvas = new Canvas(bitmap);
                    root.draw(canvas);
                    List<View> masked = new ArrayList<>();
                    List<View> paintedOver = new ArrayList<>();
                    mask(root, false, canvas, masked, paintedOver);
                    maskedViews = masked;
                    showMaskingPreview(activity, root, paintedOver);
                    lastScreenshotRecorded = System.currentTimeMillis();
                } finally {
                    drawn.countDown();
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            draw.run();
        } else {
            new Handler(Looper.getMainLooper()).post(draw);
            if (!drawn.await(5, TimeUnit.SECONDS)) {
                throw new InterruptedException("UI thread did not draw the frame");
            }
        }
        return bitmap;
    }

    /**
     * Walks the visible views in drawing order: paints over the first masked view of each masked
     * branch and draws again an unmarked view inside a masked branch.
     */
    private static void mask(View view, boolean parentMasked, Canvas canvas, List<View> masked, List<View> paintedOver) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        boolean isMasked = MASK_TAG.equals(view.getTag(R.string.maskingTagNumber))
                || (parentMasked && !unMaskedViews.contains(view));
        if (isMasked) {
            masked.add(view);
        }
        // only the edge of a masked branch is drawn: where it starts, or where an unmarked view
        // inside it is shown again
        if (isMasked != parentMasked) {
            int[] location = new int[2];
            view.getLocationInWindow(location);
            if (isMasked) {
                Paint paint = new Paint();
                paint.setColor(MASK_COLOR);
                canvas.drawRect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight(), paint);
                paintedOver.add(view);
            } else {
                canvas.save();
                canvas.translate(location[0], location[1]);
                view.draw(canvas);
                canvas.restore();
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                mask(group.getChildAt(i), isMasked, canvas, masked, paintedOver);
            }
        }
    }

    /**
     * While the debug tool's masking preview is on, the painted areas are shown on the screen too.
     */
    private static void showMaskingPreview(Activity activity, View root, List<View> paintedOver) {
        ViewGroupOverlay overlay = ((ViewGroup) root).getOverlay();
        for (Drawable drawable : previewDrawables) {
            overlay.remove(drawable);
        }
        previewDrawables.clear();
        if (!NorrorenDebugToolHelper.getInstance(activity.getApplicationContext()).isMaskingPreviewEnabled) {
            return;
        }
        for (View view : paintedOver) {
            int[] location = new int[2];
            view.getLocationInWindow(location);
            Drawable drawable = new ColorDrawable(MASK_COLOR);
            drawable.setBounds(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
            overlay.add(drawable);
            previewDrawables.add(drawable);
        }
    }
}
