/*
 * Drives AudioCacheService under Robolectric, both through start-command actions and through
 * direct calls on the bound instance, and checks the results by the local broadcasts it sends and
 * the map files it writes. setUp registers one receiver that records every broadcast, then creates
 * the service and takes the instance from its ServiceBinder. Work the service hands to other
 * services, such as the saver, loader and updater, runs only when runStartedServices plays the
 * host's part. Asynchronous deletes also need awaitDeletion. Each test must pump this work before
 * it asserts, and it reads results back with last and loadFile.
 */
package com.telvora.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The cache map's save, load, update, delete and bound calls. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Shared by every name the tests build, e.g. PREFIX + "AudioCache.action.SAVE_CACHE" for
     * actions and PREFIX + "extra.FILENAME" for extras.
     */
    private static final String PREFIX = "com.telvora.app.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast received, in arrival order, and never cleared within a test; last searches
     * it from the end, so the newest broadcast of an action wins.
     */
    private final List<Intent> received = new ArrayList<>();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    /** LocalBroadcastManager keeps one instance for the process: no receiver outlives its test. */
    @After
    public void dropReceivers() {
        // Nulling the private static mInstance by reflection makes the next getInstance build a
        // new manager, which drops every receiver the old one held.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @Before
    public void setUp() {
        // Dropping before registering as well means the receiver below goes into a manager that no
        // earlier code has touched.
        dropReceivers();
        // StorageChecker reports storage available only in this mounted state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        // One filter covers every AudioCache broadcast the tests look for, from SAVED to
        // STATUS_CHANGE.
        for (String action : new String[]{"SAVED", "CANCELLED", "ERROR", "LOADED", "DELETED", "STATUS_CHANGE"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        // The updater's cancel uses its own component prefix, so last cannot find it; the cancel
        // test reads received directly instead.
        filter.addAction(PREFIX + "AudioCacheUpdater.broadcast.CANCELLED");
        // All of an intent's categories must appear in the filter, so adding this lets broadcasts
        // that carry CATEGORY_DEFAULT match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Only onCreate has run here, so the service stays idle until a test sends it a command or
        // calls it.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind is called directly rather than through bindService; the result is cast back to
        // AudioCacheService so tests can call its methods and reach cacheMap.
        service = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).getService();
    }

    /**
     * Sends an action with at most one String extra, then runs whatever services it started; e.g.
     * start("DELETE", "FROM_URI", uri) sends PREFIX + "AudioCache.action.DELETE" with that URI
     * under PREFIX + "extra.FROM_URI".
     */
    private void start(String action, String extra, String value) {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action);
        if (extra != null) {
            intent.putExtra(PREFIX + "extra." + extra, value);
        }
        // Every call reuses start id 1; tests that send several commands to one controller call
        // startCommand themselves with rising ids.
        controller.withIntent(intent).startCommand(0, 1);
        runStartedServices();
    }

    /** The host's part: runs each service the app started, until none is left. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() {
        // Repeats because idling the main looper can deliver results whose handlers start more
        // services; the loop ends only when the queue is still empty after an idle.
        do {
            Intent intent;
            // getNextStartedService removes the intent it returns, so each started intent runs
            // once.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                try {
                    // The class comes from the intent's component, so only explicit intents work
                    // here, and an unknown class fails the test.
                    Class<Service> type = (Class<Service>) Class.forName(intent.getComponent().getClassName());
                    // Each started intent gets a new service instance, created and started with id
                    // 1.
                    Service started = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
                    // Idles the worker looper, read from the private mServiceLooper field, so the
                    // started command's work is finished before the next intent is taken.
                    shadowOf((Looper) ReflectionHelpers.getField(started, "mServiceLooper")).idle();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            // Delivers what the services just run posted to the main thread, such as their
            // broadcasts.
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app).peekNextStartedService() != null);
    }

    /** Lets a FileDeleteTask finish on its worker thread and report on the main thread. */
    private void awaitDeletion(File file) throws InterruptedException {
        // Polls up to 200 times at 10 ms, about two seconds, for the file to vanish; when a delete
        // fails the loop just times out, and the error report is still collected below.
        for (int i = 0; i < 200 && file.exists(); i++) {
            Thread.sleep(10);
        }
        // The file disappears before the task reports back, so a short extra wait lets that
        // main-thread post arrive before idling delivers it.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the saving service, cancels and stops it while its save waits on a pipe, then lets the save end. */
    private void cancelWhileSaving(Class<? extends Service> type, Intent intent, String filename) throws Exception {
        // A named pipe under the save's .tmp name makes the writer block on open until a reader
        // appears, holding the save in the middle for as long as needed.
        File pipe = app.getFileStreamPath(filename + ".tmp");
        // mkfifo must succeed; a nonzero exit fails here rather than leaving no pipe to block the
        // save.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // Unlike runStartedServices, the worker looper is not idled, so the save runs on the
        // worker's own thread and this thread stays free.
        ServiceController<? extends Service> saving = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        Thread worker = ((Looper) ReflectionHelpers.getField(saving.get(), "mServiceLooper")).getThread();
        // Polls every 5 ms, up to about five seconds, until the worker's stack shows
        // FileOutputStream, meaning it is blocked on the pipe; only then does the cancel surely
        // land in the middle of a save.
        for (int i = 0; i < 1000 && !Arrays.toString(worker.getStackTrace()).contains("FileOutputStream"); i++) {
            Thread.sleep(5);
        }
        // Start id 2 delivers CANCEL, named from the class, e.g. PREFIX +
        // "AudioCacheSaver.action.CANCEL", and destroy follows at once while the save is still
        // blocked.
        saving.withIntent(new Intent(PREFIX + type.getSimpleName() + ".action.CANCEL")).startCommand(0, 2).destroy();
        // Opening the pipe for reading unblocks the writer, and readAll drains everything it
        // writes so it cannot stick on a full pipe.
        try (InputStream in = new FileInputStream(pipe)) {
            AudioCacheMap.readAll(in);
        }
        // Waits, for at most five seconds, until the cancelled save ends, then delivers its
        // main-thread result.
        worker.join(5000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Matches AudioCache broadcast names only, newest first; returns null when none came, which
     * tests use to assert that a broadcast was absent.
     */
    private Intent last(String action) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().equals(PREFIX + "AudioCache.broadcast." + action)) {
                return received.get(i);
            }
        }
        return null;
    }

    /**
     * Reads a file into a separate map with a CancelSignal that nothing cancels, so assertions see
     * what reached disk rather than the service's memory.
     */
    private AudioCacheMap loadFile(String filename) throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.load(app, filename, new CancelSignal());
        return map;
    }

    /**
     * Creates an empty file in the cache dir and records it as uri's kept copy directly in
     * cacheMap, with no service run; a file left over from before still passes the check.
     */
    private String cachedFile(String uri, String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        assertTrue(file.createNewFile() || file.exists());
        service.setKeep(uri, true);
        service.cacheMap.setPath(uri, file.getPath());
        return file.getPath();
    }

    @Test
    public void saveCacheWritesTheMapOnlyIfChangedWhenAsked() throws Exception {
        // Progress 40 must survive the round trip to disk, which loadFile checks below.
        service.setProgressStatus("http://a/1.mp3", 40, CacheItem.CacheStatus.DOWNLOADING);
        start("SAVE_CACHE", "FILENAME", "save.json");
        assertEquals("save.json", last("SAVED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertEquals(40, loadFile("save.json").getItem("http://a/1.mp3").progress);

        // ONLY_IF_CHANGED asks for a save only when the map changed after the last save.
        Intent onlyIfChanged = new Intent(PREFIX + "AudioCache.action.SAVE_CACHE")
                .putExtra(PREFIX + "extra.FILENAME", "save.json")
                .putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true);
        controller.withIntent(onlyIfChanged).startCommand(0, 2);
        // Nothing changed after the save above, so no saver was started.
        assertNull(shadowOf(app).peekNextStartedService());
        // The pause keeps the change below from falling in the same millisecond as the save just
        // made.
        Thread.sleep(5);
        service.setStatus("http://a/2.mp3", CacheItem.CacheStatus.READY);
        // After that change, the same request does start a saver.
        controller.withIntent(onlyIfChanged).startCommand(0, 3);
        runStartedServices();
        assertTrue(loadFile("save.json").contains("http://a/2.mp3"));
    }

    @Test
    public void cancelDuringASaveEndsInCancelledForTheSaverAndTheUpdater() throws Exception {
        service.setStatus("http://a/1.mp3", CacheItem.CacheStatus.READY);
        controller.withIntent(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE")
                .putExtra(PREFIX + "extra.FILENAME", "cancel.json")).startCommand(0, 1);
        // SAVE_CACHE only queued the saver's intent; it is run by hand here so the save can be
        // held on the pipe.
        cancelWhileSaving(AudioCacheSaver.class, shadowOf(app).getNextStartedService(), "cancel.json");
        assertEquals("cancel.json", last("CANCELLED").getStringExtra(PREFIX + "extra.FILENAME"));
        // The cancelled save never left a file under the final name, only the pipe under the .tmp
        // name.
        assertFalse(app.getFileStreamPath("cancel.json").exists());

        // The updater is started directly with a SET_DOWNLOADED request naming its own map file,
        // then cancelled the same way.
        cancelWhileSaving(AudioCacheUpdater.class, new Intent(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED")
                .putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", "update.json")
                .putExtra(PREFIX + "extra.KEY", "http://a/1.mp3")
                .putExtra(PREFIX + "extra.PATH", "/cache/1.mp3"), "update.json");
        // The updater's CANCELLED lies outside what last searches, so the newest recorded intent
        // is checked instead.
        assertEquals(PREFIX + "AudioCacheUpdater.broadcast.CANCELLED", received.get(received.size() - 1).getAction());
        assertFalse(app.getFileStreamPath("update.json").exists());
    }

    @Test
    public void changeWhileASaveRunsIsSavedOnStop() throws Exception {
        // Makes during.json the current file, so the SAVE_CACHE below, which has no FILENAME,
        // saves there.
        service.switchCache("during.json", false);
        runStartedServices();
        service.setStatus("http://a/1.mp3", CacheItem.CacheStatus.READY);
        controller.withIntent(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE")).startCommand(0, 1);
        // The saver's worker is idled but the main looper is not, so its SAVED is still queued
        // when the next change is made.
        Service saver = Robolectric.buildService(AudioCacheSaver.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        shadowOf((Looper) ReflectionHelpers.getField(saver, "mServiceLooper")).idle();
        Thread.sleep(5);
        // the change comes after the saver wrote the file and before its SAVED arrives
        service.setStatus("http://a/2.mp3", CacheItem.CacheStatus.READY);
        shadowOf(Looper.getMainLooper()).idle();
        // This SAVED arrived after the change, and the assertion after destroy shows the change
        // still counts as unsaved.
        assertNotNull(last("SAVED"));
        // Destroy alone must queue another save, which runStartedServices then runs.
        controller.destroy();
        runStartedServices();
        assertTrue(loadFile("during.json").contains("http://a/2.mp3"));
    }

    @Test
    public void saveThatCannotBeWrittenGivesError() {
        // A directory holding a child under the target name cannot be written or replaced as a
        // file, which forces the error path.
        assertTrue(new File(app.getFileStreamPath("blocked.json"), "child").mkdirs());
        service.setStatus("http://a/1.mp3", CacheItem.CacheStatus.READY);
        start("SAVE_CACHE", "FILENAME", "blocked.json");
        assertNull(last("SAVED"));
        assertNotNull(last("ERROR"));
    }

    @Test
    public void boundSwitchCacheLoadsTheFileAndMakesItCurrent() throws Exception {
        AudioCacheMap saved = new AudioCacheMap();
        saved.setDownloaded("http://a/saved.mp3", true);
        // Written straight to disk so the load has a known entry to find.
        saved.save(app, "switch.json", new CancelSignal());
        // Made before the switch; it is expected to be gone afterwards, because the loaded file
        // replaces the current map.
        service.setStatus("http://a/new.mp3", CacheItem.CacheStatus.QUEUED);

        service.switchCache("switch.json", false);
        // Made after switchCache but before the loader runs; it is expected to survive, so changes
        // made during a load stay on top of the loaded file.
        service.setStatus("http://a/meanwhile.mp3", CacheItem.CacheStatus.QUEUED);
        runStartedServices();
        assertEquals("switch.json", last("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(service.isRegistered("http://a/saved.mp3"));
        assertTrue(service.hasMapping("http://a/meanwhile.mp3"));
        assertFalse(service.hasMapping("http://a/new.mp3"));

        // LOAD_CACHE with no name reloads the current file.
        controller.withIntent(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE")).startCommand(0, 2);
        // A reload with no name passes the current file name on to the loader's intent.
        assertEquals("switch.json", shadowOf(app).getNextStartedService().getStringExtra(PREFIX + "extra.FILENAME"));
    }

    @Test
    public void loadOfAMissingFileGivesError() {
        // No file of this name exists, so the loader reports ERROR and never LOADED.
        start("LOAD_CACHE", "FILENAME", "missing.json");
        assertNotNull(last("ERROR"));
        assertNull(last("LOADED"));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherFileIntoTheCurrentMap() throws Exception {
        AudioCacheMap other = new AudioCacheMap();
        other.setDownloaded("http://a/other.mp3", true);
        other.save(app, "other.json", new CancelSignal());
        service.switchCache("current.json", false);
        service.setStatus("http://a/current.mp3", CacheItem.CacheStatus.READY);
        // Drops the services queued so far, such as the loader switchCache asked for, so that only
        // the merge run below reaches the service.
        shadowOf(app).clearStartedServices();

        // MERGE_AND_DELETE folds other.json into the current map instead of replacing it, then
        // deletes the file.
        Robolectric.buildService(AudioCacheLoader.class, new Intent()
                .putExtra(PREFIX + "extra.FILENAME", "other.json")
                .putExtra(PREFIX + "extra.MERGE_AND_DELETE", true)).create().startCommand(0, 1);
        runStartedServices();
        awaitDeletion(app.getFileStreamPath("other.json"));
        assertEquals("other.json", last("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(service.isRegistered("http://a/other.mp3"));
        assertTrue(service.hasMapping("http://a/current.mp3"));
        assertFalse(app.getFileStreamPath("other.json").exists());
        // After deleting the file, the service records it under the key "notfound_" + filename in
        // its AudioCacheService preferences.
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_other.json", false));
    }

    @Test
    public void deleteRemovesTheCachedFileOrReportsWhyNot() throws Exception {
        String path = cachedFile("http://a/1.mp3", "one.mp3");
        start("DELETE", "FROM_URI", "http://a/1.mp3");
        // The delete runs as a background task; waiting lets it remove the file and report DELETED
        // on the main thread.
        awaitDeletion(new File(path));
        assertFalse(new File(path).exists());
        assertEquals(path, last("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(service.isRegistered("http://a/1.mp3"));

        // A plain delete cannot remove a non-empty directory, so this path forces the failure
        // report.
        File blocked = new File(app.getCacheDir(), "blocked");
        assertTrue(new File(blocked, "child").mkdirs());
        service.setKeep("http://a/2.mp3", true);
        service.cacheMap.setPath("http://a/2.mp3", blocked.getPath());
        start("DELETE", "FROM_URI", "http://a/2.mp3");
        awaitDeletion(blocked);
        // The message is the unable_to_delete_file string, filled in with the path.
        assertEquals(app.getString(R.string.unable_to_delete_file, blocked.getPath()),
                last("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        // A failed delete leaves the entry registered.
        assertTrue(service.isRegistered("http://a/2.mp3"));
    }

    @Test
    public void deleteThatEndsAfterTheServiceStopsStillUpdatesItsMap() throws Exception {
        List<Runnable> tasks = new ArrayList<>();
        // Sending AsyncTask work to a list holds every task until the test runs it, so the delete
        // can finish after destroy.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        String path = cachedFile("http://a/1.mp3", "late.mp3");
        // Kept before destroy so that the check below is made on the map the stopped service held.
        AudioCacheMap map = service.cacheMap;
        start("DELETE", "FROM_URI", "http://a/1.mp3");
        controller.destroy();
        // Runs the held delete after the service is gone; its main-thread result must still clear
        // the entry in that map.
        tasks.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(path).exists());
        assertFalse(map.isDownloaded("http://a/1.mp3"));
    }

    @Test
    public void entryThatFallsOutOfTheMapHasItsFileDeleted() throws Exception {
        String path = cachedFile("http://a/oldest.mp3", "oldest.mp3");
        // The first entry plus defaultCacheSize new ones is one more than the default size, so the
        // first, added by cachedFile, is evicted.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setStatus("http://a/" + i + ".mp3", CacheItem.CacheStatus.READY);
        }
        // Idling delivers the DELETED broadcast the eviction sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(path).exists());
        assertFalse(service.hasMapping("http://a/oldest.mp3"));
        assertEquals(path, last("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
    }

    @Test
    public void stoppingAfterAChangeSavesTheMap() throws Exception {
        // The switch and its load run first, so the change below comes after the load and counts
        // as unsaved.
        service.switchCache("stop.json", false);
        runStartedServices();
        Thread.sleep(5);
        service.setStatus("http://a/1.mp3", CacheItem.CacheStatus.READY);
        // Destroy, with no SAVE_CACHE sent, must queue a save of the changed map to stop.json.
        controller.destroy();
        runStartedServices();
        assertTrue(loadFile("stop.json").contains("http://a/1.mp3"));
    }
}
