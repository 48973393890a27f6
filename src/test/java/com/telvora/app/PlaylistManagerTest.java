/*
 * Drives PlaylistManager through its load, expand, save and cancel commands and checks the
 * broadcasts it sends, the status it reports and the playlist it publishes, both as the current
 * playlist and as AudioService.playlist. listen registers a receiver for the five result
 * broadcasts and clears both playlist references, which are static and would otherwise carry over
 * between tests. Each command runs in a new service built by start and drained by finish; run also
 * returns the last broadcast sent.
 */
package com.telvora.app;

import static com.telvora.app.PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String BROADCAST = getActionPrefix() + "broadcast.";
    private static final String EXTRA = "com.example.app.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The five result actions the manager can send; all are recorded in order.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Both references are static, so every test starts with no playlist loaded.
        setCurrentPlaylist(null);
        AudioService.playlist = null;
    }

    private static ServiceController<PlaylistManager> start(Intent intent) {
        return Robolectric.buildService(PlaylistManager.class, intent).create().startCommand(0, 1);
    }

    private static void finish(ServiceController<?> controller) {
        // Idles the service's worker looper, then the main looper that delivers its local
        // broadcasts.
        shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the intent and returns the last broadcast. */
    private Intent run(Intent intent) {
        received.clear();
        finish(start(intent));
        // Throws IndexOutOfBoundsException if the command sent nothing.
        return received.get(received.size() - 1);
    }

    private static void assertBroadcast(String name, String status, Intent broadcast) {
        assertEquals(BROADCAST + name, broadcast.getAction());
        assertEquals(status, broadcast.getStringExtra(EXTRA + "STATUS"));
    }

    private static Playlist playlist(String id) {
        Playlist playlist = new Playlist(id);
        playlist.tracks.add(new AudioItem("https://example.com/audio/a.mp3", "A", "Track A", "music"));
        playlist.tracks.add(new AudioItem("https://example.com/audio/b.mp3", "B", "Track B", "speech"));
        // Only the second track gets a cached path, so a reload shows whether per-track paths
        // survive saving.
        playlist.tracks.get(1).path = "/cache/b.mp3";
        return playlist;
    }

    @Test
    public void loadReportsFreshStaleMissingAndUnreadablePlaylists() throws Exception {
        // Saved under the same name that createLoadIntent later opens, in the app's files
        // directory.
        new Playlist.PlaylistStore(playlist("saved")).save(app, "saved.json");
        Intent loaded = run(createLoadIntent(app, "saved.json"));
        // A successful load carries no STATUS extra.
        assertBroadcast("PLAYLIST_LOADED", null, loaded);
        assertEquals("saved", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist current = getCurrentPlaylist();
        // The loaded playlist is published to both places as the same object.
        assertSame(current, AudioService.playlist);
        assertEquals(2, current.tracks.size());
        assertEquals("speech", current.tracks.get(1).trackType);
        assertEquals("/cache/b.mp3", current.tracks.get(1).path);
        assertEquals(PlaylistStatus.FRESH, getStatus(app));

        // After 20 ms the saved file is older than the 10 ms MAX_AGE_MILLISECS given to the next
        // load, so that load reports STALE.
        Thread.sleep(20);
        assertBroadcast("PLAYLIST_NOT_LOADED", "STALE",
                run(createLoadIntent(app, "saved.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
        assertBroadcast("PLAYLIST_NOT_LOADED", "NOT_FOUND", run(createLoadIntent(app, "missing.json")));
        // Valid JSON that holds only an id, so it is found but cannot be loaded, giving
        // ERROR_LOADING rather than NOT_FOUND.
        Files.write(app.getFileStreamPath("broken.json").toPath(), "{\"id\": \"broken\"}".getBytes());
        assertBroadcast("PLAYLIST_NOT_LOADED", "ERROR_LOADING", run(createLoadIntent(app, "broken.json")));
        assertEquals(PlaylistStatus.ERROR_LOADING, getStatus(app));
        // Once the failed load ends, nothing is reported as loading or expanding.
        assertFalse(isLoadingOrExpanding(app));
    }

    @Test
    public void cancelStopsARunningLoadAndTheExpansionQueuedBehindIt() throws Exception {
        new Playlist.PlaylistStore(playlist("piped")).save(app, "source.json");
        File pipe = app.getFileStreamPath("pipe.json");
        // A named pipe blocks its reader until data is written, which holds the load open; mkfifo
        // must exist on the host, and exit code 0 shows the pipe was made.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        Playlist bundled = new Playlist("bundled");
        // The expansion queued later reports this playlist's id.
        setCurrentPlaylist(bundled);

        ServiceController<?> controller = start(createLoadIntent(app, "pipe.json"));
        // Opening the pipe for writing returns once the load has opened it for reading.
        ExecutorService opener = Executors.newSingleThreadExecutor();
        // Opening the pipe for writing blocks, so it runs on a helper thread and gives up after
        // ten seconds.
        OutputStream out = opener.submit(() -> new FileOutputStream(pipe)).get(10, TimeUnit.SECONDS);
        opener.shutdown();
        // While blocked the service reports loading but neither expanding nor saving.
        assertTrue(isLoadingOrExpanding(app));
        assertFalse(isExpanding(app) || isSavingOrExpanding(app));
        // Expand and cancel go to the same instance while its worker is blocked in the load, so
        // the expansion waits in the queue behind it.
        controller.withIntent(createExpandIntent(app, "bundled.json", R.array.playlist_files, R.array.playlist_titles,
                R.array.playlist_descriptions, R.array.playlist_track_types)).startCommand(0, 2);
        controller.withIntent(new Intent(getActionPrefix() + "action.CANCEL")).startCommand(0, 3);
        // The data is written only after the cancel, so the load can return and the cancel then
        // stops both it and the queued expansion.
        out.write(Files.readAllBytes(app.getFileStreamPath("source.json").toPath()));
        out.close();
        finish(controller);

        // Exactly two ERROR broadcasts, the load's first and the expansion's second.
        assertEquals(2, received.size());
        assertBroadcast("ERROR", "CANCELLED_LOADING", received.get(0));
        assertBroadcast("ERROR", "CANCELLED_EXPANDING", received.get(1));
        assertEquals("bundled", received.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, getStatus(app));
        // The current playlist was not replaced, AudioService received none, and the cancelled
        // expansion wrote no file.
        assertSame(bundled, getCurrentPlaylist());
        assertNull(AudioService.playlist);
        assertFalse(app.getFileStreamPath("bundled.json").exists());
    }

    @Test
    public void expandBuildsTheBundledTracksAndSavesThemForALaterLoad() {
        setCurrentPlaylist(new Playlist("bundled"));
        // The target filename comes with four parallel resource arrays: files, titles,
        // descriptions and track types.
        ServiceController<?> controller = start(createExpandIntent(app, "bundled.json", R.array.playlist_files,
                R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_track_types));
        finish(controller);

        // Expansion sends PLAYLIST_EXPANDED and then PLAYLIST_SAVED, having also written
        // bundled.json.
        assertEquals(2, received.size());
        assertEquals("bundled", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertBroadcast("PLAYLIST_EXPANDED", null, received.get(0));
        assertBroadcast("PLAYLIST_SAVED", null, received.get(1));
        assertEquals(PlaylistStatus.SAVED, getStatus(app));
        Playlist expanded = getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);
        String[] files = app.getResources().getStringArray(R.array.playlist_files);
        assertEquals(files.length, expanded.tracks.size());
        // Track i takes entry i of each array, so track 1's uri is files[1] and its type is
        // "speech".
        assertEquals(files[1], expanded.tracks.get(1).uri);
        assertEquals("speech", expanded.tracks.get(1).trackType);

        // Clearing the current playlist first shows the next load reads the file the expansion
        // wrote.
        setCurrentPlaylist(null);
        assertBroadcast("PLAYLIST_LOADED", null, run(createLoadIntent(app, "bundled.json")));
        // Index 2 needs the bundled arrays to hold at least three entries.
        assertEquals(files[2], getCurrentPlaylist().tracks.get(2).uri);
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndRefusesAMissingFilename() {
        setCurrentPlaylist(playlist("current"));
        // Without a FILENAME extra the save fails with ERROR_SAVING.
        Intent save = new Intent(ACTION_SAVE, null, app, PlaylistManager.class);
        assertBroadcast("ERROR", "ERROR_SAVING", run(save));
        assertEquals(PlaylistStatus.ERROR_SAVING, getStatus(app));

        // putExtra changes save in place, so the same intent is retried, this time with a
        // filename.
        assertBroadcast("PLAYLIST_SAVED", null, run(save.putExtra(EXTRA + "FILENAME", "current.json")));
        assertEquals(PlaylistStatus.SAVED, getStatus(app));
        assertBroadcast("PLAYLIST_LOADED", null, run(createLoadIntent(app, "current.json")));
        assertEquals("current", getCurrentPlaylist().id);
    }
}
