package norroren.com.helper;

import norroren.com.norroren_interface.Session;
import norroren.com.model.ScreenShotTracker;
import norroren.com.model.SessionDuration;
import norroren.com.model.SessionEventTracker;
import norroren.com.model.SessionFileTracker;
import norroren.com.model.SessionProperty;

import com.orm.SugarRecord;

import java.util.List;

public class DBHelper {

    public static List<SessionEventTracker> getEventsByStatus(String status) {
        // Matches the status exactly. No ordering is given, so rows come back in database order.
        return SugarRecord.find(SessionEventTracker.class, "STATUS = ?", new String[]{status}, null, null, null);
    }

    public static List<ScreenShotTracker> getScreenshots() {
        // One row per session and duration index (grouped by both): each pair VideoCreatorTask
        // makes a video for, whose frames it reads from the duration's folder.
        return SugarRecord.find(ScreenShotTracker.class, null, null, "session_id, duration_index", null, null);
    }

    // Get Session Duration by SessionId and duration Index
    public static SessionDuration getSessionDuration(String sessionId, String durationIndex) {
        // Returns null when nothing matches. When several rows match, only the first returned is
        // used.
        List<SessionDuration> sessionDurations = SugarRecord.find(SessionDuration.class, " session_id = ? and duration_index = ?", new String[]{sessionId, durationIndex}, null, null, null);
        if (sessionDurations.isEmpty()) {
            return null;
        }
        return sessionDurations.get(0);
    }

    // Get the first Session Duration not in error state by SessionId and duration Index
    public static SessionDuration getValidSessionDuration(String sessionId, String durationIndex) {
        List<SessionDuration> sessionDurations = SugarRecord.find(SessionDuration.class, " session_id = ? and duration_index = ?", new String[]{sessionId, durationIndex}, null, null, null);
        if (sessionDurations.isEmpty()) return null;
        else
            for (SessionDuration sessionDuration : sessionDurations) {

                // Returns the first row in query order whose status is not ERROR. Returns null if
                // all matching rows are ERROR.
                if (!sessionDuration.status.equals(Session.SessionState.ERROR.name())) return sessionDuration;

            }

        return null;
    }

    //Get video file  by SessionId and duration Index
    public static List<SessionFileTracker> getVideoFiles(String sessionId, String durationIndex) {
        // This table names the column session_duration_index, not duration_index.
        return SugarRecord.find(SessionFileTracker.class, "session_id = ? and session_duration_index = ?", sessionId, durationIndex);
    }

    //Delete Screen shots by SessionId and duration Index
    public static void deleteScreenshots(String sessionId, String durationIndex) {
        // Removes every matching row, not just the first.
        SugarRecord.deleteAll(ScreenShotTracker.class, "session_id = ? and duration_index = ?", sessionId, durationIndex);
    }

    public static SessionProperty getSessionProperty(String sessionId) {
        // Returns null when nothing matches. When several rows match, the first one wins.
        List<SessionProperty> sessionProperties = SugarRecord.find(SessionProperty.class, "session_id = ?", sessionId);
        if (sessionProperties.isEmpty()) {
            return null;
        }
        return sessionProperties.get(0);
    }
}
