package com.dalberex.baraa7;

/**
 * One entry of an {@link AudioCacheMap}: the name of its file in the cache directory, whether
 * that file holds the whole download, the download progress and the entry's status.
 */
public class CacheItem {

    /**
     * Names are written by AudioCacheMap.write, so renaming a constant breaks reading saved
     * caches.
     */
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String fileName = "";
    public boolean cached;
    public int progress;
    public Status status = Status.READY;

    /**
     * An item with no file, not cached, READY.
     */
    public static CacheItem empty() {
        // A new instance each call, so a caller may change it without affecting anyone else.
        return new CacheItem();
    }
}
