/*
 * Drives the host app through launch, taps, swipes, pinches, shakes, rotation, dialogs and direct
 * calls to the Norroren API, then checks the events that arrive at the test backend or sit in the
 * local SugarRecord tables. Each test starts from launch(), except
 * appCallsFromAWorkerThreadBeforeTheSessionArriveOnceItStarts, which calls the API first, and
 * swipeDirectionFollowsTheFinger, which never launches. Assertions read events through
 * received(type), ofType(type) and details(event). Checks that depend on background work poll with
 * HostDevice.idleUntil and a timeout in milliseconds.
 */
package norroren.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import norroren.com.async_task.SwipeTracker;
import norroren.com.callback.WindowCallback;
import norroren.com.example.HostDevice;
import norroren.com.example.R;
import norroren.com.model.EventUpload;
import norroren.com.model.SessionEventTracker;
import norroren.com.wrapper.DialogWrapper;

import com.orm.SugarRecord;

import io.jsonwebtoken.Jwts;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the user does and what the app calls reaches the backend as events.
 */
public class TrackingTest extends HostAppTest {
    @Test
    public void interactionsAreTrackedAutomatically() {
        launch();
        HostDevice.tap(activity, activity.findViewById(R.id.buy));
        ListView products = activity.findViewById(R.id.products);
        int[] list = new int[2];
        products.getLocationInWindow(list);
        // The vertical middle of the list in window coordinates, so the horizontal swipe that
        // follows stays inside the list.
        float middle = list[1] + products.getHeight() / 2f;
        // The finger moves from x 340 to x 20 at one height, which is why the first SWIPE event
        // must report "left".
        HostDevice.swipe(activity, 340, middle, 20, middle);
        // An upward drag from 10 px above the list's bottom to 10 px below its top scrolls the
        // list, which yields the SCROLL_OFFSET events and the positive offset checked further
        // down.
        HostDevice.swipe(activity, 180, list[1] + products.getHeight() - 10, 180, list[1] + 10);
        HostDevice.pinch(activity, products);
        HostDevice.shake();
        HostDevice.rotateToLandscape();

        Map<?, ?> click = details(received(Constant.EVENT.TYPE.CLICK).get(0));
        assertEquals("Buy ", click.get("v"));
        // The click's source path must end in the tapped widget's class name.
        assertTrue(((Map<?, ?>) click.get("source")).get("elements").toString().endsWith("Button"));
        assertEquals("left", details(received(Constant.EVENT.TYPE.SWIPE).get(0)).get("d"));
        // Whole numbers in the details are compared as Long, so the expected value is 1L; a boxed
        // int 1 would not be equal to it.
        assertEquals(1L, details(received(Constant.EVENT.TYPE.PINCH).get(0)).get("e"));
        assertFalse(received(Constant.EVENT.TYPE.SHAKE).isEmpty());
        assertEquals("LANDSCAPE", details(received(Constant.EVENT.TYPE.DEVICE_ORIENTATION).get(0)).get("o"));
        assertFalse(received(Constant.EVENT.TYPE.SCROLL_OFFSET).isEmpty());
        for (Constant.EVENT.TYPE type : new Constant.EVENT.TYPE[]{Constant.EVENT.TYPE.RESIZE, Constant.EVENT.TYPE.FRAME_SIZE,
                Constant.EVENT.TYPE.NATIVE_PAGE_VIEW, Constant.EVENT.TYPE.VIEW_START}) {
            assertFalse(type.name(), received(type).isEmpty());
        }
        assertEquals("MainActivity", details(received(Constant.EVENT.TYPE.NATIVE_PAGE_VIEW).get(0)).get("t"));
        assertTrue(ofType(Constant.EVENT.TYPE.NATIVE_PAGE_VIEW).stream().anyMatch(e -> activity.getPackageName().equals(details(e).get("url"))));
        // the list's offset on the landscape screen (640 x 360 px) scaled to the 360 x 640 base
        View first = products.getChildAt(0);
        // The pixel offset is estimated from the first visible row, for example 3 rows of 100 px
        // above a row whose top is at -40 gives 3 * 100 + 40 = 340.
        long offset = products.getFirstVisiblePosition() * first.getHeight() - first.getTop();
        assertTrue(offset > 0);
        assertTrue(HostDevice.idleUntil(() -> {
            List<Map<String, Object>> offsets = ofType(Constant.EVENT.TYPE.SCROLL_OFFSET);
            long y = (Long) ((Map<?, ?>) details(offsets.get(offsets.size() - 1)).get("ps")).get("y");
            // With the 340 px example, 340 * 640 / 360 is 604 in long arithmetic, and the
            // tolerance of 1 absorbs the rounding on either side.
            return Math.abs(y - offset * 640 / 360) <= 1;
        }, 10000));
    }

