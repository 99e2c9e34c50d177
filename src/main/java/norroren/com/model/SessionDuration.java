/*
 * Persists one timed stretch of a session as a Sugar ORM row, with plain and view start and end
 * times, a duration and an index. The constructor sets the status to STARTED. updateViewStartTime
 * and updateViewEndTime each write the plain and the view time and save at once, and the end
 * update also sets the status to STOPPED.
 */
package norroren.com.model;

import norroren.com.norroren_interface.Session;

import com.orm.SugarRecord;

public class SessionDuration extends SugarRecord {
    public String sessionID;
    public String status;
    public long startTime;
    public long viewStartTime;
    public long endTime;
    public long viewEndTime;
    public long duration;
    public int durationIndex;

    public SessionDuration() {
    }

    public SessionDuration(String sessionID, long startTime, long endTime, long duration, long viewStartTime, long viewEndTime, int durationIndex) {
        this.sessionID = sessionID;
        this.startTime = startTime;
        this.viewStartTime = viewStartTime;
        this.viewEndTime = viewEndTime;
        this.endTime = endTime;
        this.duration = duration;
        this.durationIndex = durationIndex;
        this.status = Session.SessionState.STARTED.name();
    }

    /**
     * Unboxes Sugar ORM's id, which is null until the row has been saved, so calling this before
     * save() throws.
     */
    public long getID() {
        return this.getId();
    }

    public void updateViewStartTime(long startTime) {
        this.viewStartTime = startTime;
        this.startTime = startTime;
        this.save();
    }

    public void updateViewEndTime(long endTime) {
        this.viewEndTime = endTime;
        this.endTime = viewEndTime;
        this.status = Session.SessionState.STOPPED.name();
        this.save();
    }

    public long getViewEndTime() {
        return viewEndTime;
    }

    public long getViewStartTime() {
        return viewStartTime;
    }
}
