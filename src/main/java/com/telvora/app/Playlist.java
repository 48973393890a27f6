/*
 * Playlist itself only holds data. PlaylistStore moves a playlist to and from JSON in the app's
 * private files, and PlaylistExpander builds one from string arrays. Both helpers carry a volatile
 * state that another thread may set to CANCELLED. Both check that state between tracks, and on a
 * cancel they return without publishing the playlist they were building. A caller therefore reads
 * the state after load or expand returns to learn whether the result is complete.
 */
package com.telvora.app;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. {@link PlaylistStore} reads and writes it as JSON in a private file of
 * the app; {@link PlaylistExpander} builds its tracks from parallel string arrays.
 */
final class Playlist {

    String id;
    /** Prepended to each source to form a track's uri when the playlist is expanded. */
    String expansionData;
    String metadata;
    String extras;
    String options;
    String settings;
    /**
     * A mutable list; the copying constructor shares the same AudioItem objects rather than
     * copying them.
     */
    List<AudioItem> tracks;

    /**
     * A new empty playlist.
     */
    Playlist(String id) {
        // Every string field starts as an empty string rather than null.
        this.id = id;
        this.expansionData = "";
        this.metadata = "";
        this.extras = "";
        this.options = "";
        this.settings = "";
        this.tracks = new ArrayList<>();
    }

    /**
     * The playlist that the store read.
     */
    Playlist(PlaylistStore store, Context context) {
        // Reads the store's private playlist. That playlist is set only by a finished load or by
        // the store's one-argument constructor, so using a fresh store that never finished a load
        // throws NullPointerException here.
        this(store.playlist.id);
        this.expansionData = store.playlist.expansionData;
        this.metadata = store.playlist.metadata;
        this.extras = store.playlist.extras;
        this.options = store.playlist.options;
        this.settings = store.playlist.settings;
        // addAll copies references: the list is new, but its AudioItem objects are the store's
        // own.
        this.tracks.addAll(store.playlist.tracks);
    }

    /**
     * Reads a playlist from, or writes one to, a private file of the app. The manager may set
     * {@link #state} to CANCELLED from another thread; a load then stops between tracks.
     */
    static final class PlaylistStore {

        enum LoadState { READY, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile, so the tracks loop in load sees a CANCELLED written by another thread.
         */
        volatile LoadState state = LoadState.READY;
        /** When the playlist was saved, in milliseconds since the epoch. */
        long timestamp;
        /**
         * Set by the one-argument constructor or at the end of a successful load. A failed or
         * cancelled load leaves any earlier value as it was.
         */
        private Playlist playlist;

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * @throws FileNotFoundException When there is no such file.
         * @throws IOException           When the file can't be read or isn't a playlist.
         */
        void load(Context context, String filename) throws IOException {
            // A store cancelled before load starts stays CANCELLED and reads nothing.
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            try {
                final JSONObject object;
                try (InputStream in = context.openFileInput(filename)) {
                    // The whole file is decoded as UTF-8, the same encoding save uses to write it.
                    object = new JSONObject(new String(AudioCacheMap.readAll(in), StandardCharsets.UTF_8));
                }
                // id, tracks and timestamp are required, and the getters throw JSONException when
                // one is absent; the other strings fall back to empty through optString.
                final Playlist loaded = new Playlist(object.getString("id"));
                loaded.expansionData = object.optString("expansionData");
                loaded.metadata = object.optString("metadata");
                loaded.extras = object.optString("extras");
                loaded.options = object.optString("options");
                loaded.settings = object.optString("settings");
                final JSONArray array = object.getJSONArray("tracks");
                for (int i = 0; i < array.length(); i++) {
                    if (isCancelled()) {
                        return;
                    }
                    final JSONObject track = array.getJSONObject(i);
                    final AudioItem item = new AudioItem(track.getString("uri"),
                            track.optString("title"), track.optString("description"),
                            track.optString("trackType"));
                    // A track saved without a path gets its uri as its path.
                    item.path = track.optString("path", item.uri);
                    loaded.tracks.add(item);
                }
                // timestamp and playlist are assigned only after every track has been read, so a
                // cancelled or failed load changes neither.
                timestamp = object.getLong("timestamp");
                playlist = loaded;
            } catch (IOException | JSONException | IllegalArgumentException e) {
                // A cancel that arrived during the failure is kept instead of being replaced by
                // FAILED.
                if (!isCancelled()) {
                    state = LoadState.FAILED;
                }
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            if (!isCancelled()) {
                state = LoadState.FINISHED;
            }
        }

        /**
         * Writes the playlist, stamped with the time of saving. The file is replaced only once it
         * is fully written.
         */
        void save(Context context, String filename) throws IOException {
            // save never checks for cancellation: it runs to the end or fails, and finishes as
            // FINISHED even if CANCELLED was set on it meanwhile.
            state = LoadState.RUNNING;
            timestamp = System.currentTimeMillis();
            try {
                final JSONArray array = new JSONArray();
                // Iterates a copy, so changes made to tracks after the copy is taken do not affect
                // this loop.
                for (AudioItem item : new ArrayList<>(playlist.tracks)) {
                    // JSONObject.put with a null value leaves the key out. A null path is
                    // therefore absent from the file, and load later restores it as the uri.
                    array.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("trackType", item.trackType)
                            .put("path", item.path));
                }
                final JSONObject object = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("expansionData", playlist.expansionData)
                        .put("metadata", playlist.metadata)
                        .put("extras", playlist.extras)
                        .put("options", playlist.options)
                        .put("settings", playlist.settings)
                        .put("tracks", array);
                // MODE_PRIVATE replaces any temporary file left by an earlier attempt.
                try (OutputStream out = context.openFileOutput(filename + ".tmp", Context.MODE_PRIVATE)) {
                    out.write(object.toString().getBytes(StandardCharsets.UTF_8));
                }
                final File temporary = context.getFileStreamPath(filename + ".tmp");
                // The new file takes the old one's place only after it is fully written, so a
                // failure while writing leaves the previous playlist file untouched.
                if (!temporary.renameTo(context.getFileStreamPath(filename))) {
                    // On a failed rename the temporary file is removed, and the old file, if any,
                    // stays in place.
                    temporary.delete();
                    throw new IOException("Unable to write " + filename);
                }
            } catch (IOException | JSONException | IllegalArgumentException e) {
                // Unlike load, save sets FAILED even when a cancel was recorded in the meantime.
                state = LoadState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            state = LoadState.FINISHED;
        }
    }