    @Test
    public void appCallsReachTheBackendAsSignedUploads() throws Exception {
        launch();
        ((EditText) activity.findViewById(R.id.email)).setText("user@example.com");
        HostDevice.tap(activity, activity.findViewById(R.id.sign_in));
        HostDevice.tap(activity, activity.findViewById(R.id.buy));

        // Typing the email and tapping sign-in is expected to produce the IDENTITY, USER_PROPERTY
        // and SESSION_PROPERTY events checked here, before the purchase.
        assertEquals("user@example.com", details(received(Constant.EVENT.TYPE.IDENTITY).get(0)).get("identity"));
        assertEquals("premium", ((Map<?, ?>) details(received(Constant.EVENT.TYPE.USER_PROPERTY).get(0)).get("payload")).get("plan"));
        assertEquals(1L, ((Map<?, ?>) details(received(Constant.EVENT.TYPE.SESSION_PROPERTY).get(0)).get("payload")).get("items"));
        Map<?, ?> purchase = details(received(Constant.EVENT.TYPE.CUSTOM_EVENT).get(0));
        assertEquals("Purchase", purchase.get("k"));
        // Both sides go through JSONObject, so neither key order nor spacing in the event's string
        // value affects the comparison.
        assertEquals(new JSONObject("{\"product\":\"Product 1\",\"price\":9.99}").toString(), new JSONObject((String) purchase.get("v")).toString());
        // The custom event must carry the id of the session that is current now, read from the
        // SDK's own metadata.
        assertEquals(Norroren.metadataForCurrentSession().get("sessionId"), received(Constant.EVENT.TYPE.CUSTOM_EVENT).get(0).get("sid"));

        // uploaded rows are marked, and the upload's token was issued two minutes ago, not days
        assertTrue(HostDevice.idleUntil(() -> !SugarRecord.find(SessionEventTracker.class, "event_name = ? and status = ?",
                Constant.EVENT.TYPE.CUSTOM_EVENT.name(), Constant.EVENT.STATUS.UPLOADED.name()).isEmpty(), 10000));
        EventUpload upload = SugarRecord.first(EventUpload.class);
        long issuedAt = Jwts.parser().setSigningKey(backend.token().getBytes()).parseClaimsJws(upload.jwt)
                .getBody().getIssuedAt().getTime();
        // For a test run at time T, this accepts an issue time strictly between T - 130000 ms and
        // T - 110000 ms.
        assertTrue(Math.abs(System.currentTimeMillis() - 120_000 - issuedAt) < 10_000);
    }

    @Test
    public void eventsTheBackendRefusedAreSentLater() {
        // Refusal is switched on before launch, so every event upload in this test is refused
        // until it is lifted again.
        backend.refuseEvents(true);
        launch();
        Norroren.track("Sent later");
        // Waits up to 20 s for a stored EventUpload row whose events text contains the tracked
        // name, which shows that the refused upload was kept for a later attempt.
        assertTrue(HostDevice.idleUntil(() -> SugarRecord.count(EventUpload.class, "events like ?", new String[]{"%Sent later%"}) > 0, 20000));
        backend.refuseEvents(false);
        // This only passes if the kept upload is sent again after the refusal is lifted.
        assertEquals("Sent later", details(received(Constant.EVENT.TYPE.CUSTOM_EVENT).get(0)).get("k"));
    }

