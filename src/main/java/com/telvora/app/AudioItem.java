/*
 * Holds one track's playlist text plus where it plays from; the constructor sets path to the uri,
 * and Audioplayer overwrites it after a successful download.
 */
package com.telvora.app;

/**
 * One track of a playlist.
 */
final class AudioItem {

    /** Where the track is fetched from. */
    String uri;
    String title;
    String description;
    String trackType;
    /** Where the track plays from: its uri until it is downloaded, then the cached file. */
    String path;

    AudioItem(String uri, String title, String description, String trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
        this.path = uri;
    }
}
