package norroren.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import norroren.com.async_task.SwipeTracker;
import norroren.com.example.HostDevice;
import norroren.com.example.R;
import norroren.com.model.EventUpload;
import norroren.com.model.SessionEventTracker;
import norroren.com.wrapper.DialogWrapper;

import com.orm.SugarRecord;

import io.jsonwebtoken.Jwts;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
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
        float middle = list[1] + products.getHeight() / 2f;
        HostDevice.swipe(activity, 340, middle, 20, middle);
        HostDevice.swipe(activity, 180, list[1] + products.getHeight() - 10, 180, list[1] + 10);
        HostDevice.pinch(activity, products);
        HostDevice.shake();
        HostDevice.rotateToLandscape();

        Map<?, ?> click = details(received(Constant.EVENT.TYPE.CLICK).get(0));
        assertEquals("Buy ", click.get("v"));
        assertTrue(((Map<?, ?>) click.get("source")).get("elements").toString().endsWith("Button"));
        assertEquals("left", details(received(Constant.EVENT.TYPE.SWIPE).get(0)).get("d"));
        assertEquals(1L, details(received(Constant.EVENT.TYPE.PINCH).get(0)).get("e"));
        assertFalse(received(Constant.EVENT.TYPE.SHAKE).isEmpty());
        assertEquals("LANDSCAPE", details(received(Constant.EVENT.TYPE.DEVICE_ORIENTATION).get(0)).get("o"));
        assertFalse(received(Constant.EVENT.TYPE.SCROLL_OFFSET).isEmpty());
        for (Constant.EVENT.TYPE type : new Constant.EVENT.TYPE[]{Constant.EVENT.TYPE.RESIZE, Constant.EVENT.TYPE.FRAME_SIZE,
                Constant.EVENT.TYPE.NATIVE_PAGE_VIEW, Constant.EVENT.TYPE.VIEW_START}) {
            assertFalse(type.name(), received(type).isEmpty());
        }
        assertEquals("MainActivity", details(received(Constant.EVENT.TYPE.NATIVE_PAGE_VIEW).get(0)).get("t"));
    }

    @Test
    public void appCallsReachTheBackendAsSignedUploads() throws Exception {
        launch();
        ((EditText) activity.findViewById(R.id.email)).setText("user@example.com");
        HostDevice.tap(activity, activity.findViewById(R.id.sign_in));
        HostDevice.tap(activity, activity.findViewById(R.id.buy));

        assertEquals("user@example.com", details(received(Constant.EVENT.TYPE.IDENTITY).get(0)).get("identity"));
        assertEquals("premium", ((Map<?, ?>) details(received(Constant.EVENT.TYPE.USER_PROPERTY).get(0)).get("payload")).get("plan"));
        assertEquals(1L, ((Map<?, ?>) details(received(Constant.EVENT.TYPE.SESSION_PROPERTY).get(0)).get("payload")).get("items"));
        Map<?, ?> purchase = details(received(Constant.EVENT.TYPE.CUSTOM_EVENT).get(0));
        assertEquals("Purchase", purchase.get("k"));
        assertEquals(new JSONObject("{\"product\":\"Product 1\",\"price\":9.99}").toString(), new JSONObject((String) purchase.get("v")).toString());
        assertEquals(Norroren.metadataForCurrentSession().get("sessionId"), received(Constant.EVENT.TYPE.CUSTOM_EVENT).get(0).get("sid"));

        // uploaded rows are marked, and the upload's token was issued two minutes ago, not days
        assertTrue(HostDevice.idleUntil(() -> !SugarRecord.find(SessionEventTracker.class, "event_name = ? and status = ?",
                Constant.EVENT.TYPE.CUSTOM_EVENT.name(), Constant.EVENT.STATUS.UPLOADED.name()).isEmpty(), 10000));
        EventUpload upload = SugarRecord.first(EventUpload.class);
        long issuedAt = Jwts.parser().setSigningKey(backend.token().getBytes()).parseClaimsJws(upload.jwt)
                .getBody().getIssuedAt().getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - 120_000 - issuedAt) < 10_000);
    }

    @Test
    public void eventsTheBackendRefusedAreSentLater() {
        backend.refuseEvents(true);
        launch();
        Norroren.track("Sent later");
        assertTrue(HostDevice.idleUntil(() -> SugarRecord.count(EventUpload.class, "events like ?", new String[]{"%Sent later%"}) > 0, 20000));
        backend.refuseEvents(false);
        assertEquals("Sent later", details(received(Constant.EVENT.TYPE.CUSTOM_EVENT).get(0)).get("k"));
    }

    @Test
    public void tapsInAWrappedDialogAreTracked() {
        launch();
        Button ok = new Button(activity);
        ok.setText("Confirm order");
        DialogWrapper wrapper = new DialogWrapper(activity);
        wrapper.addView(ok);
        new AlertDialog.Builder(activity).setView(wrapper).show();
        HostDevice.idle(200);
        HostDevice.tap(activity, ok);
        HostDevice.idleUntil(() -> ofType(Constant.EVENT.TYPE.CLICK).stream().anyMatch(e -> "Confirm order ".equals(details(e).get("v"))), 10000);
        assertTrue(ofType(Constant.EVENT.TYPE.CLICK).stream().anyMatch(e -> "Confirm order ".equals(details(e).get("v"))));
    }

    @Test
    public void payloadsKeepTwentyEntriesWithoutNullValues() throws Exception {
        launch();
        HashMap<String, Object> properties = new HashMap<>();
        for (int i = 0; i < 25; i++) {
            properties.put("key" + i, i);
        }
        properties.put("empty", null);
        Norroren.track("Many", properties);
        Map<?, ?> event = details(received(Constant.EVENT.TYPE.CUSTOM_EVENT).get(0));
        JSONObject payload = new JSONObject((String) event.get("v"));
        assertEquals(20, payload.length());
        assertFalse(payload.has("empty"));
        assertEquals(6, properties.size());
    }

    @Test
    public void swipeDirectionFollowsTheFinger() {
        SwipeTracker tracker = new SwipeTracker(RuntimeEnvironment.getApplication(), 0);
        assertEquals(Constant.SWIPE.Direction.RIGHT, tracker.getDirection(0, 0, 100, 10));
        assertEquals(Constant.SWIPE.Direction.UP, tracker.getDirection(0, 100, 10, 0));
        assertEquals(Constant.SWIPE.Direction.LEFT, tracker.getDirection(100, 0, 0, 10));
        assertEquals(Constant.SWIPE.Direction.DOWN, tracker.getDirection(0, 0, 10, 100));
        assertEquals(Constant.ORIENTATION.Direction.LANDSCAPE, Constant.ORIENTATION.Direction.fromAngle(90));
        assertEquals(Constant.ORIENTATION.Direction.PORTRAIT, Constant.ORIENTATION.Direction.fromAngle(0));
    }
}