    @Test
    public void tapsInAWrappedDialogAreTracked() {
        launch();
        ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        // The number of sensor listeners before the dialog opens, kept so the count after
        // dismissing can be compared with it.
        int listening = sensors.getListeners().size();
        Button ok = new Button(activity);
        ok.setText("Confirm order");
        // The button lives inside a DialogWrapper, so its tap reaches the tracker through the
        // dialog's window and not the activity's.
        DialogWrapper wrapper = new DialogWrapper(activity);
        wrapper.addView(ok);
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(wrapper).show();
        HostDevice.idle(200);
        HostDevice.tap(activity, ok);
        // The result is ignored here; this call only waits, and the assertion on the next line
        // reports the failure.
        HostDevice.idleUntil(() -> ofType(Constant.EVENT.TYPE.CLICK).stream().anyMatch(e -> "Confirm order ".equals(details(e).get("v"))), 10000);
        // As with "Buy " above, the expected value is the button text followed by a space.
        assertTrue(ofType(Constant.EVENT.TYPE.CLICK).stream().anyMatch(e -> "Confirm order ".equals(details(e).get("v"))));
        dialog.dismiss();
        HostDevice.idle(100);
        assertEquals("a dismissed dialog stops listening", listening, sensors.getListeners().size());
    }

    @Test
    public void appCallsFromAWorkerThreadBeforeTheSessionArriveOnceItStarts() throws Exception {
        Thread worker = new Thread(() -> {
            Norroren.addSessionProperties(new HashMap<>(Map.of("items", 1)));
            Norroren.addUserProperties(new HashMap<>(Map.of("plan", "premium")));
            Norroren.track("Early");
            Norroren.identify("early@example.com");
            Norroren.markScreenAsSensitiveInformation();
        });
        worker.start();
        // join makes sure that all five calls have returned before the session starts at launch,
        // so every one of them is made without a session.
        worker.join();
        launch();
        assertEquals("Early", details(received(Constant.EVENT.TYPE.CUSTOM_EVENT).get(0)).get("k"));
        assertEquals("early@example.com", details(received(Constant.EVENT.TYPE.IDENTITY).get(0)).get("identity"));
        assertFalse(received(Constant.EVENT.TYPE.SESSION_PROPERTY).isEmpty());
        assertFalse(received(Constant.EVENT.TYPE.USER_PROPERTY).isEmpty());
        // Marking the screen as sensitive must end with a masking tag on the activity's content
        // view once the session exists.
        assertTrue(HostDevice.idleUntil(() -> activity.findViewById(android.R.id.content)
                .getTag(norroren.com.analyticsdk.R.string.maskingTagNumber) != null, 5000));
    }

    @Test
    public void anotherScreenAndBackKeepOneWrapperAndShakesAreHeardOnlyWhileAScreenIsShown() throws Exception {
        launch();
        controller.pause();
        HostDevice.shake();
        // Counted in the local table, not at the backend, so a shake while paused must not even be
        // stored.
        assertEquals("not heard while paused", 0, SugarRecord.count(SessionEventTracker.class, "event_name = ?", new String[]{"SHAKE"}));

        // A second, plain activity takes the foreground and then gives it back, so the test can
        // check what happens when the tracked screen returns.
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).create();
        other.get().setContentView(new TextView(other.get()));
        other.start().resume();
        HostDevice.idle(500);
        other.pause();
        controller.resume();
        // The other activity is destroyed only after the tracked one has resumed, so its teardown
        // must not stop listening for the screen that is shown.
        other.stop().destroy();
        HostDevice.shake();
        assertTrue(SugarRecord.count(SessionEventTracker.class, "event_name = ?", new String[]{"SHAKE"}) > 0);

