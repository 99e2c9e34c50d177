package norroren.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import norroren.com.example.HostDevice;
import norroren.com.example.R;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

/**
 * What the user does and what the app calls reaches the backend as events.
 */
public class TrackingTest extends HostAppTest {
    private static Map<?, ?> details(Map<String, Object> event) {
        return (Map<?, ?>) event.get("d");
    }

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
}