    /**
     * Builds a playlist's tracks from parallel arrays: one track per entry, its uri being the
     * playlist's expansion data followed by the entry's source. {@link #cancel()} stops it between
     * tracks.
     */
    static final class PlaylistExpander {

        enum ExpandState { READY, RUNNING, EXPANDED, FAILED, CANCELLED }

        /**
         * Volatile so expand sees a cancel made on another thread. Every change goes through the
         * synchronized cancel or moveTo, so a later step never overwrites a cancel.
         */
        volatile ExpandState state = ExpandState.READY;
        /**
         * The caller sets these four before expand, and they are copied onto the expanded
         * playlist.
         */
        String metadata;
        String extras;
        String options;
        String settings;
        private final String id;
        private final String expansionData;
        private Playlist playlist;

        PlaylistExpander(String id, String expansionData) {
            this.id = id;
            // A null expansion data is treated as empty, so each uri is just its source instead of
            // starting with the text "null".
            this.expansionData = expansionData != null ? expansionData : "";
        }

        /**
         * @return This expander, whose {@link #getPlaylist()} is the expanded playlist, or null if
         * the expansion was cancelled or the arrays differ in length.
         */
        PlaylistExpander expand(String[] sources, String[] topicTitles,
                                String[] topicDescriptions, String[] trackTypes) {
            // Already cancelled: nothing is built, and getPlaylist stays null.
            if (!moveTo(ExpandState.RUNNING)) {
                return this;
            }
            // The four arrays must be the same length; e.g. three sources with two titles fail
            // before any track is built.
            if (topicTitles.length != sources.length || topicDescriptions.length != sources.length
                    || trackTypes.length != sources.length) {
                moveTo(ExpandState.FAILED);
                return this;
            }
            final Playlist expanded = new Playlist(id);
            expanded.expansionData = expansionData;
            expanded.metadata = metadata;
            expanded.extras = extras;
            expanded.options = options;
            expanded.settings = settings;
            for (int i = 0; i < sources.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                // For example, expansion data "songs/" and source "a.mp3" give the uri
                // "songs/a.mp3".
                expanded.tracks.add(new AudioItem(expansionData + sources[i],
                        topicTitles[i], topicDescriptions[i], trackTypes[i]));
            }
            // The playlist is published only if no cancel came in during the loop; after a late
            // cancel the field stays unset.
            if (moveTo(ExpandState.EXPANDED)) {
                playlist = expanded;
            }
            // Every path returns this expander; the outcome is read from getPlaylist and state.
            return this;
        }

        Playlist getPlaylist() {
            return playlist;
        }

        /**
         * Stops an expansion that is ready or running; a finished one is left as it is.
         */
        synchronized void cancel() {
            if (state == ExpandState.READY || state == ExpandState.RUNNING) {
                state = ExpandState.CANCELLED;
            }
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * @return False, leaving the state alone, if the expansion has been cancelled.
         */
        private synchronized boolean moveTo(ExpandState next) {
            // No step leads out of CANCELLED, so a cancel made during expand wins over both
            // EXPANDED and FAILED.
            if (isCancelled()) {
                return false;
            }
            state = next;
            return true;
        }
    }
}
