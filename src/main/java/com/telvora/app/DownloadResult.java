/*
 * Immutable value that DownloadCallbacks hands to its listener at the end of a download; its path
 * is null whenever success is false.
 */
package com.telvora.app;

/**
 * How an AudioCacheService download of one URI ended.
 */
final class DownloadResult {

    final String uri;
    /** The cached file, when the download succeeded. */
    final String path;
    final boolean success;

    DownloadResult(String uri, String path, boolean success) {
        this.uri = uri;
        this.path = path;
        this.success = success;
    }
}
