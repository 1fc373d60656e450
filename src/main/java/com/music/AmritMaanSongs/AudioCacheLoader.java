package com.music.AmritMaanSongs;

import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME into the AudioCacheMap registered under that name,
 * registering a new one when there is none. Broadcasts LOADED, FILE_NOT_FOUND, ERROR or
 * CANCELLED, each with FILENAME and MERGE_AND_DELETE as it was started.
 */
public class AudioCacheLoader extends WorkerService {

    private class LoadTask extends WorkerTask {
        private final String filename;
        private String json;

        LoadTask(Intent intent, int startId) {
            super(intent, startId, "com.music.AmritMaanSongs.AudioCacheLoader.broadcast.CANCELLED");
            filename = intent.getStringExtra("com.music.AmritMaanSongs.extra.FILENAME");
        }

        @Override
        protected String doInBackground(Void... params) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // be reported apart from other read errors.
            try {
                json = readFile(filename);
                return "com.music.AmritMaanSongs.AudioCacheLoader.broadcast.LOADED";
            } catch (FileNotFoundException ex) {
                return "com.music.AmritMaanSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            } catch (IOException ex) {
                return "com.music.AmritMaanSongs.AudioCacheLoader.broadcast.ERROR";
            }
        }

        @Override
        protected void onPostExecute(String action) {
            // json stays null when the read failed, so the map is touched only after a good read,
            // and only here on the main thread where the cache maps are changed.
            if (json != null) {
                AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
                if (cache == null) {
                    // With no map under the name, a new one of default capacity and no delete
                    // listener is registered before the items are read into it.
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    AudioCacheService.registerCacheMap(filename, cache);
                }
                try {
                    cache.readJson(json);
                } catch (JSONException ex) {
                    // A malformed file reports ERROR, but the items read before the bad entry stay
                    // in the map.
                    action = "com.music.AmritMaanSongs.AudioCacheLoader.broadcast.ERROR";
                }
            }
            finish(action);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LoadTask task = new LoadTask(intent, startId);
        // a file that was merged into another one is not read again
        if (AudioCacheService.isNotFound(this, task.filename)) {
            // finish without execute: the task never runs, but finish still takes it out of the
            // task set and stops this start.
            task.finish("com.music.AmritMaanSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } else {
            task.execute();
        }
        return START_NOT_STICKY;
    }
}
