/*
 * A Timber tree that appends each log call as a comma-terminated JSON object to a file named after
 * the newest stored session's id, in the log storage directory. log passes the priority, tag and
 * message to a LogWriterTask run on a serial executor, so writes happen on the AsyncTask thread
 * pool one at a time and in call order. Write errors are caught and reported to Logcat.
 */
package norroren.com;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import norroren.com.helper.ScreenRecordingHelper;
import norroren.com.model.Session;

import com.orm.SugarRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

import org.json.JSONObject;

import timber.log.Timber;

public final class FileLoggingTree extends Timber.DebugTree {
    /**
     * Executor that runs file operations one at a time.
     */
    private static class SerialExecutor implements Executor {

        /**
         * Wrapped tasks waiting to run, in submission order; activeTask is the one handed to the
         * pool, or null when the executor is idle.
         */
        final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
        Runnable activeTask;

        public synchronized void execute(Runnable r) {
            // Each task is wrapped so the next one is scheduled in finally, after it ends, even
            // when it throws.
            tasks.offer(new Runnable() {
                public void run() {
                    try {
                        r.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            // If a task is already running, its finally block will pick this one up, so only an
            // idle executor starts it here.
            if (activeTask == null) {
                scheduleNext();
            }
        }

        //Schedule next task if there is no running task
        protected synchronized void scheduleNext() {
            // An empty queue sets activeTask back to null, which lets the next execute start the
            // chain again.
            if ((activeTask = tasks.poll()) != null) {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(activeTask);
            }
        }
    }

    private static final String TAG = FileLoggingTree.class.getSimpleName();
    // Log writes run one after another.
    private SerialExecutor executor = new SerialExecutor();
    private Context context;

    public FileLoggingTree(Context context) {
        this.context = context;
    }


    /**
     * Writes the log message to the current session's log file.
     */
    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        // The priority travels as a String because the task takes String parameters; it is parsed
        // back before the log type is chosen.
        new LogWriterTask().executeOnExecutor(executor, priority + "", tag, message);
    }

    /**
     * Task that appends one log entry to the latest session's log file.
     */
    private class LogWriterTask extends AsyncTask<String, Void, String> {

        /**
         * Writes log to file, creating the log storage directory if it does not exist
         */
        @Override
        protected String doInBackground(String... params) {
            try {
                File file = ScreenRecordingHelper.getInstance(context).getBaseLogStorageDirectory();
                if (!file.exists()) {
                    file.mkdir();
                    file.mkdirs();
                }

                String timestamp = new SimpleDateFormat("E MMM dd yyyy 'at' hh:mm:ss:SSS aaa", Locale.getDefault()).format(new Date());
                // Sessions come back newest id first; with none stored, get(0) throws and the
                // catch below drops the entry.
                List<Session> sessionList = SugarRecord.find(Session.class, "1", new String[0], null, "id DESC", null);
                Session session = sessionList.get(0);
                if (session == null) {
                    return null;
                }
                String sessionId = session.sessionId;
                String fileName = sessionId + ".json";
                File logFile = new File(ScreenRecordingHelper.getInstance(context).getBaseLogStorageDirectory() + "/" + fileName);
                Log.d("file logger", logFile.getAbsolutePath());
                if (!logFile.exists())
                    logFile.createNewFile();
                if (logFile.exists()) {
                    OutputStream fileOutputStream = new FileOutputStream(logFile, true);
                    // Only Log.DEBUG is written as debug; every other priority, including INFO and
                    // VERBOSE, is labelled error.
                    String logType = "error";
                    if (Integer.parseInt(params[0]) == Log.DEBUG) {
                        logType = "debug";
                    }
                    StringBuilder builder = new StringBuilder();
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("timestamp", timestamp);
                    jsonObj.put("class", params[1]);
                    jsonObj.put("message", params[2]);
                    jsonObj.put("log_type", logType);
                    builder.append(jsonObj.toString()).append(",");
                    // Closed even when the write fails, e.g. on a full disk.
                    try {
                        fileOutputStream.write(builder.toString().getBytes());
                    } finally {
                        fileOutputStream.close();
                    }
                }
            } catch (Exception e) {
                // Uses android.util.Log, since a Timber call here would reach this tree again and
                // queue another write.
                Log.e(TAG, "Error while logging into file : " + e);
            }
            return null;
        }
    }
}
