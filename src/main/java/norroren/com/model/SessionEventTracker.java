/*
 * Sugar ORM row for one tracked session event, found in queries by sessionId and eventName;
 * SDKSessionDuration looks up the SESSION_START row this way and rewrites its eventTimestamp.
 */
package norroren.com.model;

import com.orm.SugarRecord;

public class SessionEventTracker extends SugarRecord {
    public String sessionId;
    public String eventName;
    public int eventId;
    public String eventDetails;
    public int eventIndex;
    public long eventTimestamp;
    public String status;
    /**
     * Defaults to 0 when a row is built with the no-argument constructor and the field is never
     * set.
     */
    public int pageViewIndex = 0;

    public SessionEventTracker() {}

    public SessionEventTracker(String sessionId, String eventName, int eventId, String eventDetails,
                               int eventIndex, long eventTimestamp, String status,
                               int pageViewIndex) {
        this.sessionId = sessionId;
        this.eventName = eventName;
        this.eventId = eventId;
        this.eventDetails = eventDetails;
        this.eventIndex = eventIndex;
        this.eventTimestamp = eventTimestamp;
        this.status = status;
        this.pageViewIndex = pageViewIndex;
    }
}
