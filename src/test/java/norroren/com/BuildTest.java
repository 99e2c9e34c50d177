package norroren.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import norroren.com.analyticsdk.R;
import norroren.com.helper.ScreenRecordingHelper;
import norroren.com.model.SessionProperty;

import com.orm.SugarRecord;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/**
 * The build's parts meet in the host app: the library's resources resolve, Sugar creates its
 * tables from the record classes, and a frame of a view is drawn into a JPEG file.
 */
public class BuildTest extends HostAppTest {
    @Test
    public void sdkStartsInTheHostAppWithItsResourcesRecordsAndFrames() throws Exception {
        launch();
        assertEquals("norrorenMarkAsSensitiveInformation", activity.getString(R.string.maskingTagNumber));
        String sessionId = (String) Norroren.metadataForCurrentSession().get("sessionId");
        assertFalse(SugarRecord.find(SessionProperty.class, "session_id = ?", sessionId).isEmpty());

        File frame = new File(activity.getFilesDir(), "frame.jpg");
        ScreenRecordingHelper.getInstance(activity).takeScreenshot(activity, frame.getPath());
        byte[] jpeg = Files.readAllBytes(frame.toPath());
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }
}
