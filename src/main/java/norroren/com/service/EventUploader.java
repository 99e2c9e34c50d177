/*
 * Runs event uploads repeatedly while the service is started. onStartCommand loads the
 * configuration helper and runs the upload task once; the task then reposts itself on the handler,
 * and onDestroy removes any pending run. The events field holds the session array currently being
 * processed.
 */
package norroren.com.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import norroren.com.helper.ConfigureHelper;

import org.json.JSONArray;
import org.json.JSONException;

import timber.log.Timber;

public final class EventUploader extends Service {
    // Service to upload events

    ConfigureHelper configureHelper;
    Handler handler;
    JSONArray events;

    public EventUploader() {
        // Bound to the looper of the constructing thread, where every reposted upload runs.
        handler = new Handler();

    }

    private Runnable uploadTask = new UploadTask(this);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.d("Event Upload Service Start");
        // Must be set before the first run, because the task reads its configuration through this
        // field.
        configureHelper = ConfigureHelper.getInstance(getBaseContext());
        uploadTask.run();

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.d("Event Upload Destroyed. ");
        // a stopped service uploads no more
        handler.removeCallbacks(uploadTask);
        stopSelf();
    }


    /**
     * Starts at the current time and keeps any smaller "t", so an empty array yields now. An entry
     * with no readable "t" stays at -1 and is skipped. For 1500 and 1000 it returns 1000.
     */
    final long earliestEventTimestamp() {
        long eventTimestamp = System.currentTimeMillis();

        for (int i = 0; i < events.length(); i++) {
            long newEventTimestamp = -1L;
            try {
                newEventTimestamp = events.getJSONObject(i).getLong("t");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(newEventTimestamp == -1L || newEventTimestamp >= eventTimestamp) continue;
            eventTimestamp = newEventTimestamp;
        }

        return eventTimestamp;
    }
}
