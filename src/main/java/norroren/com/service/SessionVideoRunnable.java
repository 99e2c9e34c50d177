/*
 * Carries one session duration's arguments onto an AsyncTask thread and passes them to
 * VideoCreatorTask.createSessionVideo. The duration id is read from the SessionDuration object
 * only when run() executes. Because createSessionVideo is synchronized, queued runnables for
 * several durations build their videos one at a time.
 */
package norroren.com.service;

import norroren.com.model.SessionDuration;

class SessionVideoRunnable implements Runnable{
    final VideoCreatorTask task;
    final String sessionId;
    final int durationIndex;
    final SessionDuration sessionDuration;
    final long viewStartTime;
    final long viewEndTime;
    final int fps;
    final int crf;

    SessionVideoRunnable(VideoCreatorTask task, String sessionId, int sessionDurationIndex,
                         SessionDuration sessionDuration, long viewStartTime, long viewEndTime,
                         int fps, int crf){
        this.task = task;
        this.sessionId = sessionId;
        this.durationIndex = sessionDurationIndex;
        this.sessionDuration = sessionDuration;
        this.viewStartTime = viewStartTime;
        this.viewEndTime = viewEndTime;
        this.fps = fps;
        this.crf = crf;
    }

    @Override
    public void run() {
        task.createSessionVideo(this.sessionId, this.durationIndex, sessionDuration.getID(), this.viewStartTime, this.viewEndTime, this.fps, this.crf, sessionDuration);
    }
}
