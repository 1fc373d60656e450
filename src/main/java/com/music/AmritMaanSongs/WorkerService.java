package com.music.AmritMaanSongs;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Base of the worker services that AudioCacheService starts: AudioCacheLoader, AudioCacheSaver,
 * FileDownloader and AudioCacheUpdater. The work of each start intent runs as a WorkerTask, files
 * and network in the background and the cache maps on the main thread; its result goes out as a
 * local broadcast with the extras of the intent, and the service stops when the work of its last
 * start is done. Work still running when the service is destroyed answers CANCELLED.
 */
public abstract class WorkerService extends Service {
    /**
     * Touched only on the main thread: tasks are built in onStartCommand and finished in
     * onPostExecute, onCancelled or onDestroy.
     */
    private final Set<WorkerTask> tasks = new HashSet<>();

    /**
     * doInBackground returns the action of the result broadcast; the work may add extras to result.
     */
    abstract class WorkerTask extends AsyncTask<Void, Long, String> {
        final Intent result = new Intent();
        private final int startId;
        private final String cancelledAction;

        WorkerTask(Intent intent, int startId, String cancelledAction) {
            result.addCategory(Intent.CATEGORY_DEFAULT);
            // Only the extras of the start intent are copied, not its action, so every broadcast
            // carries the extras it was started with.
            result.putExtras(intent);
            this.startId = startId;
            this.cancelledAction = cancelledAction;
            // In the set from construction on, so a task that is never executed must still call
            // finish to leave it.
            tasks.add(this);
        }

        @Override
        protected void onPostExecute(String action) {
            finish(action);
        }

        @Override
        protected void onCancelled(String action) {
            // Once a task is cancelled, AsyncTask calls this instead of onPostExecute, so each
            // task finishes exactly once.
            finish(cancelledAction);
        }

        /**
         * stopSelf(startId) stops the service only when startId is its latest start, so an earlier
         * start finishing leaves later work running.
         */
        final void finish(String action) {
            tasks.remove(this);
            broadcast(action);
            stopSelf(startId);
        }

        final void broadcast(String action) {
            // A new intent for each send, so setting the action leaves result unchanged, while
            // extras put on result later show up in later broadcasts.
            LocalBroadcastManager.getInstance(WorkerService.this).sendBroadcast(new Intent(result).setAction(action));
        }
    }

    /**
     * For a service started with startForegroundService, which must enter the foreground at once.
     */
    final void startForeground() {
        // Every worker service posts on the "audio_cache" channel under the same notification id.
        Notification notification = new NotificationCompat.Builder(this, "audio_cache")
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
        startForeground(R.id.audio_cache_notification, notification);
    }

    /**
     * Reads an app-private file, such as a cache file.
     */
    final String readFile(String filename) throws IOException {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(openFileInput(filename), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line gets a '\n' after it, so a file without a final newline gains one;
                // the JSON reads the same.
                text.append(line).append('\n');
            }
        }
        return text.toString();
    }

    final void writeFile(String filename, String text) throws IOException {
        // MODE_PRIVATE replaces the whole file rather than appending.
        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    @Override
    public void onDestroy() {
        // Iterates over a copy, since finishing a task removes it from the set. cancel(true)
        // interrupts the background work, and CANCELLED follows later on the main thread.
        for (WorkerTask task : new ArrayList<>(tasks)) {
            task.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Worker services are only started, never bound.
        return null;
    }
}
