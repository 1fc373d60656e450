/*
 * Checks AudioCacheService end to end under Robolectric. A local HTTP server serves a song, a web
 * page or a 404, and the service is created and bound as a client would bind it. Each test drives
 * the service through its commands or bound-client methods, then lets AndroidHost run the worker
 * services it starts until nothing is left. The broadcasts list collects only AudioCache.broadcast
 * actions, so the workers' own broadcasts never appear in it. Assertions check that list, the
 * items, the files on disk and the cache files written.
 */
package com.music.AmritMaanSongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.music.AmritMaanSongs.AudioCache.action.";
    private static final String EXTRA = "com.music.AmritMaanSongs.extra.";
    /**
     * 20000 bytes, more than the downloader's 8192-byte buffer, so a download takes several reads
     * and progress steps.
     */
    private static final byte[] SONG = new byte[20000];

    static {
        for (int i = 0; i < SONG.length; i++) {
            // Each byte is its index cast to byte, wrapping every 256, so a chunk lost or
            // reordered in the copy fails the byte comparison.
            SONG[i] = (byte) i;
        }
    }

    private final Application application = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String songUri;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private final List<Intent> broadcasts = new ArrayList<>();
    private BroadcastReceiver receiver;

    @Before
    public void setUp() throws Exception {
        // .mp3 is a song, .html a web page, anything else is not found
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes(StandardCharsets.UTF_8) : SONG;
            // The page's type carries a charset parameter, which the downloader strips before its
            // MIME type check.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.endsWith(".mp3") || path.endsWith(".html")) {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        songUri = uri("song.mp3");
        receiver = AndroidHost.listen(broadcasts);
        // Created but not started; onBind gives the binder whose getService is the instance the
        // tests call directly.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        @SuppressWarnings("unchecked")
        AudioCacheBinder<AudioCacheService> binder = (AudioCacheBinder<AudioCacheService>) controller.get().onBind(new Intent());
        service = binder.getService();
    }

    @After
    public void tearDown() throws Exception {
        // the broadcast manager outlives a test: leave none of its receivers behind
        if (service.cache != null) {
            // Destroying may start a save of a changed cache, which the runStartedServices call
            // below carries out before the server stops.
            controller.destroy();
        }
        AndroidHost.runStartedServices();
        LocalBroadcastManager.getInstance(application).unregisterReceiver(receiver);
        server.stop(0);
    }

    private String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private static Intent action(String name) {
        return new Intent(ACTION + name);
    }

    private void start(Intent intent) throws Exception {
        service.onStartCommand(intent, 0, 1);
        AndroidHost.runStartedServices();
    }

    private void select(String filename) throws Exception {
        service.selectCache(filename, false);
        AndroidHost.runStartedServices();
        // Cleared so a test's assertions see only the broadcasts of its own steps, not those of
        // the load that selection starts.
        broadcasts.clear();
    }

    /** Selects the cache file and downloads the song into it. */
    private File downloadSong(String filename) throws Exception {
        select(filename);
        service.queueDownload(songUri);
        AndroidHost.runStartedServices();
        broadcasts.clear();
        return new File(service.getItemPath(songUri));
    }

    private void writeCacheFile(String filename, String uri) throws Exception {
        try (OutputStream out = application.openFileOutput(filename, Context.MODE_PRIVATE)) {
            // One downloaded item in the JSON format readJson expects: file a.mp3, size 5, state
            // DOWNLOADED.
            out.write(("[{\"uri\":\"" + uri + "\",\"fileName\":\"a.mp3\",\"size\":5,\"state\":\"DOWNLOADED\",\"downloaded\":true}]").getBytes(StandardCharsets.UTF_8));
        }
    }

    private AudioCacheMap readCacheFile(String filename) throws Exception {
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        // Parses the file on disk into a fresh map, independent of any map the service has
        // registered.
        cache.readJson(new String(Files.readAllBytes(application.getFileStreamPath(filename).toPath()), StandardCharsets.UTF_8));
        return cache;
    }

    /** The AudioCache broadcasts received, by their last name, status changes left out. */
    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps the text after the last dot, e.g. ...AudioCache.broadcast.LOADED gives LOADED.
            String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            if (!action.equals("STATUS_CHANGE")) {
                actions.add(action);
            }
        }
        return actions;
    }

    private Intent received(String name) {
        for (Intent intent : broadcasts) {
            // The first broadcast with that last name wins.
            if (intent.getAction().endsWith(".broadcast." + name)) {
                return intent;
            }
        }
        throw new AssertionError("no " + name + " in " + actions());
    }

    private int startedServices() {
        // Counts the start intents still queued; AndroidHost takes each one out with
        // getNextStartedService as it runs it.
        return shadowOf(application).getAllStartedServices().size();
    }

    @Test
    public void startCreatesTheChannelAndBindHandsOverTheService() {
        // START also creates the audio_cache channel that WorkerService.startForeground builds its
        // notifications on.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(action("START"), 0, 1));
        NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notificationManager.getNotificationChannel("audio_cache"));
        // The same object, not a copy: bound clients act on the running service.
        assertTrue(service == controller.get());
    }

    @Test
    public void selectCacheLoadsItsFileAndLoadCacheLoadsItAgain() throws Exception {
        writeCacheFile("loaded", songUri);
        service.selectCache("loaded", false);
        AndroidHost.runStartedServices();
        // Only the service's own LOADED is heard, and it carries the file name.
        assertEquals(Arrays.asList("LOADED"), actions());
        assertEquals("loaded", received("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isDownloaded(songUri));

        // Clearing the flag in memory shows that the second load really rereads the file: readJson
        // replaces the item with the stored one, which is downloaded again.
        service.setItemDownloaded(songUri, false);
        start(action("LOAD_CACHE"));
        assertEquals(Arrays.asList("LOADED", "LOADED"), actions());
        assertTrue(service.isDownloaded(songUri));
    }

    @Test
    public void loadingAMissingFileIsAnError() throws Exception {
        service.selectCache("missing", false);
        AndroidHost.runStartedServices();
        // The loader answers FILE_NOT_FOUND under its own action, which the listener does not
        // hear; what it hears is ERROR.
        assertEquals(Arrays.asList("ERROR"), actions());
    }

    @Test
    public void saveCacheWritesTheFileThatALoadReadsBack() throws Exception {
        select("saved");
        // Setting a state creates the item, giving the save something to write.
        service.setItemState(songUri, CacheItem.CacheItemState.READY);
        start(action("SAVE_CACHE"));
        assertEquals(Arrays.asList("SAVED"), actions());

        // as after a restart, when no map is registered
        AudioCacheService.registerCacheMap("saved", null);
        // With no map registered, the selection has to read the saved file, so finding the item
        // proves the round trip.
        select("saved");
        assertTrue(service.containsItem(songUri));
    }

    @Test
    public void saveOnlyIfChangedSkipsAnUnchangedCacheAndDestroySavesAChangedOne() throws Exception {
        select("kept");
        // Nothing changed since selection, so no saver is started.
        service.onStartCommand(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
        assertEquals(0, startedServices());

        service.setItemState(songUri, CacheItem.CacheItemState.READY);
        // After a change, destroying the service is what writes the file.
        controller.destroy();
        AndroidHost.runStartedServices();
        assertTrue(readCacheFile("kept").containsKey(songUri));
    }

    @Test
    public void loadWaitsForTheSaveInFlight() throws Exception {
        select("queued");
        service.setItemState(songUri, CacheItem.CacheItemState.READY);
        service.onStartCommand(action("SAVE_CACHE"), 0, 1);
        // Sent back to back: only the saver is started now, and the load follows after SAVED, as
        // the order of actions shows.
        service.onStartCommand(action("LOAD_CACHE"), 0, 2);
        assertEquals(1, startedServices());
        AndroidHost.runStartedServices();
        assertEquals(Arrays.asList("SAVED", "LOADED"), actions());
    }

    @Test
    public void downloadFetchesTheSongPlaysItAndSavesTheCache() throws Exception {
        select("songs");
        // A broadcast PendingIntent, so its firing shows up among the application's broadcast
        // intents.
        PendingIntent autoplay = PendingIntent.getBroadcast(application, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", songUri)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
        // QUEUED and a foreground notification are set synchronously, before any worker runs.
        assertEquals(CacheItem.CacheItemState.QUEUED, service.getItem(songUri).state);
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        AndroidHost.runStartedServices();
        // PROGRESS is not in the filter, so what is heard is DOWNLOADING, DOWNLOADED, then the
        // save of the updated cache.
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED"), actions());
        assertTrue(service.getItemPath(songUri).endsWith("/" + service.getItemFileName(songUri)));
        // The whole song arrived: every byte matches what the server sent.
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getItemPath(songUri)).toPath()));
        assertTrue(service.isDownloaded(songUri));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, service.getItem(songUri).state);
        // The autoplay intent is the application's first broadcast, separate from the local ones.
        assertEquals("play", shadowOf(application).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Checked on disk, not just in memory.
        assertTrue(readCacheFile("songs").isDownloaded(songUri));
    }

    @Test
    public void aPendingSongIsDownloadedOnceAndThenIsAlreadyInCache() throws Exception {
        select("twice");
        assertTrue(service.queueDownload(songUri));
        // A second request while the first is pending still answers true but starts no second
        // download.
        assertTrue(service.queueDownload(songUri));
        assertEquals(1, startedServices());
        AndroidHost.runStartedServices();
        broadcasts.clear();

        // The song is already downloaded and overwrite is false: no worker starts,
        // ALREADY_IN_CACHE is broadcast, the state goes back to READY and the foreground is left.
        assertTrue(service.download(songUri, false, false, null));
        assertEquals(0, startedServices());
        AndroidHost.runStartedServices();
        assertEquals(Arrays.asList("ALREADY_IN_CACHE"), actions());
        assertEquals(CacheItem.CacheItemState.READY, service.getItem(songUri).state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aWebPageAnErrorStatusOrNoUriDownloadsNothing() throws Exception {
        select("failed");
        // page.html fails the MIME check and gone gets a 404. Both end in ERROR and a save, with
        // the item in state ERROR and no file.
        for (String uri : new String[] {uri("page.html"), uri("gone")}) {
            broadcasts.clear();
            assertTrue(service.download(uri, false, false, null));
            AndroidHost.runStartedServices();
            assertEquals(Arrays.asList("ERROR", "SAVED"), actions());
            // The ERROR broadcast's FILE extra must be non-empty.
            assertFalse(received("ERROR").getStringExtra(EXTRA + "FILE").isEmpty());
            assertEquals(CacheItem.CacheItemState.ERROR, service.getItem(uri).state);
            assertFalse(new File(service.getItemPath(uri)).exists());
        }
        // An empty URI starts no worker and still leaves the foreground.
        service.onStartCommand(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", ""), 0, 1);
        assertEquals(0, startedServices());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndAGoneFileIsOnlyReset() throws Exception {
        File song = downloadSong("deleted");

        // Deleting a downloaded song broadcasts DELETED, removes its file and resets the item to
        // READY and not downloaded.
        start(action("DELETE").putExtra(EXTRA + "FROM_URI", songUri));
        assertEquals(Arrays.asList("DELETED"), actions());
        assertFalse(song.exists());
        assertFalse(service.isDownloaded(songUri));
        assertEquals(CacheItem.CacheItemState.READY, service.getItem(songUri).state);

        // The flag is set again though the file is already gone: delete still answers true and
        // clears the flag, but broadcasts nothing.
        service.setItemDownloaded(songUri, true);
        broadcasts.clear();
        assertTrue(service.delete(songUri));
        AndroidHost.runStartedServices();
        assertEquals(Arrays.asList(), actions());
        assertFalse(service.isDownloaded(songUri));
    }

    @Test
    public void aBoundClientReadsAndChangesItems() throws Exception {
        final List<String> heard = new ArrayList<>();
        // Only setState reaches the listener, so of the four changes below just setItemState and
        // updateItem are heard.
        service.setStatusListener((fromUri, newState) -> heard.add(fromUri + " " + newState));
        service.setItemState(songUri, CacheItem.CacheItemState.QUEUED);
        service.updateItem(songUri, 7, CacheItem.CacheItemState.DOWNLOADING);
        service.setItemSize(songUri, 9);
        service.setItemDownloaded(songUri, true);
        AndroidHost.runStartedServices();

        assertEquals(Arrays.asList(songUri + " QUEUED", songUri + " DOWNLOADING"), heard);
        // The test expects the second broadcast to be the DOWNLOADING status change, with the URI
        // in FILE.
        assertEquals("DOWNLOADING", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals(songUri, broadcasts.get(1).getStringExtra(EXTRA + "FILE"));
        assertEquals(9, service.getItem(songUri).size);
        assertTrue(service.containsItem(songUri));
        assertTrue(service.isDownloaded(songUri));
        // No file name was ever set, so the item's path comes out as the cache directory itself.
        assertEquals(service.getCacheDirectory(), new File(service.getItemPath(songUri)).getPath());
    }

    @Test
    public void anOlderCacheFileIsMergedDeletedAndNotReadAgain() throws Exception {
        String olderUri = uri("older.mp3");
        // The older file holds one downloaded song that the current cache lacks.
        writeCacheFile("older", olderUri);
        select("current");
        service.setItemState(songUri, CacheItem.CacheItemState.READY);
        Intent merge = new Intent(application, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "older").putExtra(EXTRA + "MERGE_AND_DELETE", true);
        // Started directly with MERGE_AND_DELETE, to merge the older file into the selected cache.
        application.startService(merge);
        AndroidHost.runStartedServices();
        assertEquals(Arrays.asList("LOADED"), actions());
        assertEquals("older", received("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.containsItem(songUri));
        assertTrue(service.isDownloaded(olderUri));
        // After the merge, the current cache holds both songs and the older file is deleted.
        assertFalse(application.getFileStreamPath("older").exists());

        writeCacheFile("older", uri("again.mp3"));
        application.startService(merge);
        AndroidHost.runStartedServices();
        // broadcasts was not cleared, so a single LOADED means the second start added nothing: a
        // merged file counts as not found and is not read again.
        assertEquals(Arrays.asList("LOADED"), actions());

        start(action("SAVE_CACHE"));
        AudioCacheMap saved = readCacheFile("current");
        // The saved current file holds both the song set before the merge and the one merged in.
        assertTrue(saved.containsKey(songUri) && saved.isDownloaded(olderUri));
    }

    @Test
    public void aDownloadForACacheFileNoLongerSelectedIsWrittenToThatFile() throws Exception {
        select("first");
        service.queueDownload(songUri);
        // Switched before the queued download runs, so the download completes for a file that is
        // no longer selected.
        service.selectCache("second", false);
        AndroidHost.runStartedServices();
        assertTrue(actions().contains("DOWNLOADED"));
        assertFalse(service.containsItem(songUri));
        // The song lands in first's file, not in second's map.
        assertTrue(readCacheFile("first").isDownloaded(songUri));
    }

    @Test
    public void pastItsCapacityTheLeastRecentlyUsedSongIsDropped() throws Exception {
        File song = downloadSong("full");

        // The test relies on the capacity being defaultCacheSize(): the song plus that many new
        // items is one too many. The song, untouched since its download, is the least recently
        // used.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setItemState(uri("other" + i + ".mp3"), CacheItem.CacheItemState.READY);
        }
        AndroidHost.runStartedServices();
        // Only DELETED is expected among the non-status broadcasts, naming the dropped song in
        // FROM_URI.
        assertEquals(Arrays.asList("DELETED"), actions());
        assertEquals(songUri, received("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(service.containsItem(songUri));
        assertFalse(song.exists());
    }

    @Test
    public void aWorkerDestroyedBeforeItsWorkEndsAnswersCancelled() throws Exception {
        service.selectCache("cancelled", false);
        // Taken out of the queue here so that runStartedServices does not run this loader a second
        // time.
        Intent load = shadowOf(application).getNextStartedService();
        // the background is busy with other work until the loader is destroyed
        CountDownLatch busy = new CountDownLatch(1);
        // AsyncTask's serial executor runs one task at a time, so this blocked task keeps the
        // loader's task waiting.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException ex) {
                throw new IllegalStateException(ex);
            }
        });
        // The loader's task is queued, then onDestroy cancels it before it ever runs.
        Robolectric.buildService(AudioCacheLoader.class, load).create().startCommand(0, 1).destroy();
        // Once released, the cancelled task gets onCancelled, and the test expects CANCELLED as
        // the only broadcast heard.
        busy.countDown();
        AndroidHost.runStartedServices();
        assertEquals(Arrays.asList("CANCELLED"), actions());
    }
}
