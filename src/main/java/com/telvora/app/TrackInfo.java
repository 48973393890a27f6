/*
 * Holds three tag strings, fixed at construction; the constructor checks none of them, so readers
 * must allow for null values.
 */
package com.telvora.app;

/**
 * The tags read from an audio file.
 */
final class TrackInfo {

    final String artist;
    final String album;
    final String genre;

    TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
