/*
 * Drives one scripted session against the shared local backend and reports what arrived. The
 * device is booted, the activity started and focused, and the run waits for the SDK's session. It
 * then replays taps and swipes that trigger the SDK calls wired in MainActivity, backgrounds the
 * app by putting the launcher on top, and waits for a video upload. Last, it prints the config
 * requests, the event counts by type, each event's payload and the videos.
 */
package norroren.com.example;

import android.widget.EditText;
import android.widget.ListView;

import norroren.com.Constant;
import norroren.com.Norroren;
import norroren.com.stubs.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;
import java.util.TreeMap;

/**
 * Starts the example app on a phone played by Robolectric, with the local backend replacement:
 * the app comes to the foreground, a user taps, types, swipes and scrolls, the app goes to the
 * background, and the run prints what the backend received.
 */
@RunWith(HostAppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        // The same instance HostAppRunner started, since its package is kept out of Robolectric's
        // class loader.
        Backend backend = Backend.shared();
        // Runs before the activity is built, so the task list, accelerometer and lifecycle
        // provider exist when the app starts.
        HostDevice.boot();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.windowFocusChanged(true);
        MainActivity activity = controller.get();
        System.out.println("App in the foreground; waiting for the SDK's session");
        // Polls every 100 ms for up to 20 s; the result is not checked, so a missing session
        // prints as null.
        HostDevice.idleUntil(() -> Norroren.metadataForCurrentSession() != null, 20000);
        System.out.println("Session: " + Norroren.metadataForCurrentSession());
        System.out.println("Replay URL: " + Norroren.urlForCurrentSessionReplay());
        HostDevice.idle(2000);

        EditText email = activity.findViewById(R.id.email);
        HostDevice.tap(activity, email);
        // The text is set directly, so no key events are dispatched for it.
        email.setText("user@example.com");
        HostDevice.tap(activity, activity.findViewById(R.id.sign_in));
        HostDevice.tap(activity, activity.findViewById(R.id.buy));
        HostDevice.tap(activity, activity.findViewById(R.id.card_number));
        ListView products = activity.findViewById(R.id.products);
        int[] list = new int[2];
        products.getLocationInWindow(list);
        // Swipes horizontally across the list's middle, then vertically from 20 px above its
        // bottom to 20 px below its top. For example, with the top at 300 and a height of 800, the
        // swipes run at y 700, then from 1080 to 320.
        HostDevice.swipe(activity, 340, list[1] + products.getHeight() / 2f, 20, list[1] + products.getHeight() / 2f);
        HostDevice.swipe(activity, 180, list[1] + products.getHeight() - 20, 180, list[1] + 20);
        HostDevice.idle(3000);

        System.out.println("App sent to the background");
        controller.pause().stop();
        // Together with the stop, this makes the task list show another app in front.
        HostDevice.showLauncherOnTop();
        // Waits up to 60 s for the first video, then 2 s more for later uploads.
        HostDevice.idleUntil(() -> !backend.videos().isEmpty(), 60000);
        HostDevice.idle(2000);

        System.out.println();
        System.out.println("=== What the backend received ===");
        System.out.println("Configuration requests:");
        for (String request : backend.configRequests()) {
            System.out.println("  " + request);
        }
        // The TreeMap sorts the counts by type name.
        Map<String, Integer> eventTypes = new TreeMap<>();
        for (Map<String, Object> event : backend.events()) {
            eventTypes.merge(typeName(event), 1, Integer::sum);
        }
        System.out.println("Events: " + backend.events().size() + " " + eventTypes);
        for (Map<String, Object> event : backend.events()) {
            System.out.println("  " + typeName(event) + " " + event.get("d"));
        }
        System.out.println("Videos: " + backend.videos().size());
        for (Map<String, String> video : backend.videos()) {
            System.out.println("  " + video);
        }
    }

    /**
     * Expects each event to carry a "d" map with a numeric "et". It returns the matching enum
     * name, for example 7 gives CLICK, or the number as text when no type matches.
     */
    private static String typeName(Map<String, Object> event) {
        int number = ((Number) ((Map<?, ?>) event.get("d")).get("et")).intValue();
        for (Constant.EVENT.TYPE type : Constant.EVENT.TYPE.values()) {
            if (type.getValue() == number) {
                return type.name();
            }
        }
        return String.valueOf(number);
    }
}
