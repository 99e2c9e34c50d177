/*
 * Robolectric tests of the event marker in the host app, driven through HostDevice and checked
 * against the messages the backend receives from the marker. The first accepts the confirmation
 * dialog, taps a button, expects a define-event carrying the code and a PNG capture, then stops
 * the marker. The second reaches the dialog through the debug tool and rejects it. It then checks
 * that a tap and a rejected status add no message and no dialog, that a new connect brings a new
 * dialog, and that the tool's button disconnects.
 */
package norroren.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.util.Base64;

import norroren.com.example.HostDevice;
import norroren.com.example.R;
import norroren.com.helper.EventMarkerHelper;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The event marker in the host app, over the backend replacement's wss:// endpoint: register,
 * confirmation dialog, accept or reject, taps sent as define-event messages, close.
 */
public class EventMarkerTest extends HostAppTest {
    @Test
    public void acceptedConnectionSendsTapsAsDefineEventsUntilStopped() {
        launch();
        Norroren.startEventMarker();
        AlertDialog dialog = confirmationDialog(null);
        // The confirmation code is the digits of the dialog's message; each later message must
        // carry it back.
        String code = shadowOf(dialog).getMessage().toString().replaceAll("\\D", "");
        assertEquals(backend.siteId(), message("register-device").get("siteId"));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(code, message("accept-connection").get("confirmationCode"));
        assertTrue(EventMarkerHelper.getInstance(activity).getIsInDefineMode());

        HostDevice.tap(activity, activity.findViewById(R.id.buy));
        Map<String, Object> defined = message("define-event");
        // The trailing space is expected in the value, the title and the payload content alike.
        assertEquals("Buy ", defined.get("eventValue"));
        assertEquals("Tap on Buy ", defined.get("title"));
        assertEquals(code, defined.get("confirmationCode"));
        assertEquals("MainActivity", defined.get("sourceViewController"));
        assertEquals("Buy ", ((Map<?, ?>) defined.get("eventPayload")).get("content"));
        // The capture arrives as Base64; bytes 1 to 3 of a PNG signature spell "PNG".
        byte[] png = Base64.decode((String) defined.get("image"), Base64.DEFAULT);
        assertEquals("PNG", new String(png, 1, 3));

        Norroren.stopEventMarker();
        // Disconnecting happens off the test thread, so it idles up to ten seconds for it.
        assertTrue(HostDevice.idleUntil(() -> !EventMarkerHelper.getInstance(activity).getIsConnected(), 10000));
        assertFalse(EventMarkerHelper.getInstance(activity).getIsInDefineMode());
    }

    @Test
    public void fromTheDebugToolRejectedConnectionSendsNoTapsAndStatusShowsNoDialog() {
        launch();
        Norroren.showNorrorenTool();
        HostDevice.idle(100);
        // The tool's positive button is its event-marker button, as FeedbackTest's label check
        // shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog dialog = confirmationDialog(null);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        String code = shadowOf(dialog).getMessage().toString().replaceAll("\\D", "");
        assertEquals(code, message("reject-connection").get("confirmationCode"));

        HostDevice.tap(activity, activity.findViewById(R.id.buy));
        backend.sendToMarkers("{\"type\":\"status\",\"status\":\"rejected\"}");
        HostDevice.idle(1000);
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
        // Only register-device and reject-connection were received; the tap and the status message
        // added nothing.
        assertEquals(2, backend.markerMessages().size());
        // Rejecting leaves the connection open, which lets the page ask again below.
        assertTrue(EventMarkerHelper.getInstance(activity).getIsConnected());

        // the page asks again: a new dialog with its code
        backend.sendToMarkers("{\"type\":\"connect\",\"confirmationCode\":\"424242\"}");
        AlertDialog again = confirmationDialog(dialog);
        assertTrue(shadowOf(again).getMessage().toString().endsWith(": 424242"));

        Norroren.showNorrorenTool();
        HostDevice.idle(100);
        // Pressing the same button while connected ends the connection, as the wait below checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(HostDevice.idleUntil(() -> !EventMarkerHelper.getInstance(activity).getIsConnected(), 10000));
    }

    private AlertDialog confirmationDialog(AlertDialog before) {
        // Waits up to twenty seconds for an "Accept Connection?" dialog other than before, so
        // passing the earlier dialog forces a new one to be found.
        assertTrue(HostDevice.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog() != before
                && "Accept Connection?".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()), 20000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The first message of the given type the backend received, waiting up to ten seconds for it. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> message(String type) {
        List<Map<String, Object>> found = new ArrayList<>();
        // Each poll reparses every received message, so one arriving during the wait is still
        // found.
        HostDevice.idleUntil(() -> {
            for (String text : backend.markerMessages()) {
                Map<String, Object> message = new Gson().fromJson(text, Map.class);
                if (type.equals(message.get("type"))) {
                    found.add(message);
                    return true;
                }
            }
            return false;
        }, 10000);
        // idleUntil's result is ignored; this assertion fails with the type's name when nothing
        // matched in time.
        assertFalse("no " + type, found.isEmpty());
        return found.get(0);
    }
}
