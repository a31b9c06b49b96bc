/*
 * A plain holder: getService returns the very instance given to the constructor, so bound clients
 * work on the running service's state.
 */
package com.lorribex.zm;

import android.os.Binder;

/**
 * What AudioCacheService.onBind returns. A client bound in the same process gets the service,
 * and with it the store's queries, from it.
 */
public class CacheBinder extends Binder {
    private final AudioCacheService service;

    public CacheBinder(AudioCacheService service) {
        this.service = service;
    }

    public AudioCacheService getService() {
        return service;
    }
}
