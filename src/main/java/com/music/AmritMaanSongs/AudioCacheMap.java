package com.music.AmritMaanSongs;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file, keyed by song URI, least recently used first. Past its capacity
 * the least recently used item is dropped, and its downloaded file deleted.
 */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem> {
    /**
     * Told when a dropped item's downloaded file was deleted, or could not be.
     */
    public interface CacheDeleteListener {
        void complete(String fromUri, String toPath, boolean success);
    }

    /**
     * Placeholder for a cache that is not there yet; AudioCacheService.onCreate replaces it.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int capacity;
    CacheDeleteListener deleteListener;
    AudioCacheApi.StatusListener statusListener;

    public AudioCacheMap(int capacity, CacheDeleteListener deleteListener) {
        // accessOrder true: every get and put moves the entry to the newest end, so iteration runs
        // least recently used first and removeEldestEntry is handed the least recently used entry.
        super(16, 0.75f, true);
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        // put calls this after inserting. With capacity 3, the fourth distinct URI drops the
        // eldest; EMPTY, with capacity 0, drops every item at once. The entry goes now, while its
        // file is deleted later in the background, and only a downloaded item has a file to
        // delete.
        boolean remove = size() > capacity;
        if (remove && eldest.getValue().downloaded) {
            final String fromUri = eldest.getKey();
            final String toPath = getPath(eldest.getValue());
            // deleteListener is read when the deletion ends, not now, so a listener set in the
            // meantime is the one told.
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void complete(boolean success) {
                    if (deleteListener != null) {
                        deleteListener.complete(fromUri, toPath, success);
                    }
                }
            }).execute(toPath);
        }
        return remove;
    }

    /**
     * The item for fromUri, created READY when there is none.
     */
    private CacheItem item(String fromUri) {
        // get counts as a use, so even a lookup moves the item to the newest end.
        CacheItem item = get(fromUri);
        if (item == null) {
            item = new CacheItem();
            put(fromUri, item);
        }
        return item;
    }

    public boolean isDownloaded(String fromUri) {
        CacheItem item = get(fromUri);
        return item != null && item.downloaded;
    }

    private String getPath(CacheItem item) {
        // A new item's fileName is "", which makes this the cache directory itself.
        return new File(getDirectory(), item.fileName).getPath();
    }

    /**
     * The downloaded file's path, "" for a missing item.
     */
    public String getPath(String fromUri) {
        CacheItem item = get(fromUri);
        return item != null ? getPath(item) : "";
    }

    public String getFileName(String fromUri) {
        CacheItem item = get(fromUri);
        return item != null ? item.fileName : "";
    }

    /**
     * The folder that downloads go into.
     */
    public String getDirectory() {
        // The public shared music folder, not app-private storage; the path is built on every
        // call.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getPath();
    }

    /**
     * The item is created READY when missing, and the listener is told on every call.
     */
    public void setState(String fromUri, CacheItem.CacheItemState state) {
        item(fromUri).state = state;
        if (statusListener != null) {
            statusListener.onStatusChange(fromUri, state);
        }
    }

    public void setSize(String fromUri, int size) {
        item(fromUri).size = size;
    }

    public void setDownloaded(String fromUri, boolean downloaded) {
        item(fromUri).downloaded = downloaded;
    }

    public void setFileName(String fromUri, String fileName) {
        item(fromUri).fileName = fileName;
    }

    public void update(String fromUri, int size, CacheItem.CacheItemState state) {
        setSize(fromUri, size);
        setState(fromUri, state);
    }

    /**
     * The last path segment of the URI, the name its download is stored under.
     */
    public String generateFileName(String fromUri) {
        return Uri.parse(fromUri).getLastPathSegment();
    }

    /**
     * Copies other's items into this map; other's item wins where both hold a URI.
     */
    public void merge(AudioCacheMap other) {
        // putAll goes through put, so other's items become the newest in other's order, and items
        // past this map's capacity are dropped with their files.
        putAll(other);
    }

    /**
     * The cache file's format: a JSON array of the items, least recently used first.
     */
    String toJson() throws JSONException {
        // Iterating entrySet does not count as a use, so the array keeps the recency order that
        // readJson rebuilds.
        JSONArray items = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : entrySet()) {
            CacheItem item = entry.getValue();
            items.put(new JSONObject()
                    .put("uri", entry.getKey())
                    .put("fileName", item.fileName)
                    .put("size", item.size)
                    .put("state", item.state.name())
                    .put("downloaded", item.downloaded));
        }
        return items.toString();
    }

    /**
     * Reads the items of a cache file written by toJson into this map, replacing those it holds.
     */
    void readJson(String json) throws JSONException {
        // Each put makes its item the newest, so the file's order, oldest first, restores the
        // recency order. A missing key throws JSONException, and the items read before it stay.
        JSONArray items = new JSONArray(json);
        for (int i = 0; i < items.length(); i++) {
            JSONObject object = items.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.fileName = object.getString("fileName");
            item.size = object.getInt("size");
            item.state = CacheItem.CacheItemState.valueOf(object.getString("state"));
            item.downloaded = object.getBoolean("downloaded");
            put(object.getString("uri"), item);
        }
    }
}
