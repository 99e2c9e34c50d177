/*
 * Keeps one duration segment of a session in memory and mirrors it to a SessionDuration row, which
 * the constructor creates and saves. The constructor also moves the first SESSION_START event
 * timestamp for the session to the given start time. setViewStartTime, setViewEndTime and
 * setEndTime each update the row and save it at once.
 */
package norroren.com.module.session;

import norroren.com.Constant;
import norroren.com.norroren_interface.Session;
import norroren.com.model.SessionDuration;
import norroren.com.model.SessionEventTracker;

import com.orm.SugarRecord;

import java.util.List;

import timber.log.Timber;

public class SDKSessionDuration {
    private String sessionId;
    private long viewStartTime;
    private long viewEndTime;
    private long startTime;
    private long endTime;
    private long duration;
    private int durationIndex;
    private SessionDuration sessionDuration;

    public SDKSessionDuration(String sessionId, int durationIndex, long startTime) {
        this.sessionId = sessionId;
        this.durationIndex = durationIndex;
        this.startTime = startTime;
        this.viewStartTime = startTime;

        String eventName = Constant.EVENT.TYPE.SESSION_START.name();
        String where = "SESSION_ID = ? and event_name = ?";
        List<SessionEventTracker> event = SugarRecord.find(SessionEventTracker.class, where,
                new String[]{sessionId, eventName},
                null, null, null);

        // Only the first matching row is rewritten; with no SESSION_START event for this session
        // nothing changes.
        if (event.size() > 0) {
            SessionEventTracker eventTracker = event.get(0);
            eventTracker.eventTimestamp = startTime;
            eventTracker.save();
        }

        // The row starts with end time, duration and both view times at 0, although viewStartTime
        // in memory already equals startTime.
        this.sessionDuration = new SessionDuration(sessionId, this.startTime, this.endTime, this.duration, 0, 0, durationIndex);
        this.sessionDuration.save();
    }

    public long getID() {
        return this.sessionDuration.getID();
    }

    public String getSessionID() {
        return sessionId;
    }

    public int getDurationIndex() {
        return durationIndex;
    }

    public void setViewStartTime(long startTime) {
        this.viewStartTime = startTime;
        this.sessionDuration.viewStartTime = startTime;
        this.sessionDuration.save();
    }

    public long getViewStartTime() {
        return viewStartTime;
    }

    /**
     * Duration is measured from the view start: a view start of 1000 and an end of 4500 give 3500.
     * This is the only setter that writes the duration and the STOPPED status to the row.
     */
    public void setViewEndTime(long endTime) {
        this.viewEndTime = endTime;
        this.duration = endTime - viewStartTime;
        this.sessionDuration.duration = this.duration;
        this.sessionDuration.viewEndTime = endTime;
        this.sessionDuration.status = Session.SessionState.STOPPED.name();
        this.sessionDuration.save();
        Timber.d("setting status stopped ");
    }

    public long getViewEndTime() {
        return viewEndTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Here duration is measured from startTime instead and is kept only in memory; getDuration
     * returns whichever of the two setters ran last.
     */
    public void setEndTime(long endTime) {
        this.endTime = endTime;
        this.duration = endTime - startTime;
        // save data to orm
        this.sessionDuration.endTime = endTime;
        this.sessionDuration.save();
    }

    public long getDuration() {
        return duration;
    }

    @Override
    public String toString() {
        return "Start: " + startTime + "\n" +
                "End: " + endTime + "\n" +
                "Duration: " + duration + "\n";
    }
}
