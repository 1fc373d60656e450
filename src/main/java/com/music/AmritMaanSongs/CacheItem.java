package com.music.AmritMaanSongs;

/**
 * One song's entry in an AudioCacheMap: the name of its downloaded file, its size, its state and
 * whether its file was downloaded.
 */
public class CacheItem {
    /**
     * States an item goes through; a new item is READY.
     */
    public enum CacheItemState {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    /**
     * "" rather than null so getPath and toJson work before a name is set; size stays 0 and
     * downloaded false until set.
     */
    String fileName = "";
    int size;
    CacheItemState state = CacheItemState.READY;
    boolean downloaded;

    /**
     * A blank item, returned where there is no cache to ask.
     */
    static CacheItem empty() {
        // A new object on every call, so changing it changes no shared item.
        return new CacheItem();
    }
}
