/*
 * Holds the mutable record that AudioCacheMap keeps for each URI. Its fields are package-visible
 * so the map can update them in place, and copy gives a separate snapshot that later updates leave
 * unchanged.
 */
package com.telvora.app;

/**
 * What AudioCacheMap knows of one audio URI: the cached file and the state of its download.
 */
public class CacheItem {

    /**
     * DownloadCallbacks passes these ordinals on as status codes, so reordering the constants
     * changes the codes its listeners receive; for example, DOWNLOADING is currently code 2.
     */
    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public enum DownloadState {
        NOT_DOWNLOADED, DOWNLOADED
    }

    /** The file's name inside the cache folder. */
    String fileName = "";
    /** The file's full path, where it was set; else it lies in the cache folder. */
    String path = "";
    CacheStatus status = CacheStatus.READY;
    int progress;
    DownloadState downloadState = DownloadState.NOT_DOWNLOADED;
    /** Whether the file is on the device. */
    boolean available;

    /**
     * @return An item for a URI that has no entry.
     */
    static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies every field one by one, so a field added to the class must also be added here, or
     * snapshots will silently drop it.
     */
    CacheItem copy() {
        final CacheItem item = new CacheItem();
        item.fileName = this.fileName;
        item.path = this.path;
        item.status = this.status;
        item.progress = this.progress;
        item.downloadState = this.downloadState;
        item.available = this.available;
        return item;
    }
}
