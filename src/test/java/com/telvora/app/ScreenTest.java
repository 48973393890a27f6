/*
 * Launches the Audioplayer activity and checks the track list, status line, download flow and tag
 * editor it shows. launch builds the activity, then runServices replays every service it asks for,
 * sending each intent to one instance per service class and draining intent services and the main
 * looper, so playlist and cache results reach the screen in order. send injects cache broadcasts
 * directly, tap clicks a row and returns the URI of the download it requested, and
 * downloadFirstTrack makes the first track point at a real tagged file.
 */
package com.telvora.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    private static final String CACHE = "com.telvora.app.AudioCache.";
    private static final String EXTRA = "com.telvora.app.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private Audioplayer activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        // AsyncTask background work runs inline on the calling thread, so only the result step
        // waits for the main looper to idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Downloads need mounted external storage to be accepted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // LocalBroadcastManager keeps one instance for the process: drop earlier tests' receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Launches the screen and runs the services it starts, as the host does. */
    private void launch() throws Exception {
        // setup takes the activity through create, start and resume and makes it visible.
        activity = Robolectric.buildActivity(Audioplayer.class).setup().get();
        list = activity.findViewById(R.id.track_list);
        runServices();
    }

    @SuppressWarnings("unchecked")
    private void runServices() throws Exception {
        Intent intent;
        // Start ids count up from 1 across the drain, and services started while a command runs
        // are picked up by the same loop.
        for (int id = 1; (intent = shadowOf(app).getNextStartedService()) != null; id++) {
            String name = intent.getComponent().getClassName();
            // One controller per service class, created on first use, so later intents reach the
            // same instance and its state.
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
            }
            Service service = services.get(name).withIntent(intent).startCommand(0, id).get();
            // Only intent services have a worker looper to idle; other services handle the command
            // inside startCommand.
            if (service instanceof IntentService) {
                shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            }
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String row(int position, int id) {
        // Reads a row by child index, which equals the track position while the list shows from
        // its first item.
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    private static String field(int id) {
        // Reads from the latest dialog, which is the tag editor once the reading dialog has
        // closed.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private void send(String action, String... extras) {
        // Built like the cache service's own broadcasts, category included, so the screen's
        // receivers match it.
        Intent intent = new Intent(CACHE + "broadcast." + action).addCategory(Intent.CATEGORY_DEFAULT);
        // Extras come as name and value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(EXTRA + extras[i], extras[i + 1]);
        }
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        idle();
    }

    /** Taps a track: returns its URI, after checking the download asked of AudioCacheService. */
    private String tap(int position) {
        assertTrue(list.getChildAt(position).performClick());
        // peek leaves the intent queued, so a later runServices still delivers it.
        Intent download = shadowOf(app).peekNextStartedService();
        assertEquals(CACHE + "action.DOWNLOAD", download.getAction());
        assertEquals(AudioCacheService.class.getName(), download.getComponent().getClassName());
        return download.getStringExtra(EXTRA + "FROM_URI");
    }

    /** Downloads the first track into a real file, which gets the given tags. */
    private String downloadFirstTrack(String artist) throws Exception {
        File file = new File(app.getFilesDir(), "first.mp3");
        assertTrue(file.createNewFile());
        // The shadow retriever returns this artist for the path, so the empty file needs no audio
        // data.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        String uri = tap(0);
        // The queued download is discarded so no real fetch runs; the DOWNLOADED broadcast instead
        // reports the track cached at file.
        shadowOf(app).clearStartedServices();
        send("DOWNLOADED", "FROM_URI", uri, "TO_PATH", file.getPath());
        return file.getPath();
    }

    @Test
    public void startExpandsTheBundledPlaylistOnceThenLoadsTheSavedOne() throws Exception {
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        // The first launch expands the bundled playlist; the second loads the saved one, leaving
        // the status FRESH.
        for (int launch = 0; launch < 2; launch++) {
            launch();
            assertEquals(titles.length, list.getChildCount());
            for (int i = 0; i < titles.length; i++) {
                assertEquals(titles[i], row(i, R.id.track_title));
            }
        }
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(app));
        // The default screen shows two columns.
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    public void unreadableSavedPlaylistShowsTheErrorAndIsKept() throws Exception {
        // Bytes no playlist reader accepts.
        byte[] garbage = {0, 1, 2, 'x'};
        Files.write(app.getFileStreamPath("playlist").toPath(), garbage);
        launch();
        assertEquals(app.getString(R.string.playlist_error, "ERROR_LOADING"), text(R.id.status_line));
        // The unreadable file is kept as it was rather than replaced by the bundled playlist.
        assertArrayEquals(garbage, Files.readAllBytes(app.getFileStreamPath("playlist").toPath()));
    }

    /**
     * Under the xlarge-land qualifiers the grid must have more than two columns.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void largeLandscapeScreenHasMoreColumns() throws Exception {
        launch();
        int columns = ((GridLayoutManager) list.getLayoutManager()).getSpanCount();
        assertTrue(columns > 2);
        // attached again, the list keeps its columns
        ViewGroup parent = (ViewGroup) list.getParent();
        // Detaching and reattaching the list must not reset its span count.
        parent.removeView(list);
        parent.addView(list);
        idle();
        assertEquals(columns, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    public void tapDownloadsTheTrackWhichThenPlaysFromTheCachedFile() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[]{1, 2, 3});
            exchange.close();
        });
        server.start();
        try {
            launch();
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
            // The second track is pointed at the local server before the tap, so the queued
            // download fetches its three bytes.
            PlaylistManager.getCurrentPlaylist().tracks.get(1).uri = uri;
            assertEquals(uri, tap(1));
            // Runs the cache service, the downloader and any services they start, after which the
            // row shows the cached file's path instead of the URI.
            runServices();
            String path = row(1, R.id.track_path);
            assertNotEquals(uri, path);
            assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(path).toPath()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void failedOrCancelledDownloadShowsItsMessage() throws Exception {
        launch();
        String uri = tap(0);
        shadowOf(app).clearStartedServices();
        // A download of another URI must leave the first row unchanged.
        send("DOWNLOADED", "FROM_URI", "http://other/track.mp3", "TO_PATH", "/cache/other.mp3");
        assertEquals(uri, row(0, R.id.track_path));
        // The status line shows the ERROR broadcast's message, and the row keeps its URI since no
        // file was cached.
        send("STATUS_CHANGE", "FILE", uri, "STATUS", "ERROR");
        send("ERROR", "FILE", uri, "ERROR_MESSAGE", "HTTP 404");
        assertEquals("HTTP 404", text(R.id.status_line));
        assertEquals(uri, row(0, R.id.track_path));
        // tap(2) requests the third track's download; its CANCELLED status shows the
        // download_cancelled string.
        send("STATUS_CHANGE", "FILE", tap(2), "STATUS", "CANCELLED");
        assertEquals(app.getString(R.string.download_cancelled), text(R.id.status_line));
    }

    @Test
    public void longPressOnALocalFileReadsItsTagsIntoTheEditor() throws Exception {
        launch();
        String path = downloadFirstTrack("Artist A");
        assertTrue(list.getChildAt(0).performLongClick());
        // The long press first shows a reading dialog; idling the main looper delivers the read
        // result, which closes it and opens the editor.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Dialog reading = ShadowDialog.getLatestDialog();
        idle();
        assertFalse(reading.isShowing());
        assertEquals("Artist A", field(R.id.tag_artist));
        assertEquals(path, field(R.id.tag_path));
        // The title comes from the row, as the file was tagged with an artist only.
        assertEquals(row(0, R.id.track_title), field(R.id.tag_title));
    }

    @Test
    public void longPressOnATrackWithoutFileOpensTheEditorWithTitleAndPathOnly() throws Exception {
        launch();
        downloadFirstTrack("Artist A");
        // A read still under way is dropped once another track's editor opens.
        list.getChildAt(0).performLongClick();
        list.getChildAt(1).performLongClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(row(1, R.id.track_title), field(R.id.tag_title));
        assertEquals(row(1, R.id.track_path), field(R.id.tag_path));
        // With no file for the second track no tags are read, leaving the artist field empty.
        assertEquals("", field(R.id.tag_artist));
    }

    @Test
    public void failedReadShowsTheToast() throws Exception {
        launch();
        String path = downloadFirstTrack("Artist A");
        // Any read of this path now throws IllegalArgumentException.
        ShadowMediaMetadataRetriever.addException(
                org.robolectric.shadows.util.DataSource.toDataSource(path), new IllegalArgumentException());
        list.getChildAt(0).performLongClick();
        Dialog reading = ShadowDialog.getLatestDialog();
        idle();
        assertFalse(reading.isShowing());
        // No editor opens: the latest dialog is still the closed reading dialog.
        assertEquals(reading, ShadowDialog.getLatestDialog());
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
