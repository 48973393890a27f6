/*
 * Runs AudioCacheService and FileDownloader together against a local HTTP server and checks the
 * status broadcasts, cache files, notifications and cache map records each download leaves. setUp
 * starts the server, creates one cache service and registers a receiver that records a
 * notification snapshot on each progress broadcast and keeps every other result intent. download
 * sends a DOWNLOAD command and returns the FileDownloader intent the service started, which each
 * test runs with start and drains with finish. seen and assertNoFileLeft then read the recorded
 * broadcasts and the cache directory.
 */
package com.telvora.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadTest {
    /**
     * Prefix shared by every extra name the services read and write, as in X + "FROM_URI".
     */
    private static final String X = "com.telvora.app.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in setUp and served as every response body, so a downloaded file can be compared byte
     * for byte.
     */
    private final byte[] data = new byte[20000];
    /**
     * sent opens once the server has written the first bytes of a response; release lets the /slow
     * handler write the rest, so a cancel can land mid-transfer.
     */
    private final CountDownLatch sent = new CountDownLatch(1), release = new CountDownLatch(1);
    private final List<Intent> got = new ArrayList<>();
    private final List<Notification> shown = new ArrayList<>();
    private HttpServer server;
    private String base;
    /**
     * Written on the server thread and read on the test thread, hence volatile; holds the Accept
     * header of the latest request.
     */
    private volatile String accept;
    private ServiceController<AudioCacheService> controller;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Seed 1 gives the same 20000 bytes on every run.
        new java.util.Random(1).nextBytes(data);
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            boolean slow = path.equals("/slow");
            accept = ex.getRequestHeaders().getFirst("Accept");
            // Only /page answers as HTML, which must end in an error; every other path claims to
            // be MP3 audio.
            ex.getResponseHeaders().add("Content-Type", path.equals("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length is always the full 20000 bytes, even for /missing, so /slow's
            // partial body is a transfer still in progress.
            ex.sendResponseHeaders(path.equals("/missing") ? 404 : 200, data.length);
            try {
                // /slow sends only the first 100 bytes, then waits up to five seconds for release
                // before sending the remaining 19900.
                ex.getResponseBody().write(data, 0, slow ? 100 : data.length);
                ex.getResponseBody().flush();
                sent.countDown();
                if (slow && release.await(5, TimeUnit.SECONDS)) {
                    ex.getResponseBody().write(data, 100, data.length - 100);
                }
            } catch (Exception e) {
                // cancelled client
            }
            // The exchange is closed whether or not the writes succeeded.
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Created once per test; every download call sends its command to this same instance.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Matches the downloader's progress broadcast and the cache service's four result
        // broadcasts; a broadcast carrying a category only matches a filter that lists that
        // category too.
        IntentFilter filter = new IntentFilter("com.telvora.app.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR"}) {
            filter.addAction("com.telvora.app.AudioCache.broadcast." + a);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    // the LocalBroadcastManager outlives the test
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        // A delay of 0 closes the server at once without waiting for open exchanges.
        server.stop(0);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // after the service's own receiver
            if (intent.getAction().endsWith("PROGRESS")) {
                NotificationManager nm = app.getSystemService(NotificationManager.class);
                // One snapshot per progress broadcast of whatever notification is posted under
                // audio_download_notification at that moment.
                shown.add(shadowOf(nm).getNotification(R.id.audio_download_notification));
            } else {
                // Kept for seen, which filters them by URI.
                got.add(intent);
            }
        }
    };

    /** @return the FileDownloader intent started, or null */
    private Intent download(String uri, PendingIntent autoplay) {
        // The autoplay flag is true exactly when a PendingIntent is given, and that PendingIntent
        // travels as AUTOPLAY_INTENT; startCommand runs the request on the already created cache
        // service.
        controller.withIntent(new Intent("com.telvora.app.AudioCache.action.DOWNLOAD").putExtra(X + "FROM_URI", uri)
                .putExtra(X + "AUTOPLAY", autoplay != null).putExtra(X + "AUTOPLAY_INTENT", autoplay)).startCommand(0, 1);
        // Null when the service refused the request and started no downloader.
        return next(FileDownloader.class);
    }

    private Intent next(Class<?> type) {
        // Drains the started-service queue until a match; intents for other services taken on the
        // way are dropped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(type.getName())) {
                return i;
            }
        }
        return null;
    }

    /**
     * Each call builds a new service instance, unlike controller, so every job runs in its own
     * FileDownloader.
     */
    private <T extends Service> ServiceController<T> start(Class<T> type, Intent intent) {
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private void finish(Service s) {
        // The service's private worker looper is read by reflection; idling it runs the queued
        // commands, and idling the main looper then delivers what they posted.
        shadowOf((Looper) ReflectionHelpers.getField(s, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> seen(String uri, String key) {
        List<String> list = new ArrayList<>();
        for (Intent i : got) {
            // A broadcast belongs to the URI when it names it either as FILE or as FROM_URI.
            if (uri.equals(i.getStringExtra(X + "FILE")) || uri.equals(i.getStringExtra(X + "FROM_URI"))) {
                // With no key the action's last segment is used: cutting the 37-character
                // "com.telvora.app.AudioCache.broadcast." leaves, for example, "DOWNLOADED".
                String value = key == null ? i.getAction().substring(37) : i.getStringExtra(X + key);
                if (value != null) {
                    list.add(value);
                }
            }
        }
        return list;
    }

    private void assertNoFileLeft() {
        // An empty cache directory lists as an empty array, so any partial or rejected file left
        // behind fails the comparison.
        assertArrayEquals(new String[0], new File(controller.get().cacheDirectory()).list());
    }

    @Test
    public void downloadFetchesIntoCacheAutoplaysThenIsAlreadyInCache() throws Exception {
        String uri = base + "/song.mp3";
        // Wraps a broadcast with action "play", which the test later finds among the application's
        // sent broadcasts.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        finish(start(FileDownloader.class, download(uri, play)).get());

        // The Accept header the server recorded shows the downloader asks for audio.
        assertEquals("audio/*", accept);
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), seen(uri, "STATUS"));
        assertArrayEquals(data, Files.readAllBytes(new File(controller.get().getFilePath(uri)).toPath()));
        // The first progress snapshot has a maximum equal to the 20000-byte length the server
        // declared.
        assertEquals(data.length, shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(seen(uri, null).contains("DOWNLOADED"));
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A second request for a cached URI starts no downloader; its ALREADY_IN_CACHE reply
        // arrives once the main looper idles.
        assertNull(download(uri, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(seen(uri, null).contains("ALREADY_IN_CACHE"));
        // No foreground notification is left after either request.
        assertNull(shadowOf(controller.get()).getLastForegroundNotification());
    }

    @Test
    public void httpErrorAndHtmlReplyEndInErrorWithNoFile() {
        // A 404 and a text/html reply must both end the same way.
        for (String uri : new String[] {base + "/missing", base + "/page"}) {
            finish(start(FileDownloader.class, download(uri, null)).get());
            assertEquals(List.of("QUEUED", "DOWNLOADING", "ERROR"), seen(uri, "STATUS"));
            assertFalse(seen(uri, "ERROR_MESSAGE").isEmpty());
            assertNoFileLeft();
        }
    }

    @Test
    public void cancelledDownloadEndsCancelledWithNoFile() throws Exception {
        String uri = base + "/slow";
        ServiceController<FileDownloader> downloader = start(FileDownloader.class, download(uri, null));
        // Waits until the first 100 bytes are out, so the cancel arrives while the transfer is
        // still open.
        assertTrue(sent.await(5, TimeUnit.SECONDS));
        // The CANCEL command reaches the same downloader instance as the job, with start id 2.
        downloader.withIntent(new Intent("com.telvora.app.FileDownloader.action.CANCEL")).startCommand(0, 2);
        // Unblocking the handler afterwards lets it finish; its write may fail on the closed
        // client, which its catch absorbs.
        release.countDown();
        finish(downloader.get());
        assertEquals(List.of("QUEUED", "DOWNLOADING", "CANCELLED"), seen(uri, "STATUS"));
        assertNoFileLeft();
    }

    @Test
    public void emptyUriAndUnmountedStorageAreRefusedOutOfTheForeground() throws Exception {
        String uri = base + "/song.mp3";
        controller.get().switchCache("dl-C", false);
        // An empty URI is refused: no downloader starts.
        assertNull(download("", null));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With external storage unmounted the request is refused too.
        assertNull(download(uri, null));
        assertNull(shadowOf(controller.get()).getLastForegroundNotification());

        // a download after the refusals still ends the foreground and saves the current cache file
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        finish(start(FileDownloader.class, download(uri, null)).get());
        assertNull(shadowOf(controller.get()).getLastForegroundNotification());
        // The finished download made the cache service start an AudioCacheSaver; running it stores
        // map dl-C where a new AudioCacheMap can load it back.
        finish(start(AudioCacheSaver.class, next(AudioCacheSaver.class)).get());
        AudioCacheMap c = new AudioCacheMap();
        c.load(app, "dl-C", new CancelSignal());
        assertTrue(c.isDownloaded(uri));
    }

    @Test
    public void resultForEarlierCacheFileIsRecordedInThatFile() throws Exception {
        String uri = base + "/song.mp3";
        controller.get().switchCache("dl-A", false); // unique names: the map registry is static
        // The job is issued while dl-A is current, and the cache switches to dl-B before the job
        // runs.
        Intent job = download(uri, null);
        controller.get().switchCache("dl-B", false);
        finish(start(FileDownloader.class, job).get());
        // The result is recorded through AudioCacheUpdater, which writes it into dl-A rather than
        // the current dl-B.
        finish(start(AudioCacheUpdater.class, next(AudioCacheUpdater.class)).get());

        AudioCacheMap a = new AudioCacheMap();
        a.load(app, "dl-A", new CancelSignal());
        assertTrue(a.isDownloaded(uri));
        // The stored path is the TO_PATH the cache service chose when it issued the job.
        assertEquals(job.getStringExtra(X + "TO_PATH"), a.getFilePath(uri));
        // For this URI exactly one status change and then the DOWNLOADED broadcast reach the
        // receiver.
        assertEquals(List.of("STATUS_CHANGE", "DOWNLOADED"), seen(uri, null));
    }
}
