package com.dalberex.baraa7;

/**
 * What an audio cache offers to the parts of the app that follow it.
 */
public interface AudioCacheController {

    /**
     * Told of every status change of a cache entry.
     */
    interface StatusListener {
        /**
         * Called on the thread that changed the status, after the map's lock is released.
         */
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
