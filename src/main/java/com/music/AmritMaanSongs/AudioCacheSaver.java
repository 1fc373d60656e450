/*
 * Turns the map registered for FILENAME into JSON text on the main thread, where the cache maps
 * live. It then hands that text to a SaveTask, which writes it in the background. The task's
 * result reaches WorkerTask.onPostExecute, which broadcasts it and stops this start.
 */
package com.music.AmritMaanSongs;

import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under FILENAME to the app-private file of that name.
 * Broadcasts SAVED, ERROR (nothing registered under the name, or the write failed) or CANCELLED,
 * each with FILENAME.
 */
public class AudioCacheSaver extends WorkerService {

    private class SaveTask extends WorkerTask {
        private final String filename;
        private final String json;

        SaveTask(Intent intent, int startId, String filename, String json) {
            super(intent, startId, "com.music.AmritMaanSongs.AudioCacheSaver.broadcast.CANCELLED");
            this.filename = filename;
            this.json = json;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                writeFile(filename, json);
                return "com.music.AmritMaanSongs.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException ex) {
                return "com.music.AmritMaanSongs.AudioCacheSaver.broadcast.ERROR";
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Comes before anything can fail, so even a start that ends in ERROR has entered the
        // foreground.
        startForeground();
        String filename = intent.getStringExtra("com.music.AmritMaanSongs.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
        String json = null;
        try {
            if (cache != null) {
                json = cache.toJson();
            }
        } catch (JSONException ex) {
            /* reported as ERROR */
        }
        SaveTask task = new SaveTask(intent, startId, filename, json);
        // A null json means there was no map under the name or toJson failed; the task then
        // finishes at once without running, so no file is written.
        if (json == null) {
            task.finish("com.music.AmritMaanSongs.AudioCacheSaver.broadcast.ERROR");
        } else {
            task.execute();
        }
        return START_NOT_STICKY;
    }
}
