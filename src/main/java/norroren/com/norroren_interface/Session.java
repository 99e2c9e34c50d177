package norroren.com.norroren_interface;

import android.content.Context;
import android.os.AsyncTask;

import norroren.com.Norroren;
import norroren.com.async_task.SessionStartTracker;
import norroren.com.async_task.SessionStopTracker;
import norroren.com.module.session.SDKSessionDuration;
import norroren.com.module.session.SDKSessionProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Life cycle of one recorded session: create, start, pause, resume and stop move its state and
 * call the matching hook of the subclass. Creating a session gives it a new id and property row;
 * starting and stopping track SESSION_START and SESSION_END.
 */
public abstract class Session {

    public enum SessionState {
        CREATED, STARTED, PAUSED, STOPPED, ERROR, CREATING_VIDEO
    }

    private Context context;
    private SDKSessionProperty sessionProperty;
    private List<SDKSessionDuration> sessionDurations = new ArrayList<>();
    private SessionState state = SessionState.CREATED;

    protected Session(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public SDKSessionProperty getSessionProperty() {
        return sessionProperty;
    }

    public List<SDKSessionDuration> getSessionDurations() {
        return sessionDurations;
    }

    public void addSessionDuration(SDKSessionDuration sessionDuration) {
        sessionDurations.add(sessionDuration);
    }

    public SessionState getState() {
        return state;
    }

    /**
     * A new session id, property row and session row; the durations of an earlier session are
     * dropped.
     */
    public void createSession() {
        sessionProperty = new SDKSessionProperty(context);
        sessionDurations = new ArrayList<>();
        new norroren.com.model.Session(sessionProperty.getSessionId()).save();
        state = SessionState.CREATED;
        onCreate();
    }

    public void startSession() {
        state = SessionState.STARTED;
        new SessionStartTracker(sessionProperty.getSessionStartEPOCH()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        onStart();
        Norroren.notifySessionDataIsAvailable();
    }

    public void pauseSession() {
        state = SessionState.PAUSED;
        onPause();
    }

    public void resumeSession() {
        state = SessionState.STARTED;
        onResume();
    }

    /**
     * A session stopped while paused (in the background) is halted, otherwise stopped.
     */
    public void stopSession() {
        SessionState previousState = state;
        state = SessionState.STOPPED;
        sessionProperty.saveSessionEndEPOCH();
        new SessionStopTracker(System.currentTimeMillis()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
        if (previousState == SessionState.PAUSED) {
            onHalt();
        } else {
            onStop();
        }
    }

    public abstract void onCreate();

    public abstract void onStart();

    public abstract void onPause();

    public abstract void onResume();

    public abstract void onStop();

    public abstract void onHalt();
}
