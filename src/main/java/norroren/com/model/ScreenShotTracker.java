package norroren.com.model;

import com.orm.SugarRecord;

/**
 * One row per captured frame of a session duration.
 */
public class ScreenShotTracker extends SugarRecord {
    public String sessionID;
    public int durationIndex;
    public String path;

    public ScreenShotTracker() {
    }

    public ScreenShotTracker(String sessionID, int durationIndex, String path) {
        this.sessionID = sessionID;
        this.durationIndex = durationIndex;
        this.path = path;
    }
}
