package norroren.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import norroren.com.example.HostDevice;
import norroren.com.example.R;
import norroren.com.helper.NorrorenDebugToolHelper;
import norroren.com.model.ScreenShotTracker;
import norroren.com.model.SessionDuration;
import norroren.com.model.SessionFileTracker;

import com.orm.SugarRecord;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

/**
 * Screen recording in the host app: frames with sensitive views painted over, videos made from
 * them by ffmpeg and uploaded, and storage kept within its allowance.
 */
public class RecordingTest extends HostAppTest {

    @Test
    public void framesPaintOverTheViewTheAppMarkedSensitive() throws Exception {
        launch();
        Bitmap frame = nextFrame();
        assertTrue("card number painted over", dark(frame, R.id.card_number));
        assertFalse("buy button shown", dark(frame, R.id.buy));
        assertFalse("e-mail field shown", dark(frame, R.id.email));

        Norroren.markViewAsSensitiveInformation(activity.findViewById(R.id.sign_in));
        assertTrue(dark(nextFrame(), R.id.sign_in));
        HostDevice.tap(activity, activity.findViewById(R.id.sign_in));
        assertTrue(HostDevice.idleUntil(() -> ofType(Constant.EVENT.TYPE.CLICK).stream()
                .anyMatch(click -> "Sensitive Information".equals(((Map<?, ?>) click.get("d")).get("v"))), 20000));
    }

    @Test
    public void wholeScreenMaskedAndUnmarkedViewsShownAgain() throws Exception {
        launch();
        nextFrame();
        Norroren.markScreenAsSensitiveInformation();
        Bitmap frame = nextFrame();
        assertTrue(dark(frame, R.id.buy) && dark(frame, R.id.email) && dark(frame, R.id.products));

        Norroren.unMarkViewAsSensitiveInformation(activity.findViewById(R.id.buy));
        frame = nextFrame();
        assertFalse("unmarked view drawn over the masked screen", dark(frame, R.id.buy));
        assertTrue(dark(frame, R.id.email));

        Norroren.unMarkScreenAsSensitiveInformation();
        frame = nextFrame();
        assertFalse(dark(frame, R.id.email));
        assertTrue("view marked on its own stays masked", dark(frame, R.id.card_number));

        NorrorenDebugToolHelper.getInstance(activity).isMaskingPreviewEnabled = true;
        nextFrame();
        View screen = activity.getWindow().getDecorView();
        Bitmap shown = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shown));
        assertTrue("masking preview shows the painted area", dark(shown, R.id.card_number));
    }

    @Test
    public void eachStoppedDurationBecomesItsOwnVideoAtTheBackendAndIsThenCleanedAway() throws Exception {
        backend.setConfig("replayConfig.videoQualityParams", Map.of("name", "low",
                "params", Map.of("default", List.of(Map.of("fps", 1, "crf", 30)))));
        launch();
        // A glimpse of one frame, then two longer visits; the app is seen in the background (its
        // video made) only after the last.
        for (int visit = 0; visit < 2; visit++) {
            controller.pause().stop();
            HostDevice.idle(2500);
            controller.restart().resume();
            HostDevice.idle(3500);
        }
        sendToBackground();
        assertTrue("two videos uploaded", HostDevice.idleUntil(() -> backend.videos().size() == 2, 90000));

        List<SessionDuration> durations = SugarRecord.find(SessionDuration.class, "duration_index > 0");
        assertEquals(2, durations.size());
        for (SessionDuration duration : durations) {
            Map<String, String> video = backend.videos().stream()
                    .filter(v -> v.get("start_ts").equals(duration.viewStartTime + "")).findFirst().get();
            assertEquals(duration.viewEndTime + "", video.get("end_ts"));
            assertEquals("1", video.get("fps"));
            Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", video.get("file")).start();
            double seconds = Double.parseDouble(new String(probe.getInputStream().readAllBytes()).trim());
            assertEquals(Math.ceil((duration.viewEndTime - duration.viewStartTime) / 1000.0), seconds, 0.2);
            assertTrue("encoded with the configured crf", new String(Files.readAllBytes(Paths.get(video.get("file"))), "ISO-8859-1").contains("crf=30.0"));
        }
        for (SessionFileTracker tracker : SugarRecord.listAll(SessionFileTracker.class)) {
            assertEquals(Constant.EVENT.STATUS.UPLOADED.name(), tracker.status);
        }

        File files = activity.getFilesDir();
        assertTrue("uploaded videos, their trackers and frames removed", HostDevice.idleUntil(() ->
                SugarRecord.count(SessionFileTracker.class) == 0 && new File(files, "Videos").list((dir, name) -> name.endsWith(".mp4")).length == 0
                        && new File(files, "Snapshots/" + durations.get(0).sessionID).list().length == 0, 40000));
    }

    /**
     * The newest frame recorded after two more frames than now are on record, decoded from its
     * JPEG file.
     */
    private Bitmap nextFrame() throws Exception {
        long known = SugarRecord.count(ScreenShotTracker.class);
        assertTrue("frames recorded", HostDevice.idleUntil(() -> SugarRecord.count(ScreenShotTracker.class) >= known + 2, 20000));
        List<ScreenShotTracker> frames = SugarRecord.find(ScreenShotTracker.class, null, null, null, "id desc", "1");
        byte[] jpeg = Files.readAllBytes(Paths.get(frames.get(0).path));
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /**
     * Whether the frame is painted over (dark grey, allowing for JPEG quality 10) at the middle of
     * the view and 10 px in from its left edge.
     */
    private boolean dark(Bitmap frame, int viewId) {
        View view = activity.findViewById(viewId);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        int y = at[1] + view.getHeight() / 2;
        for (int x : new int[]{at[0] + 10, at[0] + view.getWidth() / 2}) {
            int pixel = frame.getPixel(x, y);
            if (Color.red(pixel) > 0x60 || Color.green(pixel) > 0x60 || Color.blue(pixel) > 0x60) {
                return false;
            }
        }
        return true;
    }
}
