/*
 * Keeps cache entries by key in an access-ordered LinkedHashMap guarded by the map's own lock.
 * Every get or put makes an entry the newest, and removeEldestEntry evicts the oldest once the
 * size limit is passed, deleting its file if it was downloaded. Setters create missing entries
 * through itemFor, so any setter can evict another entry. Status changes go to statusListener
 * after the lock is released, and save and load turn the entries into a JSON array with one object
 * per key, polling an ActiveTask so a worker can stop them.
 */
package com.telvora.app;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Maps audio URIs to their cached files, keeping at most a given number of entries: the entry used
 * least recently falls out first, and its downloaded file is deleted. The map is saved to and
 * loaded from a private file of the app as JSON.
 */
public class AudioCacheMap {

    /**
     * Told when the file of an entry that fell out of the map was deleted, or could not be.
     */
    interface DeleteListener {
        /**
         * success is true when the file was deleted or did not exist, and the listener runs while
         * the map's lock is still held by the put that caused the eviction.
         */
        void onDeleted(String key, String filename, boolean success);
    }

    /**
     * Built with AudioCacheService's default size and no delete listener.
     */
    static final AudioCacheMap defaultInstance = new AudioCacheMap();

    /**
     * Called outside the map's lock; when it is null, status changes go unreported.
     */
    CacheEventListener.StatusListener statusListener;
    DeleteListener deleteListener;
    /**
     * Access-ordered, so get and put both move a key to the end and the first entry is always the
     * least recently used; containsKey leaves the order alone.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap() {
        this(AudioCacheService.defaultCacheSize(), null);
    }

    public AudioCacheMap(final int size, final DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                // Example with a size of 2 and no gets in between: putting a, then b, then c gives
                // three entries, so a, the eldest, is dropped and b and c remain.
                if (size() <= size) {
                    return false;
                }
                // Runs before the entry leaves the map, inside the put that triggered it.
                dropFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void dropFile(final String key, final CacheItem item) {
        // Only downloaded entries own a file; entries in any other state are evicted without
        // touching the disk or calling the listener.
        if (item.downloadState == CacheItem.DownloadState.DOWNLOADED) {
            final String path = filePathOf(item);
            final File file = new File(path);
            // A missing file counts as success, so an entry whose file is already gone still
            // reports true.
            final boolean success = !file.exists() || file.delete();
            if (this.deleteListener != null) {
                this.deleteListener.onDeleted(key, path, success);
            }
        }
    }

    private CacheItem itemFor(final String key) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            // This put can evict the eldest entry when the map is full.
            item = new CacheItem();
            this.items.put(key, item);
        }
        return item;
    }

    private void reportStatus(final String key, final CacheItem.CacheStatus status) {
        if (this.statusListener != null) {
            this.statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized boolean contains(final String key) {
        // Unlike getItem and isDownloaded, this check does not make the key the most recently
        // used.
        return this.items.containsKey(key);
    }

    public synchronized CacheItem getItem(final String key) {
        final CacheItem item = this.items.get(key);
        // A missing key gets CacheItem.empty() and is not added to the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isDownloaded(final String key) {
        final CacheItem item = this.items.get(key);
        return item != null && item.downloadState == CacheItem.DownloadState.DOWNLOADED;
    }

    public synchronized void setDownloaded(final String key, final boolean downloaded) {
        final CacheItem item = itemFor(key);
        item.downloadState = downloaded ? CacheItem.DownloadState.DOWNLOADED : CacheItem.DownloadState.NOT_DOWNLOADED;
        // A downloaded entry is always marked available, and a download that is undone is marked
        // unavailable.
        item.available = downloaded;
    }

    public synchronized void setDownloadState(final String key, final CacheItem.DownloadState state) {
        itemFor(key).downloadState = state;
    }

    public synchronized void setAvailable(final String key, final boolean available) {
        itemFor(key).available = available;
    }

    public void setStatus(final String key, final CacheItem.CacheStatus status) {
        synchronized (this) {
            itemFor(key).status = status;
        }
        // Reported after the synchronized block ends, so the listener never runs while holding the
        // map's lock.
        reportStatus(key, status);
    }

    public void setProgress(final String key, final int progress) {
        final CacheItem.CacheStatus status;
        synchronized (this) {
            final CacheItem item = itemFor(key);
            item.progress = progress;
            // The stored status is reported along with the new progress, since only the progress
            // changed.
            status = item.status;
        }
        reportStatus(key, status);
    }

    public void setProgressAndStatus(final String key, final int progress, final CacheItem.CacheStatus status) {
        synchronized (this) {
            final CacheItem item = itemFor(key);
            item.progress = progress;
            item.status = status;
        }
        reportStatus(key, status);
    }

    public synchronized String getFileName(final String key) {
        final CacheItem item = this.items.get(key);
        return item != null ? item.fileName : "";
    }

    /**
     * Sets the name of the key's file in the cache folder. A path set earlier no longer applies.
     */
    public synchronized void setFileName(final String key, final String fileName) {
        final CacheItem item = itemFor(key);
        item.fileName = fileName;
        // Clearing the path makes filePathOf fall back to the cache folder plus this name.
        item.path = "";
    }

