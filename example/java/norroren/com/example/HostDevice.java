package norroren.com.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.arch.lifecycle.ProcessLifecycleOwnerInitializer;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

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
        sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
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
        float[] center = center(view);
        float x = center[0];
        float y = center[1];
        long downTime = SystemClock.uptimeMillis();
        // the view's own window: the activity's, or a dialog's over it
        View root = view.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 50, MotionEvent.ACTION_UP, x, y, 0));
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
        float[] center = center(view);
        float x = center[0];
        float y = center[1];
        long downTime = SystemClock.uptimeMillis();
        touch(activity, twoFingers(downTime, 0, MotionEvent.ACTION_DOWN, 1, x, y, 10));
        touch(activity, twoFingers(downTime, 50, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, 10));
        idle(millis);
        touch(activity, twoFingers(downTime, millis, MotionEvent.ACTION_POINTER_UP, 2, x, y, 10));
        touch(activity, twoFingers(downTime, millis + 50, MotionEvent.ACTION_UP, 1, x, y, 10));
        idle(100);
    }

    /**
     * Two fingers on the view moving apart.
     */
    public static void pinch(Activity activity, View view) {
        float[] center = center(view);
        float x = center[0];
        float y = center[1];
        long downTime = SystemClock.uptimeMillis();
        touch(activity, twoFingers(downTime, 0, MotionEvent.ACTION_DOWN, 1, x, y, 0));
        touch(activity, twoFingers(downTime, 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, 20));
        for (int step = 1; step <= 5; step++) {
            touch(activity, twoFingers(downTime, 10 + step * 20, MotionEvent.ACTION_MOVE, 2, x, y, 20 + step * 20));
        }
        touch(activity, twoFingers(downTime, 200, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, 120));
        touch(activity, twoFingers(downTime, 210, MotionEvent.ACTION_UP, 1, x, y, 0));
        idle(100);
    }

    /**
     * The view's middle, in its window's coordinates.
     */
    private static float[] center(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new float[]{location[0] + view.getWidth() / 2f, location[1] + view.getHeight() / 2f};
    }

    private static MotionEvent twoFingers(long downTime, long after, int action, int count, float x, float y, float spread) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x + (i == 0 ? -spread : spread);
            coords[i].y = y;
        }
        return MotionEvent.obtain(downTime, downTime + after, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * The device shaken: strong accelerations for half a second.
     */
    public static void shake() {
        long start = SystemClock.elapsedRealtimeNanos();
        for (int i = 0; i < 12; i++) {
            accelerate(start + i * 50_000_000L, 20, 20, 20);
        }
        idle(100);
    }

    /**
     * The device turned to landscape: the display and configuration change and the accelerometer
     * feels gravity along the device's x axis.
     */
    public static void rotateToLandscape() {
        RuntimeEnvironment.setQualifiers("+land");
        accelerate(SystemClock.elapsedRealtimeNanos(), -9.8f, 0, 0);
        idle(200);
    }

    private static void accelerate(long timestamp, float x, float y, float z) {
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        SensorEvent event = SensorEventBuilder.newBuilder(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[]{x, y, z})
                .setTimestamp(timestamp).build();
        sensors().sendSensorEventToListeners(event);
    }

    private static ShadowSensorManager sensors() {
        return shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
    }

    private static void touch(Activity activity, MotionEvent event) {
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }
}
