/*
 * Gives each host-app test a fresh start: a cleared backend replacement and a booted device before
 * the test, and a process-like reset after it. A subclass calls launch to bring MainActivity up
 * and wait for the SDK's session, drives it through controller, and reads what the backend got
 * through received and ofType. After each test, endProcess puts the listed SDK classes' static
 * fields, the Timber trees and the process-wide lifecycle owner back to a fresh state, so the next
 * test in the same JVM starts as a new process would. launch must run before sendToBackground or
 * any use of controller or activity.
 */
package norroren.com;

import static org.junit.Assert.assertTrue;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ProcessLifecycleOwner;

import norroren.com.example.HostAppRunner;
import norroren.com.example.HostDevice;
import norroren.com.example.MainActivity;
import norroren.com.stubs.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

/**
 * Runs a test in the example host app, with the backend replacement, as a new app process: the
 * SDK's static state of an earlier test in this JVM is cleared afterwards, as a process exit would.
 */
@RunWith(HostAppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class HostAppTest {
    /**
     * Cleared before every test, so checks such as events().isEmpty() see only what this test
     * caused.
     */
    protected Backend backend;
    /**
     * Null until launch runs; tests drive pause, stop, restart and resume through it.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void bootDevice() throws Exception {
        backend = Backend.shared();
        // Clearing here drops events and configuration requests an earlier test left in the
        // backend.
        backend.clear();
        HostDevice.boot();
    }

    /**
     * The app's screen comes to the foreground and the SDK's session starts.
     */
    protected void launch() {
        // setup() takes the activity through create, start and resume and makes it visible; window
        // focus is given separately afterwards.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.windowFocusChanged(true);
        activity = controller.get();
        // Waits up to 20 s for the SDK to report session metadata; the test fails here if no
        // session starts.
        assertTrue("session started", HostDevice.idleUntil(() -> Norroren.metadataForCurrentSession() != null, 20000));
    }

    protected void sendToBackground() {
        // Pause comes before stop, as on a device; the launcher is then put on top, and one second
        // of idling lets the SDK react.
        controller.pause().stop();
        HostDevice.showLauncherOnTop();
        HostDevice.idle(1000);
    }

    /**
     * The events of the given type the backend received, waiting up to ten seconds for one.
     */
    protected List<Map<String, Object>> received(Constant.EVENT.TYPE type) {
        // The wait ends as soon as one matching event arrives; after 10 s the list may still be
        // empty, and a caller that takes get(0) then fails with an IndexOutOfBoundsException.
        HostDevice.idleUntil(() -> !ofType(type).isEmpty(), 10000);
        return ofType(type);
    }

    /**
     * An uploaded event's details ("d").
     */
    protected static Map<?, ?> details(Map<String, Object> event) {
        // Null when the event has no "d" entry; a value that is not a map throws
        // ClassCastException.
        return (Map<?, ?>) event.get("d");
    }

    protected List<Map<String, Object>> ofType(Constant.EVENT.TYPE type) {
        List<Map<String, Object>> events = new ArrayList<>();
        for (Map<String, Object> event : backend.events()) {
            // Every event must carry a "d" map or this throws; events whose "et" is missing or not
            // a number are skipped, and numbers compare by intValue, so 3 and 3.0 both match a
            // type whose value is 3.
            Object et = ((Map<?, ?>) event.get("d")).get("et");
            if (et instanceof Number && ((Number) et).intValue() == type.getValue()) {
                events.add(event);
            }
        }
        return events;
    }

    @After
    public void endProcess() throws Exception {
        // Done first, while Norroren.application and processLifecycleObserver still hold this
        // test's values, since the static reset below can overwrite them.
        Norroren.application.unregisterActivityLifecycleCallbacks(Norroren.processLifecycleObserver);
        for (Class<?> sdkClass : new Class<?>[]{Norroren.class, Class.forName("norroren.com.callback.LifecycleCallback"),
                Class.forName("norroren.com.module.configure.SDKConfigurer"), Class.forName("norroren.com.helper.ConfigureHelper"),
                Class.forName("norroren.com.helper.SessionHelper"), Class.forName("norroren.com.helper.GeneralHelper"),
                Class.forName("norroren.com.helper.EventTrackerHelper"), Class.forName("norroren.com.module.session.SDKSession"),
                Class.forName("norroren.com.helper.ScreenRecordingHelper"), Class.forName("norroren.com.helper.StorageLimitHelper"),
                Class.forName("norroren.com.helper.ScrollOffsetHelper"), Class.forName("norroren.com.helper.UserIdFilterHelper"),
                Class.forName("norroren.com.helper.NorrorenDebugToolHelper"), Class.forName("norroren.com.helper.EventMarkerHelper"),
                Class.forName("norroren.com.voc.OnDeviceFeedbackPreviewManager"), Class.forName("norroren.com.helper.TouchHelper"),
                Class.forName("norroren.com.task.InternalStorageTask"), Class.forName("norroren.com.helper.ScreenShotHelper"),
                Class.forName("norroren.com.service.VideoCreator"), Class.forName("norroren.com.service.ScreenRecorder")}) {
            // Class.forName throws ClassNotFoundException if any listed class is absent, which
            // fails the teardown.
            resetStatics(sdkClass);
        }
        // Removes trees a test planted, such as a file-logging tree, so they do not log during the
        // next test.
        Timber.uprootAll();
        // ProcessLifecycleOwner is one object for the whole JVM; its counters, sent flags and
        // registry are set as before any activity started, so the next launch dispatches start and
        // resume again.
        LifecycleOwner owner = ProcessLifecycleOwner.get();
        set(owner, "mStartedCounter", 0);
        set(owner, "mResumedCounter", 0);
        set(owner, "mPauseSent", true);
        set(owner, "mStopSent", true);
        set(owner, "mRegistry", new LifecycleRegistry(owner));
        // Clearing the dispatcher's initialized flag lets it initialize again for the next test's
        // application.
        Field initialized = Class.forName("android.arch.lifecycle.LifecycleDispatcher").getDeclaredField("sInitialized");
        initialized.setAccessible(true);
        ((AtomicBoolean) initialized.get(null)).set(false);
    }

    /**
     * Static fields back to the values a new process starts with: false, 0, null, empty lists,
     * and the enum constants the SDK starts from.
     */
    private static void resetStatics(Class<?> sdkClass) throws Exception {
        // getDeclaredFields covers only this class's own fields, not inherited ones.
        for (Field field : sdkClass.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            // Instance fields and synthetic fields are left alone.
            if (!Modifier.isStatic(modifiers) || field.isSynthetic()) {
                continue;
            }
            field.setAccessible(true);
            Class<?> type = field.getType();
            // Final fields cannot be reassigned here, so a final collection is emptied in place
            // and any other final field keeps its value.
            if (Modifier.isFinal(modifiers)) {
                if (Collection.class.isAssignableFrom(type)) {
                    ((Collection<?>) field.get(null)).clear();
                }
            } else if (type == boolean.class) {
                field.set(null, false);
            } else if (type == long.class) {
                // Longs become -1, except a field named eventTime, which becomes 0; int, double
                // and other primitive fields keep their values.
                field.set(null, field.getName().equals("eventTime") ? 0L : -1L);
            } else if (type.isEnum()) {
                // getEnumConstants returns constants in declaration order, so the field gets the
                // first declared one.
                field.set(null, type.getEnumConstants()[0]);
            } else if (Collection.class.isAssignableFrom(type)) {
                ((Collection<?>) field.get(null)).clear();
            } else if (!type.isPrimitive()) {
                // Every remaining reference type, such as strings, maps and singleton instances,
                // becomes null.
                field.set(null, null);
            }
        }
        if (sdkClass == Norroren.class) {
            // The reset above made every boolean false, so this one is set back to true
            // afterwards.
            Norroren.eventMarkerGestureEnabled = true;
        }
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // Looks only at the target's own class, so the field must be declared there and not in a
        // superclass, or NoSuchFieldException is thrown.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
