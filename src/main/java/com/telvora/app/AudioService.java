/*
 * Both callbacks replace one shared static playlist, which is volatile so any thread reading it
 * sees the latest assignment.
 */
package com.telvora.app;

/**
 * Keeps the playlist the app plays: the one the playlist manager most recently loaded or
 * expanded.
 */
final class AudioService {

    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
