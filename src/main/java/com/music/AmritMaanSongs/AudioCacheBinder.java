package com.music.AmritMaanSongs;

import android.os.Binder;

/**
 * Returned by onBind; hands the service itself to clients bound in the same process.
 */
public class AudioCacheBinder<T> extends Binder {
    private final T service;

    /**
     * No copy is made: getService returns the very object passed in here.
     */
    public AudioCacheBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
