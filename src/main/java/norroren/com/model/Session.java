package norroren.com.model;

import com.orm.SugarRecord;

/**
 * One row per created session, newest last.
 */
public class Session extends SugarRecord {
    public String sessionId;

    public Session() {
    }

    public Session(String sessionId) {
        this.sessionId = sessionId;
    }
}
