/*
 * Sugar ORM row tying a file name and status to a session id and a duration index, with an
 * optional frame rate. The two constructors differ only in videoFPS: the four-argument one leaves
 * it at 0.0, so callers that have a frame rate must use the five-argument form.
 */
package norroren.com.model;

import com.orm.SugarRecord;

public class SessionFileTracker extends SugarRecord {
    public String fileName;
    public String status;
    public String sessionId;
    public int sessionDurationIndex;
    public double videoFPS;

    public SessionFileTracker() {}

    public SessionFileTracker(String fileName, String status, String sessionId, int sessionDurationIndex) {
        this.fileName = fileName;
        this.status = status;
        this.sessionId = sessionId;
        this.sessionDurationIndex = sessionDurationIndex;
    }

    public SessionFileTracker(String fileName, String status, String sessionId,
                              int sessionDurationIndex, double videoFPS) {
        this.fileName = fileName;
        this.status = status;
        this.sessionId = sessionId;
        this.sessionDurationIndex = sessionDurationIndex;
        this.videoFPS = videoFPS;
    }
}
