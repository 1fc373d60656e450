/*
 * Keeps a static registry from cache filenames to AudioCacheMap objects and treats one entry,
 * named by currentFileName, as the current cache behind the AudioCacheApi methods. Loading,
 * saving, downloading and cache-file updating are handed to separate services (AudioCacheLoader,
 * AudioCacheSaver, FileDownloader, AudioCacheUpdater) by intent, and their results come back as
 * local broadcasts to four inner receivers, which update shared fields and send this service's own
 * AudioCache broadcasts. A load requested while a save is in flight is parked in queuedFileName
 * and started when the saver reports SAVED, CANCELLED or ERROR. Each download started by
 * download() raises activeDownloads and keeps a foreground notification up. When tracked downloads
 * drain the count to zero, the cache is saved if lastUpdateTime is later than lastSaveTime and the
 * notification is removed.
 */
package com.music.AmritMaanSongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every AudioCacheApi item method delegates to the cache field and checks it for null first,
 * because onDestroy sets it to null.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Capacity handed to every AudioCacheMap this service creates: in the field initializer, in
     * onCreate and in selectCache for a filename with no registered map.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    // maps cache filenames to AudioCacheMap objects
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Stores a true flag in this service's private preferences under "notfound_" plus the
     * filename, so isNotFound reports the file from then on, also after a restart. For example,
     * "old" is stored under "notfound_old". A null or empty name writes nothing, and apply()
     * commits asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes and defaults to false when the key was never
     * written. An empty filename returns false without reading preferences.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                String key = "notfound_" + filename;
                result = prefs.getBoolean(key, false);
            }
        }
        return result;
    }

    /**
     * Keeps the registry that every instance shares, since the field is static. It is created on
     * first registration. A non-null cache replaces any map already held under that name, and a
     * null cache removes the entry. Null or empty names are ignored, which also keeps null keys
     * away from ConcurrentHashMap, which rejects them.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            // initialize static map if necessary
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                // register cache using filename as key
                cacheMaps.put(filename, cache);
            } else {
                // cache is not available
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null in three cases: the name is null or empty, nothing has been registered yet, or
     * no map is held under that name. Callers such as selectCache treat null as the cue to create
     * a new map.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        // check if filename parameter is valid
        if (filename != null && filename.length() > 0) {
            // check if static map was initialized
            if (cacheMaps != null) {
                // check if cache was mapped using this file name
                result = cacheMaps.get(filename);
            }
        }
        return result;
    }

    /**
     * Handles the four results AudioCacheLoader can broadcast. CANCELLED and non-merge
     * FILE_NOT_FOUND or ERROR are acted on only when their filename equals loadingFileName, so
     * results for a load this instance is not tracking are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.music.AmritMaanSongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.music.AmritMaanSongs.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // MERGE_AND_DELETE marks a load whose contents are folded into the current
                    // cache, after which the loaded file is deleted, instead of becoming the
                    // current cache.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.music.AmritMaanSongs.extra.MERGE_AND_DELETE", false);
                    boolean mergedAndDeleted = false;
                    if (mergeAndDelete) {
                        // A merge-and-delete result for the current file itself is skipped, and
                        // nothing is broadcast for it.
                        if (!filename.equals(currentFileName)) {
                            // check for cache for filename
                            AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
                            if (cache != null) {
                                cache.deleteListener = deleteListener;
                                cache.statusListener = statusListener;
                                // Merging happens only when the loaded map is a different object
                                // from the current one, so a map is never merged into itself.
                                if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                    // merge current cache into the cache for filename
                                    cache.merge(AudioCacheService.this.cache);
                                }
                                // The loaded map, now holding the merged entries, becomes current
                                // and is registered under currentFileName. For a moment the same
                                // object is held under both names, until the old name is removed
                                // below.
                                AudioCacheService.this.cache = cache;
                                registerCacheMap(currentFileName, AudioCacheService.this.cache);
                                // delete old audio cache file if it exists
                                File oldCacheFile = getFileStreamPath(filename);
                                final String oldCacheFilePath = oldCacheFile.getAbsolutePath();
                                if (oldCacheFile.exists()) {
                                    // Deletion runs through FileDeleteTask and its outcome is not
                                    // used, so a failed delete still leaves the file marked as not
                                    // found.
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void complete(boolean success) {
                                            // result of deleting the old file is ignored
                                        }
                                    });
                                    deleteTask.execute(oldCacheFilePath);
                                }
                                // keep from attempting to load the older file again after restarting app
                                markNotFound(AudioCacheService.this, filename);
                                // Drops the old name, so only currentFileName maps to the merged
                                // cache.
                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                mergedAndDeleted = true;
                            }
                        }
                        if (mergedAndDeleted) {
                            // Raising lastUpdateTime makes isChangedSinceSave true, so the next
                            // saveIfChanged writes the merged content into the current file.
                            lastUpdateTime = System.currentTimeMillis();
                            // broadcast message indicating that cache completed loading
                            broadcastLoaded(filename);
                        }
                    } else {
                        // check if filename is current file
                        if (filename.equals(currentFileName)) {
                            // With merge true, selectCache takes the map registered under this
                            // filename. If that map differs from the current cache, the current
                            // cache is merged into it before the swap, so items set before the
                            // load finished are carried over.
                            selectCache(filename, true);
                            // Marks the freshly selected cache as changed relative to
                            // lastSaveTime, so a later saveIfChanged writes it.
                            lastUpdateTime = System.currentTimeMillis();
                            // make sure that loading file name is cleared
                            if (filename.equals(queuedFileName)) {
                                // Clears the queue only when it still names this file, so a
                                // different file queued meanwhile stays queued.
                                queuedFileName = "";
                            }
                            broadcastLoaded(filename);
                            // Clearing loadingFileName lets a later loadCache for the same name
                            // start a new load instead of being taken for a duplicate.
                            loadingFileName = "";
                        }
                    }
                }
            } else {
                if ("com.music.AmritMaanSongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    String filename = intent.getStringExtra("com.music.AmritMaanSongs.extra.FILENAME");
                    // Only a cancel for the load this instance is tracking is reported. Others
                    // leave loadingFileName unchanged.
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastCancelled(filename);
                        loadingFileName = "";
                    }
                } else {
                    if ("com.music.AmritMaanSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                        String filename = intent.getStringExtra("com.music.AmritMaanSongs.extra.FILENAME");
                        boolean mergeAndDelete = intent.getBooleanExtra("com.music.AmritMaanSongs.extra.MERGE_AND_DELETE", false);
                        // A missing file during merge-and-delete is only recorded as not found.
                        // Nothing is broadcast, and loadingFileName is left alone because merge
                        // loads do not set it.
                        if (mergeAndDelete) {
                            // keep from attempting to load the older file again after restart of app
                            markNotFound(AudioCacheService.this, filename);
                        } else {
                            if (filename != null && filename.equals(loadingFileName)) {
                                broadcastError();
                                loadingFileName = "";
                            }
                        }
                    } else {
                        if ("com.music.AmritMaanSongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                            String filename = intent.getStringExtra("com.music.AmritMaanSongs.extra.FILENAME");
                            boolean mergeAndDelete = intent.getBooleanExtra("com.music.AmritMaanSongs.extra.MERGE_AND_DELETE", false);
                            // Errors from merge-and-delete loads are dropped. Only a tracked plain
                            // load reports an error and clears loadingFileName.
                            if (!mergeAndDelete) {
                                if (filename != null && filename.equals(loadingFileName)) {
                                    broadcastError();
                                    loadingFileName = "";
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. All three outcomes clear savingFileName and start a queued
     * load if one is waiting, but only SAVED moves lastSaveTime forward, so after CANCELLED or
     * ERROR the cache still counts as changed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.music.AmritMaanSongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.music.AmritMaanSongs.extra.FILENAME");
                // Results for any file other than the save in flight are ignored.
                if (filename != null && filename.equals(savingFileName)) {
                    // Changes stamped in lastUpdateTime after this moment count as unsaved. For
                    // example, an update at 1200 after a save at 1000 makes isChangedSinceSave
                    // true.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    // savingFileName has to be empty before loadCache runs below. Otherwise
                    // loadCache would see a save still in flight and put the file back into the
                    // queue.
                    savingFileName = "";
                    // check if there is a file waiting to be loaded
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        // loadCache clears queuedFileName itself when it starts this file. The
                        // assignment that follows covers the case where loadCache skipped it as a
                        // duplicate of loadingFileName.
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else {
                if ("com.music.AmritMaanSongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    String filename = intent.getStringExtra("com.music.AmritMaanSongs.extra.FILENAME");
                    if (filename != null && filename.equals(savingFileName)) {
                        broadcastCancelled(filename);
                        // Same order as for SAVED: the saving name is cleared first so the queued
                        // load can start.
                        savingFileName = "";
                        // check if there is a file waiting to be loaded
                        if (queuedFileName != null && queuedFileName.length() > 0) {
                            loadCache(queuedFileName);
                            queuedFileName = "";
                        }
                    }
                } else {
                    if ("com.music.AmritMaanSongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                        String filename = intent.getStringExtra("com.music.AmritMaanSongs.extra.FILENAME");
                        if (filename != null && filename.equals(savingFileName)) {
                            broadcastError();
                            // Same order as for SAVED, but an error broadcast is sent instead of
                            // SAVED.
                            savingFileName = "";
                            // check if there is a file waiting to be loaded
                            if (queuedFileName != null && queuedFileName.length() > 0) {
                                loadCache(queuedFileName);
                                queuedFileName = "";
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Tracks FileDownloader progress and results. A broadcast is handled for the current cache
     * when its AUDIO_CACHE_FILENAME equals currentFileName, or when its URI is already a key of
     * the current cache.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // check if download is for selected cache
            String audioCacheFilename = intent.getStringExtra("com.music.AmritMaanSongs.extra.AUDIO_CACHE_FILENAME");
            // download() puts currentFileName into the download intent as AUDIO_CACHE_FILENAME,
            // and this flag compares that name with the current one.
            boolean isSelectedCache = audioCacheFilename != null && audioCacheFilename.equals(currentFileName);

            if ("com.music.AmritMaanSongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.music.AmritMaanSongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // check if that download is for the selected cache or a pending download
                    if (isSelectedCache || cache.containsKey(fromUri)) {
                        String toPath = intent.getStringExtra("com.music.AmritMaanSongs.extra.TO_PATH");
                        // update state of download item
                        cache.setState(fromUri, CacheItem.CacheItemState.DOWNLOADING);
                        // Recording the URI as pending means the later DOWNLOADED, CANCELLED or
                        // ERROR broadcast treats it as a tracked download through isPending.
                        addPendingDownload(fromUri);
                        // broadcast message indicating file is being downloaded
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            // The DOWNLOADING check stands alone and this chain starts here. An action equals at
            // most one of these strings, so only one branch runs per broadcast.
            if ("com.music.AmritMaanSongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.music.AmritMaanSongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // check if that download is for the selected cache or a pending download
                    if (isSelectedCache || cache.containsKey(fromUri)) {
                        String toPath = intent.getStringExtra("com.music.AmritMaanSongs.extra.TO_PATH");
                        // update download status for audio item
                        cache.setDownloaded(fromUri, true);
                        cache.setState(fromUri, CacheItem.CacheItemState.DOWNLOADED);

                        // check if loading/playing should start right away after download is complete
                        boolean autoplay = intent.getBooleanExtra("com.music.AmritMaanSongs.extra.AUTOPLAY", false);
                        // Autoplay fires the caller's PendingIntent as soon as the file is on
                        // disk. A CanceledException is swallowed so the bookkeeping below still
                        // runs.
                        if (autoplay) {
                            // get pending intent for autoplay
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.music.AmritMaanSongs.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // trigger pending intent that will start playback when download is complete
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                /* ignore exception */
                                }
                            }
                        }

                        // check if pending intent should be handled
                        boolean handledPending = isSelectedCache;
                        if (!handledPending) {
                            // check if this is a pending download
                            handledPending = isPending(fromUri);
                        }
                        // remove from pending if that's how it was downloaded
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // broadcast message indicating file has been downloaded
                        broadcastDownloaded(fromUri, toPath);

                        // if a pending download was complete, decrement the active download count
                        if (handledPending) {
                            // The count is clamped at zero. With one active download it goes 1 to
                            // 0, the cache is saved if changed and the foreground notification is
                            // removed. From 0 it would go to -1 and is reset to 0, which gives the
                            // same outcome.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                // no active downloads so save cache
                                activeDownloads = 0;
                                saveIfChanged();
                                // and stop foreground notification service
                                stopForeground(true);
                            }
                        }
                    }
                    // if this is not related to selected cache, update the audio file status in the cache where it belongs
                    if (!isSelectedCache) {
                        final String toPath = intent.getStringExtra("com.music.AmritMaanSongs.extra.TO_PATH");
                        if (audioCacheFilename != null && audioCacheFilename.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0) {
                            // start updater to set the downloaded status in the cache file
                            Intent updaterIntent = new Intent("com.music.AmritMaanSongs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // copy extras from download complete intent
                            updaterIntent.putExtras(intent.getExtras());

                            // Written after putExtras so these values win over anything copied
                            // from the download intent.
                            updaterIntent.putExtra("com.music.AmritMaanSongs.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.music.AmritMaanSongs.extra.KEY", fromUri);
                            // ContextCompat starts a foreground service on Android O and later and
                            // falls back to startService below that.
                            updaterIntent.putExtra("com.music.AmritMaanSongs.extra.PATH", toPath);
                            // use foreground service because app will likely be in background
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else {
                if ("com.music.AmritMaanSongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                    String fromUri = intent.getStringExtra("com.music.AmritMaanSongs.extra.FROM_URI");
                    if (fromUri != null && fromUri.length() > 0) {
                        // check if that download is for the selected cache or a pending download
                        if (isSelectedCache || cache.containsKey(fromUri)) {
                            // Both sizes default to 0 when the downloader leaves them out.
                            long progressBytes = intent.getLongExtra("com.music.AmritMaanSongs.extra.PROGRESS_BYTES", 0);
                            long totalBytes = intent.getLongExtra("com.music.AmritMaanSongs.extra.TOTAL_BYTES", 0);
                            String toPath = intent.getStringExtra("com.music.AmritMaanSongs.extra.TO_PATH");
                            // The label shown is the last path segment, with '/' tried first and
                            // '\\' as the fallback. For example, "/data/files/song.mp3" gives
                            // "song.mp3"; a path with neither separator is shown whole; a null
                            // path shows "".
                            String filename = "";
                            // extract filename from path
                            if (toPath != null) {
                                filename = toPath;
                                String separator = "/";
                                int separatorPosition = toPath.lastIndexOf(separator.charAt(0));
                                if (separatorPosition < 0) {
                                    separator = "\\";
                                    separatorPosition = toPath.lastIndexOf(separator.charAt(0));
                                }
                                if (separatorPosition >= 0) {
                                    filename = toPath.substring(separatorPosition + 1);
                                }
                            }
                            // Update notification with progress
                            Notification progressNotification = getNotificationBuilder()
                                    .setContentText(filename)
                                    .setProgress((int) totalBytes, (int) progressBytes, false)
                                    .build();
                            // The id matches the one used by startForeground, so the foreground
                            // notification is updated in place rather than a second one being
                            // added.
                            notificationManager.notify(R.id.audio_download_notification, progressNotification);
                        }
                    }
                } else {
                    if ("com.music.AmritMaanSongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                        String fromUri = intent.getStringExtra("com.music.AmritMaanSongs.extra.FROM_URI");
                        if (fromUri != null && fromUri.length() > 0) {
                            // check if that download is for the selected cache
                            if (isSelectedCache || cache.containsKey(fromUri)) {
                                // update state of download item
                                cache.setState(fromUri, CacheItem.CacheItemState.CANCELLED);
                                // check if pending intent should be handled
                                boolean handledPending = isSelectedCache;
                                if (!handledPending) {
                                    // check if this is a pending download
                                    handledPending = isPending(fromUri);
                                }
                                if (handledPending) {
                                    // remove from pending downloads
                                    if (pendingDownloads != null) {
                                        pendingDownloads.remove(fromUri);
                                        if (pendingDownloads.isEmpty()) {
                                            pendingDownloads = null;
                                        }
                                    }
                                    // decrement active download count
                                    activeDownloads--;
                                    if (activeDownloads <= 0) {
                                        // no active downloads so save cache
                                        activeDownloads = 0;
                                        saveIfChanged();
                                        // and stop foreground notification service
                                        stopForeground(true);
                                    }
                                }
                            }
                        }
                    } else {
                        if ("com.music.AmritMaanSongs.FileDownloader.broadcast.ERROR".equals(action)) {
                            String fromUri = intent.getStringExtra("com.music.AmritMaanSongs.extra.FROM_URI");
                            if (fromUri != null && fromUri.length() > 0) {
                                // check if that download is for the selected cache or a pending download
                                if (isSelectedCache || cache.containsKey(fromUri)) {
                                    // update state of download item
                                    cache.setState(fromUri, CacheItem.CacheItemState.ERROR);
                                    // With a message, the text goes out in the FILE extra of an
                                    // ERROR broadcast. Without one, broadcastError sends FILE as
                                    // an empty string.
                                    String errorMessage = intent.getStringExtra("com.music.AmritMaanSongs.extra.ERROR_MESSAGE");
                                    if (errorMessage != null && errorMessage.length() > 0) {
                                        // broadcast error message
                                        Intent errorIntent = new Intent();
                                        errorIntent.setAction("com.music.AmritMaanSongs.AudioCache.broadcast.ERROR");
                                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        errorIntent.putExtra("com.music.AmritMaanSongs.extra.FILE", errorMessage);
                                        localBroadcastManager.sendBroadcast(errorIntent);
                                    } else {
                                        // broadcast generic error message
                                        broadcastError();
                                    }
                                    // check if pending intent should be handled
                                    boolean handledPending = isSelectedCache;
                                    if (!handledPending) {
                                        // check if this is a pending download
                                        handledPending = isPending(fromUri);
                                    }
                                    // The error path releases the download from pendingDownloads
                                    // and activeDownloads the same way as completion and cancel,
                                    // so a failed download does not hold the notification.
                                    if (handledPending) {
                                        // remove from pending downloads
                                        if (pendingDownloads != null) {
                                            pendingDownloads.remove(fromUri);
                                            if (pendingDownloads.isEmpty()) {
                                                pendingDownloads = null;
                                            }
                                        }
                                        // decrement active download count
                                        activeDownloads--;
                                        if (activeDownloads <= 0) {
                                            // no active downloads so save cache
                                            activeDownloads = 0;
                                            saveIfChanged();
                                            // and stop foreground notification service
                                            stopForeground(true);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results of the AudioCacheUpdater started for downloads that belong to a non-selected
     * cache. Unlike the downloader receiver, only URIs in pendingDownloads change activeDownloads
     * here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.music.AmritMaanSongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.music.AmritMaanSongs.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    final String toPath = intent.getStringExtra("com.music.AmritMaanSongs.extra.PATH");
                    // check if autoplay is required
                    boolean autoplay = intent.getBooleanExtra("com.music.AmritMaanSongs.extra.AUTOPLAY", false);
                    // For updater-handled downloads, autoplay is read from this broadcast's own
                    // AUTOPLAY and AUTOPLAY_INTENT extras and fires after the cache file has been
                    // updated.
                    if (autoplay) {
                        // trigger pending intent
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.music.AmritMaanSongs.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                /* ignore exception */
                            }
                        }
                    }
                    boolean handledPending = false;
                    // check if this is a pending download
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        handledPending = true;
                    }
                    // broadcast message indicating file has been downloaded
                    broadcastDownloaded(fromUri, toPath);
                    if (handledPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            // no active downloads so save if necessary
                            activeDownloads = 0;
                            saveIfChanged();
                            // stop foreground notification service
                            stopForeground(true);
                        }
                    }
                }
            } else {
                // A cancel or error from the updater only releases pending bookkeeping and
                // broadcasts nothing, so the cache file may still lack the downloaded flag.
                if ("com.music.AmritMaanSongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                    String fromUri = intent.getStringExtra("com.music.AmritMaanSongs.extra.KEY");
                    if (fromUri != null && fromUri.length() > 0) {
                        boolean handledPending = false;
                        // check if this is a pending download
                        if (isPending(fromUri)) {
                            // remove from pending downloads
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            handledPending = true;
                        }
                        if (handledPending) {
                            // decrement active download count
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                // no active downloads so save cache
                                activeDownloads = 0;
                                saveIfChanged();
                                // and stop foreground notification service
                                stopForeground(true);
                            }
                        }
                    }
                } else {
                    if ("com.music.AmritMaanSongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                        String fromUri = intent.getStringExtra("com.music.AmritMaanSongs.extra.KEY");
                        if (fromUri != null && fromUri.length() > 0) {
                            boolean handledPending = false;
                            // check if this is a pending download
                            if (isPending(fromUri)) {
                                // remove from pending downloads
                                if (pendingDownloads != null) {
                                    pendingDownloads.remove(fromUri);
                                    if (pendingDownloads.isEmpty()) {
                                        pendingDownloads = null;
                                    }
                                }
                                handledPending = true;
                            }
                            if (handledPending) {
                                // decrement active download count
                                activeDownloads--;
                                if (activeDownloads <= 0) {
                                    // no active downloads so save cache
                                    activeDownloads = 0;
                                    saveIfChanged();
                                    // and stop foreground notification service
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Notification objects and instance variables
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder. It is shared by download() and by progress updates,
     * so content text set by one carries over to the next build until it is changed.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the foreground notification; raised per download that download()
     * starts, lowered as tracked downloads finish.
     */
    private int activeDownloads;

    // Notification helper methods

    private NotificationCompat.Builder getNotificationBuilder() {
        // check if notification builder was already created
        if (notificationBuilder == null) {
            // create the notification builder
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        // The builder is created once on channel "audio_cache", which onCreate registers on
        // Android O and later, and then reused. It is ongoing and alerts only once, so repeated
        // progress updates do not sound again.
        return notificationBuilder;
    }

    /**
     * Each call counts one download and reuses the same notification id, so overlapping downloads
     * share a single foreground notification instead of stacking several.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // Helper methods

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URIs whose end broadcasts this instance treats as tracked. The set is null while empty, and
     * the receivers reset it to null whenever it empties.
     */
    private Set<String> pendingDownloads;
    /**
     * Non-empty only while a save is in flight. It blocks duplicate saves in startSaver and makes
     * loadCache queue instead of starting.
     */
    private String savingFileName;
    /**
     * Milliseconds from System.currentTimeMillis when the last SAVED arrived. It starts at 0.
     */
    private long lastSaveTime;
    /**
     * Stamped on every status change and every completed load or merge. Together with lastSaveTime
     * it decides whether a save is needed.
     */
    private long lastUpdateTime;
    /**
     * Registry key of the current cache. It is also sent as AUDIO_CACHE_FILENAME with each
     * download, so the receiver can tell which cache a result belongs to.
     */
    String currentFileName = "";
    /**
     * Set by loadCache while a load is running and cleared when that load finishes, is cancelled
     * or fails. Cancel and error broadcasts for any other name are ignored.
     */
    private String loadingFileName;
    /**
     * Holds at most one waiting filename, so a second load requested during the same save replaces
     * the first.
     */
    private String queuedFileName = "";
    private AudioCacheApi.StatusListener listener;

    /**
     * Lets a bound client hear of every status change; null stops it.
     */
    public final void setStatusListener(AudioCacheApi.StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Compares timestamps, for example update 5000 against save 4000 gives true. Both start at 0,
     * so a fresh instance reports no change until something stamps lastUpdateTime.
     */
    private boolean isChangedSinceSave() {
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Saves the current cache under currentFileName. startSaver ignores an empty name and a save
     * already in flight for the same name.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Set semantics keep each URI once, so adding a URI that is already pending has no effect.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Returns false for a null URI or while no downloads are pending, so no caller has to check
     * for null first.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Starts AudioCacheLoader for a non-empty name unless the same name is already loading. When a
     * broadcast is delayed, repeated requests for one file therefore start only one load.
     */
    final void loadCache(final String filename) {
        if (filename != null && filename.length() > 0) {
            // check that this is not a duplicate in case of delay in receiving broadcast
            if (!filename.equals(loadingFileName)) {
                // During a save the name is parked instead of loaded, so the load does not run
                // alongside the saver for the same cache.
                if (savingFileName != null && savingFileName.length() > 0) {
                    // wait for the save in flight; the saver receiver starts this load
                    queuedFileName = filename;
                    return;
                }
                // start audio cache loader
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.music.AmritMaanSongs.extra.FILENAME", filename);
                // Set before startService, so a second call made before the service runs is taken
                // as a duplicate.
                loadingFileName = filename;
                startService(loaderIntent);
                if (filename.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Switches the current cache to the map registered under filename. With no registered map, a
     * new empty map is created, registered and loaded, and the merge flag is not used, so the
     * previous cache's items are not carried into it.
     */
    final void selectCache(String filename, boolean merge) {
        // get cache object for that filename if one exists
        AudioCacheMap selectedCache = AudioCacheService.getCacheMap(filename);
        if (selectedCache == null) {
            // create a new cache object
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            // add that new cache as an entry in the cache map for future reference
            registerCacheMap(filename, cache);
            // Loading a file that is not registered yet ends in a LOADED broadcast, which calls
            // back into selectCache with merge set.
            loadCache(filename);
        } else {
            // Rewires the listeners so that deletes and status changes from this map reach this
            // instance, even if another instance wired them before.
            selectedCache.deleteListener = deleteListener;
            selectedCache.statusListener = statusListener;
            if (merge) {
                if (cache != null) {
                    if (selectedCache != cache) {
                        selectedCache.merge(cache);
                    }
                }
            }
            cache = selectedCache;
        }
        // currentFileName is updated in both branches, after the cache field, so the two always
        // name the same cache once this method returns.
        currentFileName = filename;
    }

    /**
     * Starts AudioCacheSaver for a non-empty name and a non-null map unless that name is already
     * being saved. Only the filename goes into the intent, so the map is registered under that
     * name first, where getCacheMap can find it.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        // check filename
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                // check that this is not a duplicate in case of delay in receiving broadcast
                if (!filename.equals(savingFileName)) {
                    // save cache to audio cache file
                    Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                    // register cache map if it is not already registered
                    AudioCacheService.registerCacheMap(filename, cache);
                    // start save operation using file name
                    saverIntent.putExtra("com.music.AmritMaanSongs.extra.FILENAME", filename);
                    // Set before the service starts, so a repeated request is skipped until the
                    // saver receiver clears the name.
                    savingFileName = filename;
                    ContextCompat.startForegroundService(this, saverIntent);
                }
            }
        }
    }

    // Deletion callback used by AudioCacheMap for managing download files
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        // Turns AudioCacheMap delete results into DELETED or ERROR broadcasts. onDestroy also
        // compares maps against this listener's identity to find the ones still wired to this
        // instance.
        @Override
        public void complete(String fromUri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }};

    /**
     * Field initializers run in textual order, so deleteListener is already assigned here.
     * statusListener is declared further down and would still be null at this point, which is why
     * onCreate attaches it.
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    // Status callback used by AudioCacheMap
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        // Every status change stamps lastUpdateTime, so the next saveIfChanged writes the cache.
        // The change is then broadcast and passed to the bound listener if one is set.
        @Override
        public void onStatusChange(String fromUri, CacheItem.CacheItemState newState) {
            lastUpdateTime = System.currentTimeMillis();
            broadcastStateChanged(fromUri, newState);
            if (listener != null) {
                listener.onStatusChange(fromUri, newState);
            }
        }
    };

    // AudioCache methods

    @Override
    public final void setItemSize(String fromUri, int size) {
        // Like the other item methods below, this does nothing while the cache is null, after
        // onDestroy.
        if (cache != null) {
            cache.setSize(fromUri, size);
        }
    }

    @Override
    public final void updateItem(String fromUri, int size, CacheItem.CacheItemState state) {
        if (cache != null) {
            cache.update(fromUri, size, state);
        }
    }

    @Override
    public final void setItemState(String fromUri, CacheItem.CacheItemState state) {
        if (cache != null) {
            cache.setState(fromUri, state);
        }
    }

    /**
     * Returns "" while there is no cache, so callers always receive a non-null string.
     */
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    public final void setItemDownloaded(String fromUri, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(fromUri, downloaded);
        }
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        if (cache != null) {
            return cache.get(fromUri);
        }
        // With no cache, an empty CacheItem is returned instead of null.
        return CacheItem.empty();
    }

    @Override
    public final boolean containsItem(String fromUri) {
        boolean result = false;
        if (cache != null) {
            result = cache.containsKey(fromUri);
        }
        return result;
    }

    @Override
    public final boolean isDownloaded(String fromUri) {
        boolean result = false;
        if (cache != null) {
            result = cache.isDownloaded(fromUri);
        }
        return result;
    }

    @Override
    public final String getItemPath(String fromUri) {
        String result = "";
        if (cache != null) {
            result = cache.getPath(fromUri);
        }
        return result;
    }

    @Override
    public final String getItemFileName(String fromUri) {
        String result = "";
        if (cache != null) {
            result = cache.getFileName(fromUri);
        }
        return result;
    }

    @Override
    public final boolean queueDownload(String fromUri) {
        // A queued download never overwrites, does not autoplay and carries no PendingIntent.
        return download(fromUri, false, false, null);
    }

    @Override
    public final boolean download(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingAutoplay) {
        boolean result = false;
        // check if this is already a pending download
        if (isPending(fromUri)) {
            // indicate successful queuing
            result = true;
        } else {
            // assume that queuing will not be successful
            boolean queued = false;
            // show foreground notification to keep downloads active after app is closed
            NotificationCompat.Builder builder = getNotificationBuilder();
            // Clears text left over from a progress update, so a new download's notification does
            // not show an old file name.
            builder.setContentText("");
            Notification downloadNotification = builder.build();
            // check parameters
            if (cache != null && fromUri != null && fromUri.length() > 0) {
                // check if download is already complete and not overwriting
                boolean callbackComplete = false;
                String toPath = "";
                // A downloaded flag is trusted only if the file still exists. If the flag is set
                // but the file is gone, the code falls through to a fresh download.
                if (!overwrite) {
                    if (cache.isDownloaded(fromUri)) {
                        toPath = cache.getPath(fromUri);
                        File f = new File(toPath);
                        if (f.exists()) {
                            // mark ready
                            cache.setState(fromUri, CacheItem.CacheItemState.READY);
                            callbackComplete = true;
                            // broadcast message indicating file is already in the cache
                            broadcastAlreadyInCache(fromUri, toPath);
                            // the download is already complete
                            queued = true;
                        }
                    }
                }
                if (!callbackComplete) {
                    // Without connectivity nothing is queued, no notification is shown and the
                    // method returns false.
                    if (ConnectivityChecker.isAvailable()) {
                        // change item status to queued
                        cache.setState(fromUri, CacheItem.CacheItemState.QUEUED);
                        // create the download cache directory path if necessary
                        File dir = new File(cache.getDirectory());
                        // mkdirs returns false when the directory already exists. The result is
                        // not checked; its only job is to make sure the directory is there.
                        dir.mkdirs();
                        // get download file name for the item
                        toPath = cache.generateFileName(fromUri);
                        cache.setFileName(fromUri, toPath);
                        // create intent to download file from URI
                        Intent downloadIntent = new Intent(this, FileDownloader.class);
                        downloadIntent.putExtra("com.music.AmritMaanSongs.extra.FROM_URI", fromUri);
                        downloadIntent.putExtra("com.music.AmritMaanSongs.extra.TO_PATH", cache.getPath(fromUri));
                        downloadIntent.putExtra("com.music.AmritMaanSongs.extra.ACCEPT_HEADER", "audio/*");
                        downloadIntent.putExtra("com.music.AmritMaanSongs.extra.AUTOPLAY", autoplay);
                        // The receiver compares this name with currentFileName when results
                        // arrive. If the current cache changes before then, the result is sent to
                        // AudioCacheUpdater instead of being applied in memory.
                        downloadIntent.putExtra("com.music.AmritMaanSongs.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        downloadIntent.putExtra("com.music.AmritMaanSongs.extra.TIMESTAMP", System.currentTimeMillis());
                        if (pendingAutoplay != null) {
                            downloadIntent.putExtra("com.music.AmritMaanSongs.extra.AUTOPLAY_INTENT", pendingAutoplay);
                        }
                        downloadIntent.putExtra("com.music.AmritMaanSongs.extra.OVERWRITE", false);
                        // HTML responses are listed as unacceptable, so a web page served in place
                        // of audio is not stored as the file.
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        unacceptableMimeTypes.add("text/html");
                        downloadIntent.putStringArrayListExtra("com.music.AmritMaanSongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                        // Shown and counted only for a download that is started, whose end lowers
                        // the count again.
                        showForegroundNotification(downloadNotification);
                        // The URI is marked pending only after the service has been started, and
                        // the count was already raised by showForegroundNotification.
                        startService(downloadIntent);
                        // add to list of downloads initiated from this object
                        addPendingDownload(fromUri);
                        queued = true;
                    }
                }
            }
            result = queued;
        }
        return result;
    }

    @Override
    public final boolean delete(final String fromUri) {
        boolean result = false;
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (ConnectivityChecker.isAvailable()) {
                    // check if that file was downloaded
                    if (cache.isDownloaded(fromUri)) {
                        final String toPath = cache.getPath(fromUri);
                        if (toPath != null && toPath.length() > 0) {
                            File f = new File(toPath);
                            if (f.exists()) {
                                // delete the file
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback(){
                                    @Override
                                    public void complete(boolean success) {
                                        if (success) {
                                            // clear downloaded flag
                                            cache.setDownloaded(fromUri, false);
                                            // mark ready for download
                                            cache.setState(fromUri, CacheItem.CacheItemState.READY);
                                            // broadcast a message indicating the file was deleted
                                            broadcastDeleted(fromUri, toPath);
                                        } else {
                                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                        }
                                    }
                                });
                                task.execute(toPath);
                            } else {
                                // file doesn't exist
                                cache.setDownloaded(fromUri, false);
                                cache.setState(fromUri, CacheItem.CacheItemState.READY);
                            }
                        }
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /* Service controls */

    @Override
    public void onCreate() {
        // do the usual stuff
        super.onCreate();

        // Must be set before the receivers below are registered and before any broadcast helper
        // runs, since every one of them uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Gives the static ConnectivityChecker a context that outlives this service, for the
        // isAvailable checks in download and delete.
        ConnectivityChecker.context = getApplicationContext();

        // initialize notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channel id "audio_cache" matches the builder's. Creating a channel that already
            // exists does not add a second one, so doing this on every onCreate is harmless.
            int importance = NotificationManager.IMPORTANCE_LOW;
            CharSequence audioManagerChannelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", audioManagerChannelName, importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false /* lights */);
            notificationChannel.enableVibration(false /* vibration */);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // create the descriptor container for the downloaded items
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            // After an earlier onDestroy set the cache to null, or when it holds
            // AudioCacheMap.EMPTY, a fresh map is created so the API methods have something to act
            // on.
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // The status listener is attached here because it is not yet assigned when the field
        // initializer builds the first map.
        cache.statusListener = statusListener;
        // check if receivers need to be registered
        IntentFilter filter;
        // Each receiver is registered at most once per instance, guarded by its null field, which
        // onDestroy clears again after unregistering.
        if (downloaderReceiver == null) {
            // register downloader broadcast receiver to update notifications, etc
            filter = new IntentFilter("com.music.AmritMaanSongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.music.AmritMaanSongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.music.AmritMaanSongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.music.AmritMaanSongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.music.AmritMaanSongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            // register cache saver broadcast receiver to check save status
            filter = new IntentFilter("com.music.AmritMaanSongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.music.AmritMaanSongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.music.AmritMaanSongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // savingFileName is initialized here, so the empty checks in loadCache and startSaver
            // see "" rather than null.
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            // register cache loader broadcast receiver to check loaded status
            filter = new IntentFilter("com.music.AmritMaanSongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.music.AmritMaanSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.music.AmritMaanSongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.music.AmritMaanSongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            // loadingFileName starts empty, so the first loadCache for any name is not taken as a
            // duplicate.
            loadingFileName = "";
        }
        if (updaterReceiver == null) {
            // register updater broadcast receiver to handle background completion, etc
            filter = new IntentFilter("com.music.AmritMaanSongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.music.AmritMaanSongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.music.AmritMaanSongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so this instance does not handle that
        // save's result.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the saving name before saveIfChanged means startSaver's duplicate check
            // cannot skip the final save.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // save if cache has changed during service life
        saveIfChanged();
        // Listeners are detached so the map no longer calls back into this destroyed instance.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // caches selected earlier stay registered, so those still wired to this instance are
        // detached as well
        if (cacheMaps != null) {
            // Maps still carrying this instance's delete listener were wired by selectCache or the
            // loader receiver. Matching by listener identity leaves alone any map owned by another
            // instance.
            for (AudioCacheMap registered : cacheMaps.values()) {
                if (registered.deleteListener == deleteListener) {
                    registered.statusListener = null;
                    registered.deleteListener = null;
                }
            }
        }
        // After this, every API method returns its empty default until onCreate creates a new map.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // do the usual stuff
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // handles start command
        String action = intent.getAction();
        // The intent and its action are assumed non-null here. START and SET_ITEM do nothing
        // beyond starting the service.
        if (action.equals("com.music.AmritMaanSongs.AudioCache.action.START")) {
            // check for intent action that indicates service has been started

        } else if (action.equals("com.music.AmritMaanSongs.AudioCache.action.SAVE_CACHE")) {
            // check for intent action to save cache
            String filename = intent.getStringExtra("com.music.AmritMaanSongs.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file. If both are empty,
            // startSaver does nothing.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.music.AmritMaanSongs.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save runs only when lastUpdateTime is later than
            // lastSaveTime.
            if (!onlyIfChanged || isChangedSinceSave()) {
                save(filename);
            }

        } else if (action.equals("com.music.AmritMaanSongs.AudioCache.action.LOAD_CACHE")) {
            // check for intent action to load cache
            String filename = intent.getStringExtra("com.music.AmritMaanSongs.extra.FILENAME");
            // Same fallback as SAVE_CACHE. loadCache ignores an empty result and a name that is
            // already loading.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            loadCache(filename);

        } else if (action.equals("com.music.AmritMaanSongs.AudioCache.action.SET_ITEM")) {
            // check for action to set audio metadata

        } else if (action.equals("com.music.AmritMaanSongs.AudioCache.action.DOWNLOAD")) {
            // check for intent action to download file
            String fromUri = intent.getStringExtra("com.music.AmritMaanSongs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.music.AmritMaanSongs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.music.AmritMaanSongs.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.music.AmritMaanSongs.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped; the outcome reaches listeners only through the
            // broadcasts.
            download(fromUri, overwrite, autoplay, pendingIntent);

        } else if (action.equals("com.music.AmritMaanSongs.AudioCache.action.DELETE")) {
            // check for intent action to delete file
            String fromUri = intent.getStringExtra("com.music.AmritMaanSongs.extra.FROM_URI");
            // The result is dropped here as well; the outcome is broadcast asynchronously.
            delete(fromUri);

        }

        // return start not sticky flag
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // do the usual stuff
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind instead of onBind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // allow rebinding
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // get a binder useful for interacting directly with the service
        return new AudioCacheBinder<AudioCacheService>(this);
    }

    /* Service external interface methods */

    final void save(String filename) {
        // start audio cache saver
        startSaver(filename, cache);
    }

    /**
     * Like every outgoing intent here, this goes only to receivers inside the app through
     * LocalBroadcastManager and carries CATEGORY_DEFAULT.
     */
    final void broadcastLoaded(String filename) {
        Intent loadingIntent = new Intent();
        loadingIntent.setAction("com.music.AmritMaanSongs.AudioCache.broadcast.LOADED");
        loadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadingIntent.putExtra("com.music.AmritMaanSongs.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(loadingIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.music.AmritMaanSongs.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.music.AmritMaanSongs.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    private void broadcastSaved(String filename) {
        Intent savingIntent = new Intent();
        savingIntent.setAction("com.music.AmritMaanSongs.AudioCache.broadcast.SAVED");
        savingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savingIntent.putExtra("com.music.AmritMaanSongs.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(savingIntent);
    }

    /**
     * Null until onCreate assigns it, so no broadcast helper may run before the service is
     * created.
     */
    LocalBroadcastManager localBroadcastManager;

    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.music.AmritMaanSongs.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The generic error sends FILE as an empty string and no ERROR_MESSAGE.
        errorIntent.putExtra("com.music.AmritMaanSongs.extra.FILE", "");
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Unlike the downloader's error path, the text goes in ERROR_MESSAGE and the URI in FILE.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.music.AmritMaanSongs.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.music.AmritMaanSongs.extra.ERROR_MESSAGE", errorMessage);
        errorIntent.putExtra("com.music.AmritMaanSongs.extra.FILE", file);
        localBroadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.music.AmritMaanSongs.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.music.AmritMaanSongs.extra.FROM_URI", fromUri);
        deletedIntent.putExtra("com.music.AmritMaanSongs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(deletedIntent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent alreadyInCacheIntent = new Intent();
        alreadyInCacheIntent.setAction("com.music.AmritMaanSongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        alreadyInCacheIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyInCacheIntent.putExtra("com.music.AmritMaanSongs.extra.FROM_URI", fromUri);
        alreadyInCacheIntent.putExtra("com.music.AmritMaanSongs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(alreadyInCacheIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.music.AmritMaanSongs.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.music.AmritMaanSongs.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("com.music.AmritMaanSongs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("com.music.AmritMaanSongs.AudioCache.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadingIntent.putExtra("com.music.AmritMaanSongs.extra.FROM_URI", fromUri);
        downloadingIntent.putExtra("com.music.AmritMaanSongs.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(downloadingIntent);
    }

    private void broadcastStateChanged(String fromUri, CacheItem.CacheItemState newState) {
        Intent stateChangeIntent = new Intent();
        stateChangeIntent.setAction("com.music.AmritMaanSongs.AudioCache.broadcast.STATUS_CHANGE");
        stateChangeIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // the new status of the affected file
        stateChangeIntent.putExtra("com.music.AmritMaanSongs.extra.STATUS", newState.name());
        // the URI of the affected file
        stateChangeIntent.putExtra("com.music.AmritMaanSongs.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(stateChangeIntent);
    }

}
