/*
 * Reads service.listener at each call, so a client listener set or cleared later takes effect on
 * the next change. The broadcast always goes out first.
 */
package com.lorribex.zm;

/**
 * Listens to the store of an AudioCacheService: each status change becomes a STATUS_CHANGE
 * broadcast and is handed on to the listener a bound client set, if any.
 */
public class ServiceCacheListener implements AudioCacheListener {
    private final AudioCacheService service;

    public ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChange(String fromUri, CacheStatus status) {
        service.broadcastStatusChange(fromUri, status);

        if(service.listener != null) {
            service.listener.onStatusChange(fromUri, status);
        }
    }
}
