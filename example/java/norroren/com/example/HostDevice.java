package norroren.com.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.arch.lifecycle.ProcessLifecycleOwnerInitializer;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the parts of an Android device and its user that Robolectric leaves out: an ARM phone,
 * the content provider Android creates before the app's activities start, the running-task list
 * (which app is on top), the services the app starts and stops, fingers on the screen, and time
 * passing for the main thread and the background threads together.
 */
public final class HostDevice {
    private static final String LAUNCHER = "com.android.launcher";
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

    private HostDevice() {
    }

    /**
     * What the device does as the app starts.
     */
    public static void boot() {
        services.clear();
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a", "armeabi-v7a"});
        Robolectric.buildContentProvider(ProcessLifecycleOwnerInitializer.class).create(RuntimeEnvironment.getApplication().getPackageName() + ".lifecycle-trojan");
        showOnTop(RuntimeEnvironment.getApplication().getPackageName());
    }

    /**
     * The running-task list with the given app's activity on top.
     */
    public static void showOnTop(String packageName) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, packageName + ".TopActivity");
        ActivityManager activityManager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setTasks(Collections.singletonList(task));
    }

    public static void showLauncherOnTop() {
        showOnTop(LAUNCHER);
    }

    /**
     * Lets the given time pass: the main looper runs what falls due while background threads work.
     */
    public static void idle(long millis) {
        for (long passed = 0; passed < millis; passed += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            runServices();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * As Android does: creates a started service and hands it each start command, and destroys a
     * stopped one.
     */
    @SuppressWarnings("unchecked")
    private static void runServices() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = application.getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        while ((intent = application.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            try {
                if (service == null) {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    services.put(name, service);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Lets time pass until the condition holds, for at most the given time.
     */
    public static boolean idleUntil(BooleanSupplier condition, long maxMillis) {
        for (long passed = 0; passed < maxMillis; passed += 100) {
            if (condition.getAsBoolean()) {
                return true;
            }
            idle(100);
        }
        return condition.getAsBoolean();
    }

    public static void tap(Activity activity, View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        float x = location[0] + view.getWidth() / 2f;
        float y = location[1] + view.getHeight() / 2f;
        long downTime = SystemClock.uptimeMillis();
        touch(activity, MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
        touch(activity, MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }

    /**
     * A finger moved quickly from one point to another.
     */
    public static void swipe(Activity activity, float fromX, float fromY, float toX, float toY) {
        long downTime = SystemClock.uptimeMillis();
        touch(activity, MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int step = 1; step <= 10; step++) {
            float x = fromX + (toX - fromX) * step / 10;
            float y = fromY + (toY - fromY) * step / 10;
            touch(activity, MotionEvent.obtain(downTime, downTime + step * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        touch(activity, MotionEvent.obtain(downTime, downTime + 110, MotionEvent.ACTION_UP, toX, toY, 0));
        idle(100);
    }

    /**
     * Two fingers put on the view, held for the given time, then lifted (the first finger first).
     */
    public static void twoFingerHold(Activity activity, View view, long millis) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        float x = location[0] + view.getWidth() / 2f;
        float y = location[1] + view.getHeight() / 2f;
        long downTime = SystemClock.uptimeMillis();
        touch(activity, MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x - 10, y, 0));
        touch(activity, twoFingers(downTime, downTime + 50, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y));
        idle(millis);
        touch(activity, twoFingers(downTime, downTime + millis, MotionEvent.ACTION_POINTER_UP, x, y));
        touch(activity, MotionEvent.obtain(downTime, downTime + millis + 50, MotionEvent.ACTION_UP, x + 10, y, 0));
        idle(100);
    }

    private static MotionEvent twoFingers(long downTime, long eventTime, int action, float x, float y) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i].x = x + (i == 0 ? -10 : 10);
            coords[i].y = y;
        }
        return MotionEvent.obtain(downTime, eventTime, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static void touch(Activity activity, MotionEvent event) {
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }
}
