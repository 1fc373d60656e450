package com.music.AmritMaanSongs;

import android.app.PendingIntent;

/**
 * What bound clients call on the audio cache; AudioCacheService implements it.
 */
public interface AudioCacheApi {
    /**
     * Told of every change of an item's state.
     */
    interface StatusListener {
        /**
         * Called synchronously by AudioCacheMap.setState, after the new state is stored, for every
         * setState call even when the state is unchanged.
         */
        void onStatusChange(String fromUri, CacheItem.CacheItemState newState);
    }

    void setItemSize(String fromUri, int size);

    void updateItem(String fromUri, int size, CacheItem.CacheItemState state);

    void setItemState(String fromUri, CacheItem.CacheItemState state);

    CacheItem getItem(String fromUri);

    boolean containsItem(String fromUri);

    boolean isDownloaded(String fromUri);

    String getItemPath(String fromUri);

    String getItemFileName(String fromUri);

    boolean queueDownload(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingAutoplay);

    boolean delete(String fromUri);
}
