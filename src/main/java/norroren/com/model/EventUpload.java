package norroren.com.model;

import com.orm.SugarRecord;

/**
 * Record of one event upload request and the backend's answer (or the failure).
 */
public class EventUpload extends SugarRecord {
    public String sessionId;
    public String jwt;
    public String events;
    public String message;
    public String result;
    public long timestamp;

    public EventUpload() {
    }

    public EventUpload(String sessionId, String jwt, String events, String message, String result, long timestamp) {
        this.sessionId = sessionId;
        this.jwt = jwt;
        this.events = events;
        this.message = message;
        this.result = result;
        this.timestamp = timestamp;
    }
}
