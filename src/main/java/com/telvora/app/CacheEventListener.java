/*
 * Declares the callback that an AudioCacheMap uses to report a cached item's status change, keyed
 * by the item's key.
 */
package com.telvora.app;

/**
 * Receives the events of an AudioCacheMap.
 */
interface CacheEventListener {

    /**
     * Told of every status change of a cached item.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
