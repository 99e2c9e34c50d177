/*
 * Checks screen recording in the host app: nextFrame waits for new frame records and decodes the
 * newest JPEG, and dark samples two pixels of a view to tell whether it was painted over.
 * configure pushes settings to the backend and has the SDK fetch them before launch, so the
 * session records with them. Videos the backend received are checked by running ffprobe and ffmpeg
 * as external processes, and storage is measured by summing the files under Snapshots and Videos.
 * The storage tests run GCTask directly to apply the allowance and storage policy.
 */
package norroren.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import norroren.com.callback.FileUploadCallback;
import norroren.com.example.HostDevice;
import norroren.com.example.R;
import norroren.com.callback.LifecycleCallback;
import norroren.com.helper.ConfigureHelper;
import norroren.com.helper.NorrorenDebugToolHelper;
import norroren.com.helper.StorageLimitHelper;
import norroren.com.model.ScreenShotTracker;
import norroren.com.model.SessionDuration;
import norroren.com.model.SessionFileTracker;
import norroren.com.module.configure.SDKConfigurer;
import norroren.com.task.GCTask;

import com.orm.SugarRecord;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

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
        // The card number is expected masked with no marking call in this test, while the buy
        // button and e-mail field are expected visible.
        Bitmap frame = nextFrame();
        assertTrue("card number painted over", dark(frame, R.id.card_number));
        assertFalse("buy button shown", dark(frame, R.id.buy));
        assertFalse("e-mail field shown", dark(frame, R.id.email));

        // A view marked at run time must show up masked in a later frame.
        Norroren.markViewAsSensitiveInformation(activity.findViewById(R.id.sign_in));
        assertTrue(dark(nextFrame(), R.id.sign_in));
        // A tap on a masked view still yields a CLICK event, and its "v" value must be the text
        // Sensitive Information; the upload may take up to 20 s.
        HostDevice.tap(activity, activity.findViewById(R.id.sign_in));
        assertTrue(HostDevice.idleUntil(() -> ofType(Constant.EVENT.TYPE.CLICK).stream()
                .anyMatch(click -> "Sensitive Information".equals(((Map<?, ?>) click.get("d")).get("v"))), 20000));
    }

    @Test
    public void wholeScreenMaskedAndUnmarkedViewsShownAgain() throws Exception {
        launch();
        // One frame first, so recording is running before the screen is marked.
        nextFrame();
        Norroren.markScreenAsSensitiveInformation();
        Bitmap frame = nextFrame();
        assertTrue(dark(frame, R.id.buy) && dark(frame, R.id.email) && dark(frame, R.id.products));

        // Unmarking one view draws it unmasked even while the whole screen stays masked; other
        // views, such as the e-mail field, stay dark.
        Norroren.unMarkViewAsSensitiveInformation(activity.findViewById(R.id.buy));
        frame = nextFrame();
        assertFalse("unmarked view drawn over the masked screen", dark(frame, R.id.buy));
        assertTrue(dark(frame, R.id.email));

        Norroren.unMarkScreenAsSensitiveInformation();
        frame = nextFrame();
        assertFalse(dark(frame, R.id.email));
        assertTrue("view marked on its own stays masked", dark(frame, R.id.card_number));

        // With the masking preview on, painted areas are drawn on the app's own window: a frame is
        // let pass, then the decor view is drawn into a bitmap and checked like a recorded frame.
        NorrorenDebugToolHelper.getInstance(activity).isMaskingPreviewEnabled = true;
        nextFrame();
        View screen = activity.getWindow().getDecorView();
        Bitmap shown = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shown));
        assertTrue("masking preview shows the painted area", dark(shown, R.id.card_number));
    }

    @Test
    public void eachStoppedDurationBecomesItsOwnVideoAtTheBackendAndIsThenCleanedAway() throws Exception {
        // Arrival is checked by the quality name "low"; the params ask for 1 fps and crf 30, both
        // checked on the uploaded videos.
        configure("replayConfig.videoQualityParams.name", "low", "replayConfig.videoQualityParams", Map.of("name", "low",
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
        // Two uploads are expected; up to 90 s is allowed for making and uploading them.
        assertTrue("two videos uploaded", HostDevice.idleUntil(() -> backend.videos().size() == 2, 90000));

        // Index 0 is left out of the query; the two records left must each match one uploaded
        // video.
        List<SessionDuration> durations = SugarRecord.find(SessionDuration.class, "duration_index > 0");
        assertEquals(2, durations.size());
        for (SessionDuration duration : durations) {
            // Videos are matched to durations by start timestamp, compared as strings.
            Map<String, String> video = backend.videos().stream()
                    .filter(v -> v.get("start_ts").equals(duration.viewStartTime + "")).findFirst().get();
            assertEquals(duration.viewEndTime + "", video.get("end_ts"));
            assertEquals("1", video.get("fps"));
            // Video length is the visit length rounded up to whole seconds: a visit from 10000 to
            // 13500 ms gives ceil(3.5) = 4, and ffprobe must report between 3.8 and 4.2 s.
            assertEquals(Math.ceil((duration.viewEndTime - duration.viewStartTime) / 1000.0),
                    Double.parseDouble(ffmpeg("ffprobe", "-show_entries", "format=duration", "-of", "csv=p=0", video.get("file")).trim()), 0.2);
            // ISO-8859-1 maps each byte to one char, so the whole file can be searched for the
            // text crf=30.0 without decoding errors.
            assertTrue("encoded with the configured crf", new String(Files.readAllBytes(Paths.get(video.get("file"))), "ISO-8859-1").contains("crf=30.0"));
        }
        // Right after upload every tracker record must read UPLOADED, before cleanup removes them.
        for (SessionFileTracker tracker : SugarRecord.listAll(SessionFileTracker.class)) {
            assertEquals(Constant.EVENT.STATUS.UPLOADED.name(), tracker.status);
        }

        File files = activity.getFilesDir();
        // Cleanup counts as done only when tracker records, .mp4 files and this session's snapshot
        // files are all gone within 40 s.
        assertTrue("uploaded videos, their trackers and frames removed", HostDevice.idleUntil(() ->
                SugarRecord.count(SessionFileTracker.class) == 0 && new File(files, "Videos").list((dir, name) -> name.endsWith(".mp4")).length == 0
                        && new File(files, "Snapshots/" + durations.get(0).sessionID).list().length == 0, 40000));
    }

    @Test
    public void anErrorPageAnswerLeavesTheVideoToUploadAgain() throws Exception {
        // The video file itself is not created; only a tracker in UPLOADING state points at its
        // path.
        File video = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Videos/1_2.mp4");
        new SessionFileTracker(video.getAbsolutePath(), Constant.EVENT.STATUS.UPLOADING.name(), "s1", 1).save();
        // The callback is called directly with a null call and a 502 response whose body is an
        // HTML page.
        new FileUploadCallback(video).onResponse(null, new Response.Builder().request(new Request.Builder().url(backend.baseUrl()).build())
                .protocol(Protocol.HTTP_1_1).code(502).message("Bad Gateway")
                .body(ResponseBody.create(MediaType.parse("text/html"), "<html><body>Bad Gateway</body></html>")).build());
        assertEquals(Constant.EVENT.STATUS.READY_TO_UPLOAD.name(), SugarRecord.first(SessionFileTracker.class).status);
    }

    @Test
    public void keepNewRemovesEarlierSessionsThenOldFramesAndTheVideoTellsOfTheGap() throws Exception {
        // A 1 MB allowance and 100 fps make stored frames pass the allowance quickly; the quality
        // name "max" shows the configuration has arrived.
        configure("replayConfig.videoQualityParams.name", "max", "baseConfig.maxStorageAllowance", 1,
                "replayConfig.videoQualityParams", Map.of("name", "max", "params", Map.of("default", List.of(Map.of("fps", 100, "crf", 25)))));
        // A 200,000-byte file placed as a frame of an earlier session, with a matching Session
        // record saved next.
        File earlier = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Snapshots/earlier/0/0.jpg");
        earlier.getParentFile().mkdirs();
        Files.write(earlier.toPath(), new byte[200_000]);
        new norroren.com.model.Session("earlier").save();
        launch();
        // Recording runs until frames and videos together pass 1.1 MB, the earlier session's
        // 200,000 bytes included.
        assertTrue(HostDevice.idleUntil(() -> storedMegabytes() > 1.1, 60000));
        List<ScreenShotTracker> frames = SugarRecord.listAll(ScreenShotTracker.class);
        // Frame records and frame paths must be one to one.
        assertEquals("one file per frame", frames.size(), frames.stream().map(shot -> shot.path).distinct().count());

        // After GC the earlier session's file and record must both be gone, and under 0.8 MB may
        // remain stored.
        new GCTask(activity).perform();
        assertFalse(earlier.exists());
        assertEquals(0, SugarRecord.count(norroren.com.model.Session.class, "session_id = ?", new String[]{"earlier"}));
        assertTrue("within the allowance, a quarter kept spare", storedMegabytes() < 0.8);
        int deleted = StorageLimitHelper.instance.deletedFileNames.size();
        assertTrue("then the oldest frames of this session", deleted > 0);

        nextFrame();
        controller.pause().stop();
        HostDevice.idle(2000);
        // Counts frames in folder 0 numbered at least the deleted count: with 12 frames deleted,
        // 12.jpg onward count as kept, frames recorded since GC included.
        int kept = new File(activity.getFilesDir(), "Snapshots/" + Norroren.metadataForCurrentSession().get("sessionId") + "/0")
                .list((dir, name) -> Integer.parseInt(name.replace(".jpg", "")) >= deleted).length;
        // a second visit, before the app is seen in the background: both videos are made in one pass
        controller.restart().resume();
        HostDevice.idle(2000);
        controller.pause().stop();
        HostDevice.showLauncherOnTop();
        assertTrue("videos uploaded", HostDevice.idleUntil(() -> backend.videos().size() == 2, 60000));
        // The first duration's video is the one that must show the gap left by the deleted frames.
        String firstStart = SugarRecord.find(SessionDuration.class, "duration_index = 0").get(0).viewStartTime + "";
        Map<String, String> video = backend.videos().stream().filter(v -> v.get("start_ts").equals(firstStart)).findFirst().get();
        // Seconds rounded up from the video's own timestamps, as in the test above.
        double seconds = Math.ceil((Long.parseLong(video.get("end_ts")) - Long.parseLong(video.get("start_ts"))) / 1000.0);
        assertEquals(seconds, Double.parseDouble(ffmpeg("ffprobe", "-show_entries", "format=duration", "-of", "csv=p=0", video.get("file")).trim()), 0.2);
        // Frame count is (seconds - 1) * 100 from the message clip plus one frame per kept JPEG:
        // with seconds = 5 and kept = 40 that is 4 * 100 + 40 = 440.
        assertEquals("message clip at 100 fps, then every frame kept", (long) (seconds - 1) * 100 + kept,
                Long.parseLong(ffmpeg("ffprobe", "-count_frames", "-show_entries", "stream=nb_read_frames", "-of", "csv=p=0", video.get("file")).trim()));
        // At 0 s the message clip shows, so the card number spot is not dark; half a second before
        // the end the kept frames show it masked.
        assertFalse("storage-limit message first", dark(videoFrame(video.get("file"), "0"), R.id.card_number));
        assertTrue("then the frames kept", dark(videoFrame(video.get("file"), (seconds - 0.5) + ""), R.id.card_number));
        // Filtered by identity, giving the other of the two videos, which must start with its own
        // masked frames.
        Map<String, String> second = backend.videos().stream().filter(v -> v != video).findFirst().get();
        assertTrue("second visit's frames from its start", dark(videoFrame(second.get("file"), "0"), R.id.card_number));
    }

    @Test
    public void keepOldStopsRecordingOverTheAllowance() throws Exception {
        File leftover = overTheAllowanceWithAVideoLeft("keep-old");
        // GCTask runs once; frame counts taken one second later and again two seconds after that
        // must match, showing capture has stopped.
        new GCTask(activity).perform();
        HostDevice.idle(1000);
        long frames = SugarRecord.count(ScreenShotTracker.class);
        HostDevice.idle(2000);
        assertEquals("no more frames", frames, SugarRecord.count(ScreenShotTracker.class));
        // The session is paused, and the video not yet uploaded is not deleted.
        assertEquals(norroren.com.norroren_interface.Session.SessionState.PAUSED, LifecycleCallback.getInstance(activity).getSession().getState());
        assertTrue(leftover.exists());
    }

    @Test
    public void keepNewWithOnlyTheRunningSessionLeftRemovesItsFramesAndEnds() throws Exception {
        File leftover = overTheAllowanceWithAVideoLeft("keep-new");
        new GCTask(activity).perform();
        // Frames must have been removed while the video not yet uploaded is kept.
        assertTrue(StorageLimitHelper.instance.deletedFileNames.size() > 0);
        assertTrue(leftover.exists());
        // nextFrame then requires at least two more frames within 20 s.
        nextFrame();
    }

    /**
     * The app recording, with a 1 MB video not yet uploaded over an allowance of 1 MB.
     */
    private File overTheAllowanceWithAVideoLeft(String policy) throws Exception {
        // The first two arguments name the setting to wait for and its value 1; the changes set
        // maxStorageAllowance to 1 and the given storagePolicy.
        configure("baseConfig.maxStorageAllowance", 1, "baseConfig.maxStorageAllowance", 1, "baseConfig.storagePolicy", policy);
        launch();
        // Waits for recording to produce frames before the video file is added.
        nextFrame();
        HostDevice.idle(1000);
        File leftover = new File(activity.getFilesDir(), "Videos/1_2.mp4");
        // 1,000,000 bytes is about 0.95 MB as storedMegabytes counts it (1,000,000 / 1,048,576);
        // the recorded frames add the rest.
        Files.write(leftover.toPath(), new byte[1_000_000]);
        return leftover;
    }

    /**
     * Changes the backend's configuration ("section.key", value, ...) and has the SDK fetch it
     * before the app comes to the foreground, so the session records with it; the given setting
     * shows when it has arrived.
     */
    private void configure(String setting, Object arrived, Object... changes) {
        // Changes come in key/value pairs; an odd count throws ArrayIndexOutOfBoundsException on
        // the missing value.
        for (int i = 0; i < changes.length; i += 2) {
            backend.setConfig((String) changes[i], changes[i + 1]);
        }
        // The wait, up to 10 s, ends when the SDK reports itself configured and the named setting
        // is equal to the expected value by equals, so the types must match too: Integer 1 is not
        // equal to Long 1.
        SDKConfigurer.getInstance().fetch();
        assertTrue(HostDevice.idleUntil(() -> SDKConfigurer.getInstance().isConfigured() && arrived.equals(ConfigureHelper.getInstance().getConfiguration(setting)), 10000));
    }

    /**
     * The newest frame recorded after two more frames than now are on record, decoded from its
     * JPEG file.
     */
    private Bitmap nextFrame() throws Exception {
        // Waiting for two new frames rather than one means at least one frame was captured wholly
        // after this call, even if one was under way when it began.
        long known = SugarRecord.count(ScreenShotTracker.class);
        assertTrue("frames recorded", HostDevice.idleUntil(() -> SugarRecord.count(ScreenShotTracker.class) >= known + 2, 20000));
        // Newest record by id, limited to one row.
        List<ScreenShotTracker> frames = SugarRecord.find(ScreenShotTracker.class, null, null, null, "id desc", "1");
        byte[] jpeg = Files.readAllBytes(Paths.get(frames.get(0).path));
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    private static String ffmpeg(String... command) throws Exception {
        // stderr is discarded so a full error pipe cannot block the process; stdout is read until
        // the process closes it.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // ISO-8859-1 turns each byte into one char and back, so videoFrame can recover the exact
        // JPEG bytes.
        return new String(process.getInputStream().readAllBytes(), "ISO-8859-1");
    }

    private static Bitmap videoFrame(String video, String at) throws Exception {
        // -ss before -i seeks in the input; one frame is encoded as MJPEG and written to stdout.
        byte[] jpeg = ffmpeg("ffmpeg", "-nostdin", "-ss", at, "-i", video, "-frames:v", "1", "-f", "image2pipe", "-c:v", "mjpeg", "-").getBytes("ISO-8859-1");
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    /**
     * Megabytes of frames and videos the SDK keeps.
     */
    private double storedMegabytes() {
        // Divides by 1024 twice, so 1,048,576 bytes count as 1.0.
        return (size(new File(activity.getFilesDir(), "Snapshots")) + size(new File(activity.getFilesDir(), "Videos"))) / 1024.0 / 1024.0;
    }

    private static long size(File file) {
        // A missing path is neither file nor directory and counts 0; directories are summed
        // recursively.
        long bytes = file.isFile() ? file.length() : 0;
        for (File child : file.isDirectory() ? file.listFiles() : new File[0]) {
            bytes += size(child);
        }
        return bytes;
    }

    /**
     * Whether the frame is painted over (dark grey, allowing for JPEG quality 10) at the middle of
     * the view and 10 px in from its left edge.
     */
    private boolean dark(Bitmap frame, int viewId) {
        View view = activity.findViewById(viewId);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Samples the view's vertical middle in window coordinates, so frames and drawn bitmaps
        // must share the window's pixel layout.
        int y = at[1] + view.getHeight() / 2;
        for (int x : new int[]{at[0] + 10, at[0] + view.getWidth() / 2}) {
            int pixel = frame.getPixel(x, y);
            // A pixel counts as dark only if all three channels are at most 0x60: grey
            // 0x40,0x40,0x40 passes, while 0x70 in any channel makes the view not dark.
            if (Color.red(pixel) > 0x60 || Color.green(pixel) > 0x60 || Color.blue(pixel) > 0x60) {
                return false;
            }
        }
        return true;
    }
}
