package norroren.com.callback;

import android.app.Application;
import android.os.AsyncTask;

import norroren.com.Norroren;
import norroren.com.async_task.ViewStopTracker;
import norroren.com.module.session.SDKSession;
import norroren.com.module.session.SDKSessionDuration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Installs itself as the process-wide uncaught exception handler when constructed. It records the
 * first crash as an event and closes the current session duration, then hands every exception to
 * the handler that was installed before it.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Application application;
    private final Thread.UncaughtExceptionHandler defaultHandler;
    private boolean crashed = false;

    public CrashHandler(Application application) {
        this.application = application;
        // The previous handler is read before this one replaces it, so the usual crash handling
        // still runs after recording. Reading it afterwards would return this instance and make
        // the delegation recurse.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        // Only the first uncaught exception is recorded. Later ones skip recording and go straight
        // to the previous handler.
        if (!crashed){
            String message = ex.getMessage();
            String cause = (null != ex.getCause()) ? ex.getCause().getMessage() : null;
            String stackTrace="";
            try {
                StackTraceElement[] trace = ex.getStackTrace();
                int n = 0;
                // Only the first 50 stack trace elements are recorded.
                for (StackTraceElement traceElement : trace) {
                    // Frames beyond the first 50 are dropped, which bounds the size of the event
                    // property.
                    if (n >= 50){
                        break;
                    }
                    stackTrace = stackTrace + " File Name: " + traceElement.getFileName() + " Method Name: " + traceElement.getMethodName() + " Line Number: " + traceElement.getLineNumber() + "\n";
                    n++;
                }
            }catch(Exception e){
                Timber.e("crash handler inner Ex %s",e);
            }
            Timber.e("crash handler %s",message);
            // Track the crash as an event.
            HashMap<String, Object> props = new HashMap<>();
            props.put("message",message);
            if (null!=cause){
                props.put("cause",cause);
            }
            // Only an empty trace is shorter than 2 characters, so the property is left out only
            // when no frame was recorded.
            if (stackTrace.length()>1){
                props.put("stackTrace",stackTrace);
            }
            Norroren.track("App Crash",props);
            // Find out the current session
            SDKSession currentSession = LifecycleCallback.getInstance(application.getApplicationContext()).getSession();
            // Without a session there is no view or duration to end.
            if (currentSession != null) {
                Timber.d("Application crashed for session %s",currentSession.getSessionProperty().getSessionId());
                // Stop tracking the current view for this session.
                new ViewStopTracker(System.currentTimeMillis()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,currentSession);
                // Get the list of all session durations.
                List<SDKSessionDuration> currentSessionDurations=currentSession.getSessionDurations();
                // get the current session duration
                if (currentSessionDurations.size()>0){
                    // The last duration is the current one, and only its end time is set.
                    SDKSessionDuration currentSessionDuration = currentSessionDurations.get(currentSessionDurations.size() - 1);
                    Timber.d("Application crashed for session %s and session duration %s",currentSession.getSessionProperty().getSessionId(),currentSessionDuration.getDurationIndex());
                    // set the end time of the session duration to current time.
                    currentSessionDuration.setEndTime(System.currentTimeMillis());
                }else {
                    Timber.d("No session in scope");
                }
            }
            crashed = true;
        }

        // delegate to default handler after processing.
        if (defaultHandler != null) {
            // This runs for repeated crashes as well, so the previous handler sees every
            // exception.
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
