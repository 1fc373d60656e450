package com.music.AmritMaanSongs;

import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Action SET_DOWNLOADED: marks the song KEY downloaded to PATH in the cache file
 * AUDIO_CACHE_FILENAME, which is not the selected one, and writes that file. The song is marked in
 * the map registered under that name, or else in the items read from the file. Broadcasts SAVED,
 * ERROR or CANCELLED, each with the extras that it was started with.
 */
public class AudioCacheUpdater extends WorkerService {

    private class UpdateTask extends WorkerTask {
        private final String filename;
        private final String key;
        private final String path;
        private String json;

        UpdateTask(Intent intent, int startId) {
            super(intent, startId, "com.music.AmritMaanSongs.AudioCacheUpdater.broadcast.CANCELLED");
            filename = intent.getStringExtra("com.music.AmritMaanSongs.extra.AUDIO_CACHE_FILENAME");
            key = intent.getStringExtra("com.music.AmritMaanSongs.extra.KEY");
            path = intent.getStringExtra("com.music.AmritMaanSongs.extra.PATH");
        }

        /**
         * The file name comes from PATH: /x/AudioCache/b.mp3 gives b.mp3. The state is set last,
         * so the status listener sees downloaded and fileName already set.
         */
        private String setDownloaded(AudioCacheMap cache) throws JSONException {
            cache.setDownloaded(key, true);
            cache.setFileName(key, new File(path).getName());
            cache.setState(key, CacheItem.CacheItemState.DOWNLOADED);
            return cache.toJson();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                // json already set means the registered map was marked on the main thread.
                // Otherwise the file's items are read and marked here, and a missing file is an
                // IOException, so it reports ERROR and nothing is written.
                if (json == null) {
                    // the file's own items, which no other thread sees
                    AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    cache.readJson(readFile(filename));
                    json = setDownloaded(cache);
                }
                writeFile(filename, json);
                return "com.music.AmritMaanSongs.AudioCacheUpdater.broadcast.SAVED";
            } catch (IOException | JSONException ex) {
                return "com.music.AmritMaanSongs.AudioCacheUpdater.broadcast.ERROR";
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground();
        if ("com.music.AmritMaanSongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            UpdateTask task = new UpdateTask(intent, startId);
            // A registered map is marked and serialized now on the main thread, so the background
            // only writes the string.
            AudioCacheMap cache = AudioCacheService.getCacheMap(task.filename);
            try {
                if (cache != null) {
                    task.json = task.setDownloaded(cache);
                }
                task.execute();
            } catch (JSONException ex) {
                task.finish("com.music.AmritMaanSongs.AudioCacheUpdater.broadcast.ERROR");
            }
        } else {
            // Any other action stops this start at once, without a broadcast.
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }
}