    public synchronized void setPath(final String key, final String path) {
        itemFor(key).path = path;
    }

    /**
     * @return A new file name, unused so far, keeping the extension of the URI's last segment.
     */
    public String generateFileName(final String uri) {
        String baseName = AudioCacheService.baseNameOf(uri);
        final int query = baseName.indexOf('?');
        if (query >= 0) {
            baseName = baseName.substring(0, query);
        }
        final int dot = baseName.lastIndexOf('.');
        // The extension keeps at most five characters, dot included. Example: "song.mp3?x=1" is
        // cut to "song.mp3", the dot is at 4 and 8 - 4 = 4, so ".mp3"; "notes.backup" gives 12 - 5
        // = 7 and no extension.
        final String extension = (dot >= 0 && baseName.length() - dot <= 5) ? baseName.substring(dot) : "";
        return UUID.randomUUID().toString() + extension;
    }

    /**
     * @return The cache folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.telvora.app/cache/audio").getAbsolutePath();
    }

    public synchronized String getFilePath(final String key) {
        final CacheItem item = this.items.get(key);
        return item != null ? filePathOf(item) : "";
    }

    private String filePathOf(final CacheItem item) {
        // A set path wins over the file name; with neither set, the result is empty.
        if (item.path != null && item.path.length() > 0) {
            return item.path;
        }
        if (item.fileName != null && item.fileName.length() > 0) {
            return new File(getDirectory(), item.fileName).getAbsolutePath();
        }
        return "";
    }

    /**
     * Copies the other map's entries into this one, where they replace entries of the same key.
     */
    public void mergeFrom(final AudioCacheMap other) {
        // The other map's snapshot is taken under its own lock before this map's lock is taken, so
        // the two locks are never held together.
        final List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Each put counts as an access and can evict entries once the size limit is
                // passed.
                this.items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        final List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            // Each entry holds what copy() returns, taken under the lock, so callers can walk the
            // list without holding it.
            entries.add(new java.util.AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
        }
        return entries;
    }

    /**
     * Writes the map to the app's private file of that name. A cancelled save leaves the file as it
     * was.
     */
    public void save(final Context context, final String filename, final ActiveTask task) throws IOException {
        final JSONArray array = new JSONArray();
        try {
            // Working from a snapshot keeps the lock free while the JSON is built.
            for (Map.Entry<String, CacheItem> entry : snapshot()) {
                if (task.isCancelled()) {
                    return;
                }
                final CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("fileName", item.fileName)
                        .put("path", item.path)
                        .put("status", item.status.name())
                        .put("progress", item.progress)
                        .put("downloadState", item.downloadState.name())
                        .put("available", item.available));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        final File file = context.getFileStreamPath(filename);
        final File temporary = context.getFileStreamPath(filename + ".tmp");
        // The data goes to a .tmp file first, so a failed or cancelled write never leaves a partly
        // written file under the real name.
        try (OutputStream out = new FileOutputStream(temporary)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
        // If the task was cancelled after the write, the temporary file is deleted and the method
        // returns quietly; a failed rename also deletes it but throws.
        if (task.isCancelled() || !temporary.renameTo(file)) {
            temporary.delete();
            if (!task.isCancelled()) {
                throw new IOException("Unable to write " + file);
            }
        }
    }

    /**
     * Adds the entries of the app's private file of that name to the map, stopping when the task
     * is cancelled.
     *
     * @throws java.io.FileNotFoundException When there is no such file.
     */
    public void load(final Context context, final String filename, final ActiveTask task) throws IOException {
        final byte[] data;
        // FileInputStream throws FileNotFoundException when the file is absent, and callers report
        // that case separately.
        try (InputStream in = new FileInputStream(context.getFileStreamPath(filename))) {
            data = readAll(in);
        }
        try {
            final JSONArray array = new JSONArray(new String(data, StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                if (task.isCancelled()) {
                    // Entries added before the cancel stay in the map.
                    return;
                }
                final JSONObject object = array.getJSONObject(i);
                final CacheItem item = new CacheItem();
                item.fileName = object.getString("fileName");
                item.path = object.getString("path");
                // valueOf throws IllegalArgumentException for an unknown name, which is turned
                // into an IOException below, together with JSON errors.
                item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
                item.downloadState = CacheItem.DownloadState.valueOf(object.getString("downloadState"));
                item.available = object.getBoolean("available");
                // The lock is taken once per entry, so other threads can see a partly loaded map.
                synchronized (this) {
                    this.items.put(object.getString("key"), item);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    static byte[] readAll(final InputStream in) throws IOException {
        final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int count;
        // With an 8192-byte buffer, read returns at least one byte or -1, so the loop ends only at
        // the end of the stream.
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
