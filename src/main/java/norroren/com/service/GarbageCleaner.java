package norroren.com.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import norroren.com.Norroren;
import norroren.com.task.GCTask;

import timber.log.Timber;

/**
 * Service that runs GCTask every 30 seconds on a handler.
 */
public class GarbageCleaner extends Service {
    // Service that periodically cleans garbage

    Handler handler;
    /**
     * Checked before each repost. Set when the task is removed or the service is destroyed.
     */
    boolean stopped;

    public GarbageCleaner() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.d("Garbage Cleaner Service Task Started.");
        stopped = false;
        // Each start makes a new handler and begins a new cycle. Runnables already posted on an
        // earlier handler stay queued.
        handler = new Handler();
        cleanRunnable.run();

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Timber.d("Garbage Cleaner Service Task Removed");
        stopped = true;
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // a stopped service cleans no more
        stopped = true;
        handler.removeCallbacks(cleanRunnable);
        stopSelf();
    }

    private final Runnable cleanRunnable = new Runnable() {
        @Override
        public void run() {
            Timber.d("Trying to clean garbage");

            // Returning before the repost ends the cycle until the service is started again.
            if (!Norroren.isInitialized) return;
            new GCTask(getBaseContext()).perform();

            if (!stopped) {
                handler.postDelayed(this, 30 * 1000); // 30sec to run garbage collection
            }
        }
    };
}