        Field wrapped = WindowCallback.class.getDeclaredField("wrapped");
        wrapped.setAccessible(true);
        // Field.get throws unless the window's callback is a WindowCallback, so this line also
        // requires that wrapper to be present; its inner callback must not be another one.
        assertFalse("wrapped once", wrapped.get(activity.getWindow().getCallback()) instanceof WindowCallback);
        HostDevice.idle(1000);
        // The FRAME_SIZE rows are ordered by id, so the first and last rows are the oldest and
        // newest.
        List<SessionEventTracker> frames = SugarRecord.find(SessionEventTracker.class, "event_name = ?", new String[]{"FRAME_SIZE"}, null, "id", null);
        assertEquals("the frame size sent on the return is this screen's", new JSONObject(frames.get(0).eventDetails).getJSONObject("sz").get("h"),
                new JSONObject(frames.get(frames.size() - 1).eventDetails).getJSONObject("sz").get("h"));
    }

    @Test
    @Config(qualifiers = "w320dp-h480dp-mdpi")
    public void aDisplaySmallerThanTheReferenceScreenReportsSizesInItsUnits() {
        launch();
        ListView products = activity.findViewById(R.id.products);
        View item = products.getAdapter().getView(0, null, products);
        item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // The measured content height in the reference units; for example, 10 rows of 48 px give
        // 480 * 640 / 480.0 = 640.
        double content = item.getMeasuredHeight() * products.getCount() * 640 / 480.0;
        Map<?, ?> frame = (Map<?, ?>) details(received(Constant.EVENT.TYPE.FRAME_SIZE).get(0)).get("sz");
        assertEquals(360.0, ((Number) frame.get("w")).doubleValue(), 0);
        // FRAME_SIZE carries the rounded height, while RESIZE below is compared to the unrounded
        // value within 0.01.
        assertEquals(Math.round(content), ((Number) frame.get("h")).doubleValue(), 0);
        Map<?, ?> resize = (Map<?, ?>) details(received(Constant.EVENT.TYPE.RESIZE).get(0)).get("zi");
        assertEquals(content, ((Number) resize.get("h")).doubleValue(), 0.01);
        View buy = activity.findViewById(R.id.buy);
        int[] at = new int[2];
        buy.getLocationInWindow(at);
        HostDevice.tap(activity, buy);
        Map<?, ?> tap = (Map<?, ?>) details(received(Constant.EVENT.TYPE.CLICK).get(0)).get("ps");
        // Window x scales by 360 / 320, so a button centred at x 100 must be reported at 112.5,
        // within 1.
        assertEquals((at[0] + buy.getWidth() / 2.0) * 360 / 320, ((Number) tap.get("x")).doubleValue(), 1);
    }

    @Test
    public void payloadsKeepTwentyEntriesWithoutNullValues() throws Exception {
        launch();
        HashMap<String, Object> properties = new HashMap<>();
        // 25 numbered keys plus one null value go in, so 26 entries in all.
        for (int i = 0; i < 25; i++) {
            properties.put("key" + i, i);
        }
        properties.put("empty", null);
        Norroren.track("Many", properties);
        Map<?, ?> event = details(received(Constant.EVENT.TYPE.CUSTOM_EVENT).get(0));
        JSONObject payload = new JSONObject((String) event.get("v"));
        assertEquals(20, payload.length());
        assertFalse(payload.has("empty"));
        // The test expects track to take entries out of the map it is given: 26 go in and 6 are
        // left afterwards.
        assertEquals(6, properties.size());

        // a payload JSON cannot hold is dropped, not thrown at the app
        HashMap<String, Object> notANumber = new HashMap<>();
        notANumber.put("ratio", Double.NaN);
        Norroren.track("Odd", notANumber);
    }

    @Test
    public void swipeDirectionFollowsTheFinger() {
        SwipeTracker tracker = new SwipeTracker(RuntimeEnvironment.getApplication(), 0);
        // Arguments are a start point and an end point; the axis with the larger change decides,
        // and screen y grows downward, so going from y 100 to y 0 is UP.
        assertEquals(Constant.SWIPE.Direction.RIGHT, tracker.getDirection(0, 0, 100, 10));
        assertEquals(Constant.SWIPE.Direction.UP, tracker.getDirection(0, 100, 10, 0));
        assertEquals(Constant.SWIPE.Direction.LEFT, tracker.getDirection(100, 0, 0, 10));
        assertEquals(Constant.SWIPE.Direction.DOWN, tracker.getDirection(0, 0, 10, 100));
        assertEquals(Constant.ORIENTATION.Direction.LANDSCAPE, Constant.ORIENTATION.Direction.fromAngle(90));
        assertEquals(Constant.ORIENTATION.Direction.PORTRAIT, Constant.ORIENTATION.Direction.fromAngle(0));
    }
}
