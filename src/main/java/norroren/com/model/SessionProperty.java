/*
 * Sugar record that keeps a session's identity, the user, platform, country and OS it ran on, its
 * start and end epoch times and the configuration it started with, all as plain public fields.
 */
package norroren.com.model;

import com.orm.SugarRecord;

/**
 * Persisted identity of a session and the configuration it started with.
 */
public class SessionProperty extends SugarRecord {
    public String token;
    public String identifier;
    public String sessionId;
    public String userId;
    public String platform;
    public String country;
    public String osSystem;
    /**
     * Both times are epoch values stored exactly as passed in; nothing here derives or checks
     * them.
     */
    public long sessionStartEPOCH;
    public long sessionEndEPOCH;
    public String sessionConfig;

    /**
     * Sugar builds rows it reads back through this empty constructor, so it must stay.
     */
    public SessionProperty() {
    }

    public SessionProperty(String token, String identifier, String sessionId, String userId, String platform,
                           String country, String osSystem, long sessionStartEPOCH, long sessionEndEPOCH,
                           String sessionConfig) {
        this.token = token;
        this.identifier = identifier;
        this.sessionId = sessionId;
        this.userId = userId;
        this.platform = platform;
        this.country = country;
        this.osSystem = osSystem;
        this.sessionStartEPOCH = sessionStartEPOCH;
        this.sessionEndEPOCH = sessionEndEPOCH;
        this.sessionConfig = sessionConfig;
    }
}
