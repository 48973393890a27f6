/*
 * Keeps an in-memory map from audio URIs to cached files and drives separate services that
 * download, save, load and update that map, reacting to their results through local broadcasts.
 * Start intents in onStartCommand and the public methods queue downloads, deletions, saves and
 * loads. Four receivers registered in onCreate turn the worker broadcasts into map status changes,
 * rebroadcasts under the AudioCache action names and foreground bookkeeping. These paths share the
 * current map and its filename, the pending save and load names that suppress duplicate starts,
 * the set of downloading URIs with its counter, and the change and save times that decide whether
 * a save is due. A static registry keyed by cache filename lets a map be reached by name after
 * this service is gone.
 */
package com.telvora.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheEventListener {
    /**
     * The map every accessor and receiver works on. It is replaced by switchCache and by a merging
     * load, and set to null in onDestroy, after which the accessors return empty results.
     */
    AudioCacheMap cacheMap;
    /**
     * Name of the cache file the current map belongs to. saveIfChanged saves to it, SAVE_CACHE and
     * LOAD_CACHE fall back to it, and enqueueDownload stamps it into each download so the
     * downloader receiver can tell whether a result belongs to this map.
     */
    String currentFilename = "";
    LocalBroadcastManager localBroadcastManager;
    /**
     * When non-null, it is told about each status change after the STATUS_CHANGE broadcast has
     * been sent.
     */
    private CacheEventListener.StatusListener listener;
    /**
     * Name of the save in flight; "" means none. startSaver skips a second save of the same name
     * until SAVED, CANCELLED or ERROR for that name resets this to "".
     */
    private String pendingSaveFilename;
    /**
     * Name of the load in flight; "" means none, and startLoader skips a repeat start of the same
     * name.
     */
    private String pendingLoadFilename;
    /**
     * A load waiting for the pending save to end. The saver receiver starts it after SAVED,
     * CANCELLED or ERROR for the pending save, then clears it.
     */
    private String queuedLoadFilename = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose download was queued here or reported as DOWNLOADING. The set is created on first
     * use and reset to null whenever the last URI is removed, so every reader checks for null
     * first.
     */
    private Set<String> downloadingUris;
    /**
     * Milliseconds of the last status change, applied load or merge; compared with lastSaveTime by
     * hasUnsavedChanges.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Set when a save starts and copied to lastSaveTime only if that same save reports SAVED.
     */
    private long saveStartTime;
    /**
     * Number of foreground entries made by startForegroundWith. Each finished, cancelled or failed
     * download lowers it; at zero the service saves if needed and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Shared by all instances in the process and created on first registerMap; a
     * ConcurrentHashMap, so lookups from other components can run on other threads.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Turns the map's delete result into a DELETED broadcast, or into an ERROR broadcast carrying
     * the localized "unable to delete" message with the filename.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(final String key, final String filename, final boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, filename);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file,
                        filename));
            }
        }
    };
    /**
     * Every status change stamps lastChangeTime, which makes hasUnsavedChanges true until a later
     * save completes, and then broadcasts the status name and key.
     */
    private CacheEventListener.StatusListener cacheListener = new CacheEventListener.StatusListener() {
        @Override
        public final void onStatusChanged(final String key, final CacheItem.CacheStatus status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.telvora.app.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.telvora.app.extra.STATUS", status.name());
            intent.putExtra("com.telvora.app.extra.FILE", key);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * A map exists from construction on, so accessors called before onCreate get results from a
     * real map.
     */
    public AudioCacheService() {
        super();
        this.cacheMap = new AudioCacheMap(defaultCacheSize(), this.deleteListener);
    }

    /**
     * On Android O and later the notification channel must exist before startForeground posts on
     * it. Each receiver is registered only while its field is null; onDestroy unregisters it and
     * clears the field.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // With IMPORTANCE_LOW the channel makes no sound. The id "audio_cache" must match
            // the one used in createNotificationBuilder.
            final NotificationChannel notificationChannel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // A missing map, or the shared AudioCacheMap.defaultInstance, is replaced, so the
        // listeners set below go on a map owned by this service.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.defaultInstance) {
            this.cacheMap = new AudioCacheMap(defaultCacheSize(), this.deleteListener);
        }
        // This must follow the replacement above, or status changes on a new map would not reach
        // cacheListener.
        this.cacheMap.statusListener = this.cacheListener;
        // The downloader reports five actions. All filters here add the DEFAULT category, which
        // every broadcast in this file also carries, and are registered with
        // LocalBroadcastManager, so only broadcasts from inside this process reach them.
        if (this.downloaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.telvora.app.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.telvora.app.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.telvora.app.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.telvora.app.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.telvora.app.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.telvora.app.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.telvora.app.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.telvora.app.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                // "" is the "nothing pending" value compared against in startSaver and the
                // receivers.
                this.pendingSaveFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.telvora.app.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.telvora.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.telvora.app.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.telvora.app.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                this.pendingLoadFilename = "";
            }
        }
        if (this.updaterReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.telvora.app.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.telvora.app.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.telvora.app.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Dispatches on the intent action. START only makes sure the service is created and its
     * receivers are registered. Calls below report their results only through broadcasts; their
     * return values are ignored.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();
        if (!action.equals("com.telvora.app.AudioCache.action.START")) {
            if (action.equals("com.telvora.app.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.telvora.app.extra.FILENAME");
                // A missing or empty FILENAME extra falls back to currentFilename. If both are
                // empty, startSaver drops the request.
                if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }
                // Without ONLY_IF_CHANGED the save always starts. With it, the save starts only
                // when hasUnsavedChanges is true; a save of a name already pending is skipped in
                // both cases.
                if (!intent.getBooleanExtra("com.telvora.app.extra.ONLY_IF_CHANGED", false) || this.hasUnsavedChanges()) {
                    this.saveCache(filename);
                }
            } else if (action.equals("com.telvora.app.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.telvora.app.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                    filename = this.currentFilename;
                }
                this.startLoader(filename);
            } else if (action.equals("com.telvora.app.AudioCache.action.SET_ITEM")) {
                // SET_ITEM is accepted but ignored
            } else if (action.equals("com.telvora.app.AudioCache.action.DOWNLOAD")) {
                // The PendingIntent extra is handed on and fired by a receiver once the file is on
                // disk and AUTOPLAY is set.
                this.enqueueDownload(intent.getStringExtra("com.telvora.app.extra.FROM_URI"), intent.getBooleanExtra("com.telvora.app.extra.OVERWRITE", false), intent.getBooleanExtra("com.telvora.app.extra.AUTOPLAY", false), intent.getParcelableExtra("com.telvora.app.extra.AUTOPLAY_INTENT"));
            } else if (action.equals("com.telvora.app.AudioCache.action.DELETE")) {
                this.deleteCachedFile(intent.getStringExtra("com.telvora.app.extra.FROM_URI"));
            }
        }
        // With START_NOT_STICKY, if the process is killed, the system does not recreate the
        // service until a new start intent arrives.
        return START_NOT_STICKY;
    }

    /**
     * Each call counts one download. Reusing one notification id means a later startForeground
     * updates the same notification instead of adding one.
     */
    private void startForegroundWith(final Notification notification) {
        ++this.activeDownloads;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    private boolean hasUnsavedChanges() {
        // Both times start at 0, so a fresh service has no unsaved changes until the first status
        // change. lastChangeTime moves on every status change and every applied load; lastSaveTime
        // moves only when the saver reports SAVED for the pending filename, and then to the time
        // that save was started, so changes made while it ran stay unsaved.
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Saves to currentFilename; with an empty name startSaver does nothing, and the change stays
     * unsaved.
     */
    private void saveIfChanged() {
        if (this.hasUnsavedChanges()) {
            this.startSaver(this.currentFilename, this.cacheMap);
        }
    }

    final void saveCache(final String filename) {
        this.startSaver(filename, this.cacheMap);
    }

    /**
     * A save needs a non-empty name, a map, and no save of that name already pending. The intent
     * carries only the filename; the map itself is registered under that name first, in the
     * registry that getMap reads.
     */
    private void startSaver(final String filename, final AudioCacheMap audioCacheMap) {
        if (filename != null && filename.length() > 0 && audioCacheMap != null && !filename.equals(this.pendingSaveFilename)) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, audioCacheMap);
            intent.putExtra("com.telvora.app.extra.FILENAME", filename);
            this.pendingSaveFilename = filename;
            // Example: a change at 1000 ms and a save started at 1500 ms, then another change at
            // 1700 ms. When SAVED arrives, lastSaveTime becomes 1500, which is below 1700, so the
            // later change still counts as unsaved.
            this.saveStartTime = System.currentTimeMillis();
            // ContextCompat starts a foreground service on Android O and later and a plain service
            // below.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void startLoader(final String filename) {
        // This uses the same dedup rule as the saver. pendingLoadFilename is cleared on loader
        // cancel or error, on an applied LOADED, and in onDestroy.
        if (filename != null && filename.length() > 0 && !filename.equals(this.pendingLoadFilename)) {
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.telvora.app.extra.FILENAME", filename);
            this.pendingLoadFilename = filename;
            this.startService(intent);
            // A load that was queued in queuedLoadFilename is dropped once the same file is
            // started directly.
            if (filename.equals(this.queuedLoadFilename)) {
                this.queuedLoadFilename = "";
            }
        }
    }

    /**
     * An empty or null key is ignored. A null map removes the key's entry, so registerMap(name,
     * null) unregisters a name.
     */
    public static void registerMap(final String key, final AudioCacheMap audioCacheMap) {
        if (key != null && key.length() > 0) {
            if (AudioCacheService.cacheMaps == null) {
                AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
            }
            if (AudioCacheService.cacheMaps != null) {
                if (audioCacheMap != null) {
                    AudioCacheService.cacheMaps.put(key, audioCacheMap);
                } else {
                    AudioCacheService.cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for an empty key, for a name never registered, and before the first
     * registration creates the registry.
     */
    public static AudioCacheMap getMap(final String key) {
        return (key != null && key.length() > 0 && AudioCacheService.cacheMaps != null) ? AudioCacheService.cacheMaps.get(key) : null;
    }

    /**
     * Makes filename's map current. If no map is registered under that name, a fresh empty map is
     * made current and registered, and a load is started. The old current map is not merged in
     * that case; the load's LOADED result later calls this again and finds the registered map.
     * Either way, currentFilename changes at once.
     */
    final void switchCache(final String filename, final boolean merge) {
        final AudioCacheMap map = getMap(filename);
        if (map == null) {
            this.cacheMap = new AudioCacheMap(defaultCacheSize(), this.deleteListener);
            this.cacheMap.statusListener = this.cacheListener;
            registerMap(filename, this.cacheMap);
            this.startLoader(filename);
        } else {
            // A registered map may come from a saver or loader and carry no listeners or someone
            // else's, so this service's listeners are attached before it becomes current.
            map.deleteListener = this.deleteListener;
            map.statusListener = this.cacheListener;
            // With merge, the entries of the outgoing map are folded into the incoming one. The
            // identity check keeps a map from being merged into itself when the same file is
            // switched to twice.
            if (merge && this.cacheMap != null && map != this.cacheMap) {
                map.mergeFrom(this.cacheMap);
            }
            this.cacheMap = map;
        }
        this.currentFilename = filename;
    }

    /**
     * The set is created on first use; adding a URI that is already present leaves it unchanged.
     */
    private void markDownloading(final String uri) {
        if (this.downloadingUris == null) {
            this.downloadingUris = new ArraySet<>();
        }
        this.downloadingUris.add(uri);
    }

    final boolean isDownloading(final String uri) {
        return this.downloadingUris != null && uri != null && this.downloadingUris.contains(uri);
    }

    /**
     * Queues uri with no overwrite and no autoplay; the result is that of enqueueDownload.
     */
    public final boolean download(final String uri) {
        return this.enqueueDownload(uri, false, false, null);
    }

    /**
     * One builder is made and reused. Each later call sets content text or progress on the same
     * builder, so a progress value set by one PROGRESS broadcast stays in the next notification
     * built unless it is set again.
     */
    private NotificationCompat.Builder createNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Returns true when the URI is already being downloaded, is already cached with its file
     * present, or has now been queued. Returns false for a missing map, an empty or null URI, or
     * unavailable storage. isDownloading comes first and is itself false for a null URI.
     */
    public final boolean enqueueDownload(final String uri, final boolean overwrite, final boolean autoplay, final PendingIntent pendingIntent) {
        if (this.isDownloading(uri)) {
            return true;
        }
        if (this.cacheMap == null || uri == null || uri.length() <= 0) {
            return false;
        }
        // A URI that the map marks as downloaded but whose file is gone from disk is downloaded
        // again rather than reported as cached.
        if (!overwrite && this.cacheMap.isDownloaded(uri)) {
            final String path = this.cacheMap.getFilePath(uri);
            if (new File(path).exists()) {
                this.cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                this.broadcastAlreadyInCache(uri, path);
                return true;
            }
        }
        if (!StorageChecker.isAvailable()) {
            return false;
        }
        // Only a download that is really queued enters the foreground and adds one to
        // activeDownloads. The count is lowered in the receivers, when a download finishes, is
        // cancelled or fails.
        this.startForegroundWith(this.createNotificationBuilder().setContentText("").build());
        // The status moves to QUEUED only after the foreground notification is up.
        this.cacheMap.setStatus(uri, CacheItem.CacheStatus.QUEUED);
        // The cache directory is created before the downloader writes into it; the mkdirs result
        // is not checked.
        new File(this.cacheMap.getDirectory()).mkdirs();
        // The file name is generated and stored in the map first, because TO_PATH below is read
        // back from the map.
        final String fileName = this.cacheMap.generateFileName(uri);
        this.cacheMap.setFileName(uri, fileName);
        final Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.telvora.app.extra.FROM_URI", uri);
        intent.putExtra("com.telvora.app.extra.TO_PATH", this.cacheMap.getFilePath(uri));
        intent.putExtra("com.telvora.app.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.telvora.app.extra.AUTOPLAY", autoplay);
        // Stamps the cache this download belongs to, so a result arriving after switchCache can be
        // routed to the right cache file.
        intent.putExtra("com.telvora.app.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
        intent.putExtra("com.telvora.app.extra.TIMESTAMP", System.currentTimeMillis());
        if (pendingIntent != null) {
            intent.putExtra("com.telvora.app.extra.AUTOPLAY_INTENT", pendingIntent);
        }
        // The downloader gets OVERWRITE false whatever the argument. The overwrite argument only
        // decides whether the cached-file shortcut above is skipped.
        intent.putExtra("com.telvora.app.extra.OVERWRITE", false);
        final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.telvora.app.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        this.startService(intent);
        this.markDownloading(uri);
        return true;
    }

    /**
     * Returns false unless there is a map, a non-empty URI, available storage, and a URI marked
     * downloaded. Otherwise it returns true before deletion finishes; the outcome arrives later as
     * a DELETED or ERROR broadcast.
     */
    public final boolean deleteCachedFile(final String uri) {
        if (this.cacheMap == null || uri == null || uri.length() <= 0 || !StorageChecker.isAvailable() || !this.cacheMap.isDownloaded(uri)) {
            return false;
        }
        final String path = this.cacheMap.getFilePath(uri);
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                // Deletion runs on FileDeleteTask. The callback updates the map the file was
                // deleted from, which stays set after switchCache or onDestroy.
                final AudioCacheMap map = this.cacheMap;
                // The delete runs in a FileDeleteTask. On success the entry goes back to READY and
                // not downloaded, which lets enqueueDownload fetch it again.
                new FileDeleteTask(deleted -> {
                    if (deleted) {
                        map.setDownloaded(uri, false);
                        map.setStatus(uri, CacheItem.CacheStatus.READY);
                        broadcastDeleted(uri, path);
                    } else {
                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                    }
                }).execute(new String[]{path});
            } else {
                // When the file is already gone, only the map entry is reset, and no broadcast is
                // sent.
                this.cacheMap.setDownloaded(uri, false);
                this.cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
            }
        }
        return true;
    }

    /**
     * This and the accessors below read the current map, and return "", an empty item, false, or
     * nothing when there is none, as after onDestroy.
     */
    public final String cacheDirectory() {
        if (this.cacheMap != null) {
            return this.cacheMap.getDirectory();
        }
        return "";
    }

    public final CacheItem getCacheItem(final String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(uri);
        }
        return CacheItem.empty();
    }

    /**
     * True when the map has any entry for the URI. isRegistered below is true only when the entry
     * is marked downloaded.
     */
    public final boolean hasMapping(final String uri) {
        return this.cacheMap != null && this.cacheMap.contains(uri);
    }

    public final boolean isRegistered(final String uri) {
        return this.cacheMap != null && this.cacheMap.isDownloaded(uri);
    }

    /**
     * Writes the map's downloaded flag directly, without touching any file.
     */
    public final void setKeep(final String uri, final boolean value) {
        if (this.cacheMap != null) {
            this.cacheMap.setDownloaded(uri, value);
        }
    }

    public final void setProgress(final String uri, final int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(uri, progress);
        }
    }

    public final void setStatus(final String uri, final CacheItem.CacheStatus status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(uri, status);
        }
    }

    /**
     * Sets progress and status in one call on the map.
     */
    public final void setProgressStatus(final String uri, final int progress, final CacheItem.CacheStatus status) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgressAndStatus(uri, progress, status);
        }
    }

    public final String getFilePath(final String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getFilePath(uri);
        }
        return "";
    }

    public final String getFileName(final String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getFileName(uri);
        }
        return "";
    }

    /**
     * Receivers are unregistered first, so no worker result changes state during teardown. The
     * final save runs while cacheMap is still set, and startSaver registers the map under
     * currentFilename, so it stays reachable by name after the field is cleared.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Resetting the pending name lets the final save below start even if a save of the
            // same file is still running.
            this.pendingSaveFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.pendingLoadFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        this.saveIfChanged();
        if (this.cacheMap != null) {
            // The map may outlive this service through the static registry, so its listeners are
            // detached to stop callbacks into a destroyed service.
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(final Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each bind gets a new ServiceBinder holding this service.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind, not onBind, when clients bind again after
     * all have unbound.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    /**
     * Reports a finished download with its source URI and destination path; the downloader
     * receiver sends it, and so does the updater receiver after another cache file recorded the
     * download.
     */
    final void broadcastDownloaded(final String uri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.telvora.app.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.telvora.app.extra.FROM_URI", uri);
        intent.putExtra("com.telvora.app.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by enqueueDownload when the file is already present, in place of a download.
     */
    private void broadcastAlreadyInCache(final String uri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.telvora.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.telvora.app.extra.FROM_URI", uri);
        intent.putExtra("com.telvora.app.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.telvora.app.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.telvora.app.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.telvora.app.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.telvora.app.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String uri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.telvora.app.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.telvora.app.extra.FROM_URI", uri);
        intent.putExtra("com.telvora.app.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with FILE set to "" and no ERROR_MESSAGE extra, for failures that carry no
     * message.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.telvora.app.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.telvora.app.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE holds the URI or name the error concerns, and ERROR_MESSAGE the text to show.
     */
    final void broadcastErrorMessage(final String file, final String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction("com.telvora.app.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.telvora.app.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.telvora.app.extra.FILE", file);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets the boolean notfound_<filename> in the private "AudioCacheService" preferences. A null
     * or empty filename writes nothing. Example: "old.cache" stores notfound_old.cache = true.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                final SharedPreferences.Editor edit = sharedPreferences.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Returns the part after the last '/', or after the last backslash only when there is no
     * '/'. Examples: "music/a/track.mp3" gives "track.mp3"; "x\y/z.mp3" gives "z.mp3"; a
     * name with neither separator gives itself; null gives "".
     */
    static String baseNameOf(final String path) {
        if (path == null) {
            return "";
        }
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0) {
            return path.substring(index + 1);
        }
        return path;
    }

    /**
     * The size of the service's cache maps: the constructor, onCreate and switchCache pass it to
     * AudioCacheMap.
     */
    static int defaultCacheSize() {
        return 1024;
    }
    /**
     * Applies downloader results to the current map when the download was stamped with
     * currentFilename or the map already has the URI. A DOWNLOADED result for another cache file
     * is also handed to AudioCacheUpdater so that file's map records it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String cacheFilename = intent.getStringExtra("com.telvora.app.extra.AUDIO_CACHE_FILENAME");
            // A null stamp counts as another cache.
            final boolean isCurrentCache = cacheFilename != null && cacheFilename.equals(AudioCacheService.this.currentFilename);
            // DOWNLOADING is tested on its own; the other four actions form one chain. Since an
            // action equals at most one string, at most one branch runs.
            if ("com.telvora.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra("com.telvora.app.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.contains(uri))) {
                    final String toPath = intent.getStringExtra("com.telvora.app.extra.TO_PATH");
                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                    // Adding the URI here also tracks downloads that were not queued through
                    // enqueueDownload, so isDownloading is true for them until a result removes
                    // them.
                    AudioCacheService.this.markDownloading(uri);
                    final Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.telvora.app.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.telvora.app.extra.FROM_URI", uri);
                    downloadingIntent.putExtra("com.telvora.app.extra.TO_PATH", toPath);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.telvora.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uri = intent.getStringExtra("com.telvora.app.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    // Example: two downloads queued leave activeDownloads at 2. The first
                    // DOWNLOADED lowers it to 1 and the notification stays. The second lowers it
                    // to 0, which saves if changed and removes the foreground notification.
                    boolean decrement = false;
                    if (isCurrentCache || AudioCacheService.this.cacheMap.contains(uri)) {
                        final String toPath = intent.getStringExtra("com.telvora.app.extra.TO_PATH");
                        AudioCacheService.this.cacheMap.setDownloaded(uri, true);
                        AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                        // The autoplay PendingIntent fires only after the entry is marked
                        // downloaded; a cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.telvora.app.extra.AUTOPLAY", false)) {
                            final PendingIntent pendingIntent = intent.getParcelableExtra("com.telvora.app.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (final PendingIntent.CanceledException ex) {}
                            }
                        }
                        if (isCurrentCache || AudioCacheService.this.isDownloading(uri)) {
                            decrement = true;
                        }
                        if (AudioCacheService.this.downloadingUris != null) {
                            AudioCacheService.this.downloadingUris.remove(uri);
                            if (AudioCacheService.this.downloadingUris.isEmpty()) {
                                AudioCacheService.this.downloadingUris = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(uri, toPath);
                        if (decrement) {
                            --AudioCacheService.this.activeDownloads;
                            // Clamping at 0 keeps a result for a URI that was never counted from
                            // driving the counter negative.
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // This runs even when the URI was also applied to the current map above.
                    // Forwarding needs a non-empty stamp, URI and path, and the return ends
                    // handling here.
                    if (!isCurrentCache) {
                        // the download belongs to another cache file, let the updater record it there
                        final String toPath = intent.getStringExtra("com.telvora.app.extra.TO_PATH");
                        if (cacheFilename != null && !cacheFilename.isEmpty() && uri != null && !uri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            final Intent updaterIntent = new Intent("com.telvora.app.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // All downloader extras are copied first, including AUTOPLAY and
                                // AUTOPLAY_INTENT. The three lines below then set the cache name,
                                // key and path under the updater's keys.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.telvora.app.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.telvora.app.extra.KEY", uri);
                            updaterIntent.putExtra("com.telvora.app.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                            return;
                        }
                    }
                }
            } else if ("com.telvora.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress updates only the notification, not the map.
                final String uri = intent.getStringExtra("com.telvora.app.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.contains(uri))) {
                    // Example: TO_PATH "cache/a1.mp3" with 512000 of 1024000 bytes shows "a1.mp3"
                    // with a half-full bar. The long values are cast to int for setProgress, and
                    // missing extras give 0 for both.
                    final long progressBytes = intent.getLongExtra("com.telvora.app.extra.PROGRESS_BYTES", 0L);
                    final long totalBytes = intent.getLongExtra("com.telvora.app.extra.TOTAL_BYTES", 0L);
                    final String toPath = intent.getStringExtra("com.telvora.app.extra.TO_PATH");
                    String baseName = "";
                    if (toPath != null) {
                        baseName = AudioCacheService.baseNameOf(toPath);
                    }
                    final Notification notification = AudioCacheService.this.createNotificationBuilder().setContentText(baseName).setProgress((int) totalBytes, (int) progressBytes, false).build();
                    // Using the foreground notification's id updates that notification in place
                    // instead of posting a new one.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.telvora.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String uri = intent.getStringExtra("com.telvora.app.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.contains(uri))) {
                    // A cancelled download gets the same untracking and counter handling as
                    // DOWNLOADED, but its entry is not marked downloaded and no DOWNLOADED
                    // broadcast is sent.
                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
                    if (isCurrentCache || AudioCacheService.this.isDownloading(uri)) {
                        if (AudioCacheService.this.downloadingUris != null) {
                            AudioCacheService.this.downloadingUris.remove(uri);
                            if (AudioCacheService.this.downloadingUris.isEmpty()) {
                                AudioCacheService.this.downloadingUris = null;
                            }
                        }
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            } else if ("com.telvora.app.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.telvora.app.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentCache || AudioCacheService.this.cacheMap.contains(uri))) {
                    // The entry is marked ERROR. The downloader's message is rebroadcast when it
                    // is non-empty, and the generic error is sent otherwise.
                    AudioCacheService.this.cacheMap.setStatus(uri, CacheItem.CacheStatus.ERROR);
                    final String errorMessage = intent.getStringExtra("com.telvora.app.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        AudioCacheService.this.broadcastErrorMessage(uri, errorMessage);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    if (isCurrentCache || AudioCacheService.this.isDownloading(uri)) {
                        if (AudioCacheService.this.downloadingUris != null) {
                            AudioCacheService.this.downloadingUris.remove(uri);
                            if (AudioCacheService.this.downloadingUris.isEmpty()) {
                                AudioCacheService.this.downloadingUris = null;
                            }
                        }
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only results for pendingSaveFilename count; results for any other name leave all state
     * unchanged. Each of the three outcomes clears the pending name and then starts a queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.telvora.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.telvora.app.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.pendingSaveFilename)) {
                    // lastSaveTime moves to the start of this save, not to now, so changes made
                    // while it ran are saved next time.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction("com.telvora.app.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.telvora.app.extra.FILENAME", filename);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);
                    // The pending name is cleared before the queued load starts, so a new save of
                    // the same file is no longer blocked.
                    AudioCacheService.this.pendingSaveFilename = "";
                    // A load queued in queuedLoadFilename starts only after the pending save has
                    // ended, whatever its outcome.
                    if (AudioCacheService.this.queuedLoadFilename != null && AudioCacheService.this.queuedLoadFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedLoadFilename);
                        AudioCacheService.this.queuedLoadFilename = "";
                    }
                }
            } else if ("com.telvora.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.telvora.app.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.pendingSaveFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.pendingSaveFilename = "";
                    if (AudioCacheService.this.queuedLoadFilename != null && AudioCacheService.this.queuedLoadFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedLoadFilename);
                        AudioCacheService.this.queuedLoadFilename = "";
                    }
                }
            } else if ("com.telvora.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.telvora.app.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.pendingSaveFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.pendingSaveFilename = "";
                    if (AudioCacheService.this.queuedLoadFilename != null && AudioCacheService.this.queuedLoadFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.queuedLoadFilename);
                        AudioCacheService.this.queuedLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A MERGE_AND_DELETE load folds another cache file into the current
     * one. A plain load is applied only for currentFilename or the pending load and is otherwise
     * ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.telvora.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.telvora.app.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // With MERGE_AND_DELETE, a different cache file is folded into the current one
                    // and then removed. Without it, a load of currentFilename or of the pending file
                    // is applied and made current; results for other files are ignored.
                    if (intent.getBooleanExtra("com.telvora.app.extra.MERGE_AND_DELETE", false)) {
                        // LOADED is rebroadcast for a merge only when a registered map was found
                        // and merged.
                        boolean merged = false;
                        // A merge-and-delete of the current file itself is ignored.
                        if (filename != null && filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFilename)) {
                            final AudioCacheMap map = AudioCacheService.getMap(filename);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = AudioCacheService.this.deleteListener;
                                    map.statusListener = AudioCacheService.this.cacheListener;
                                    // The loaded map takes in the current map's entries and then
                                    // becomes current. It is re-registered under currentFilename,
                                    // so that name now points at the combined map.
                                    if (map != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                        map.mergeFrom(AudioCacheService.this.cacheMap);
                                    }
                                    AudioCacheService.this.cacheMap = map;
                                    AudioCacheService.registerMap(AudioCacheService.this.currentFilename, AudioCacheService.this.cacheMap);
                                }
                                // the merged cache file is no longer needed
                                final File fileStreamPath = AudioCacheService.this.getFileStreamPath(filename);
                                // Example: with current "main.cache" and loaded "old.cache", the
                                // current entries are merged into old's map, which is registered
                                // as main.cache. Then the app's private file old.cache is deleted,
                                // notfound_old.cache is set, and the "old.cache" registry entry is
                                // removed.
                                final String absolutePath = fileStreamPath.getAbsolutePath();
                                if (fileStreamPath.exists()) {
                                    // The result of the delete is not used.
                                    new FileDeleteTask(deleted -> {
                                    }).execute(new String[]{absolutePath});
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // The combined map counts as changed, so the next saveIfChanged writes
                            // it under currentFilename.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filename);
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFilename) || filename.equals(AudioCacheService.this.pendingLoadFilename)) {
                        // The current map's entries are merged into the loaded map, which then
                        // becomes current under the loaded filename.
                        AudioCacheService.this.switchCache(filename, true);
                        // A load of this same file still waiting in the queue is dropped, since
                        // this result has just been applied.
                        if (filename.equals(AudioCacheService.this.queuedLoadFilename)) {
                            AudioCacheService.this.queuedLoadFilename = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        // The pending name is cleared last, so the filename check above can still
                        // match a loaded file that differs from currentFilename.
                        AudioCacheService.this.pendingLoadFilename = "";
                    }
                }
            } else if ("com.telvora.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // A cancelled load is reported only when it is the pending one, and clearing the
                // name lets the same file be loaded again.
                final String filename = intent.getStringExtra("com.telvora.app.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.pendingLoadFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.pendingLoadFilename = "";
                }
            } else if ("com.telvora.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.telvora.app.extra.FILENAME");
                // For a merge-and-delete source, a missing file is only recorded in preferences;
                // pendingLoadFilename is left as it was.
                if (intent.getBooleanExtra("com.telvora.app.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.pendingLoadFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.pendingLoadFilename = "";
                }
            } else if ("com.telvora.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.telvora.app.extra.FILENAME");
                // Loader errors during a merge-and-delete are ignored; only the pending plain load
                // is reported and cleared.
                if (!intent.getBooleanExtra("com.telvora.app.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(AudioCacheService.this.pendingLoadFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.pendingLoadFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded into another cache file. SAVED
     * rebroadcasts DOWNLOADED whether or not the key is tracked. All three outcomes untrack a
     * tracked key and lower the counter, saving and leaving the foreground at zero.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.telvora.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.telvora.app.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.telvora.app.extra.PATH");
                    // The autoplay PendingIntent is read from this broadcast's own extras; a
                    // cancelled PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.telvora.app.extra.AUTOPLAY", false)) {
                        final PendingIntent pendingIntent = intent.getParcelableExtra("com.telvora.app.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (final PendingIntent.CanceledException ex) {}
                        }
                    }
                    // Only a key still tracked in downloadingUris lowers the counter, so a
                    // download whose DOWNLOADED was already counted by the downloader receiver is
                    // not counted twice here.
                    if (AudioCacheService.this.isDownloading(key)) {
                        if (AudioCacheService.this.downloadingUris != null) {
                            AudioCacheService.this.downloadingUris.remove(key);
                            if (AudioCacheService.this.downloadingUris.isEmpty()) {
                                AudioCacheService.this.downloadingUris = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        --AudioCacheService.this.activeDownloads;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        // An untracked key is still reported as downloaded, with no change to the
                        // counter.
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.telvora.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.telvora.app.extra.KEY");
                // A cancelled update for an untracked key changes nothing; no broadcast is sent
                // for a cancelled update.
                if (key != null && key.length() > 0 && AudioCacheService.this.isDownloading(key)) {
                    if (AudioCacheService.this.downloadingUris != null) {
                        AudioCacheService.this.downloadingUris.remove(key);
                        if (AudioCacheService.this.downloadingUris.isEmpty()) {
                            AudioCacheService.this.downloadingUris = null;
                        }
                    }
                    --AudioCacheService.this.activeDownloads;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.telvora.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update is handled like a cancelled one: the key is untracked and the
                // counter lowered, with no error broadcast.
                final String key = intent.getStringExtra("com.telvora.app.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isDownloading(key)) {
                    if (AudioCacheService.this.downloadingUris != null) {
                        AudioCacheService.this.downloadingUris.remove(key);
                        if (AudioCacheService.this.downloadingUris.isEmpty()) {
                            AudioCacheService.this.downloadingUris = null;
                        }
                    }
                    --AudioCacheService.this.activeDownloads;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }
}
