/*
 * Runs each request on IntentService's single worker thread. A load reads a file through a
 * PlaylistStore and checks its age. An expand rebuilds the current playlist from four string-array
 * resources through a PlaylistExpander and may then save it, and a save writes the current
 * playlist. The static currentPlaylist links these steps: loads and expands replace it as they
 * broadcast, and expands and saves read it. Each step stores its status in shared preferences
 * before sending its broadcast, and onStartCommand and onDestroy reach the running helper through
 * volatile fields to cancel it.
 */
package com.telvora.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves {@link Playlist}s on a background thread, and
 * reports the results through local broadcasts whose actions start with
 * {@link #getActionPrefix()}.
 *
 * The manager's current status is kept in shared preferences, so other
 * components can read it with {@link #getStatus(ContextWrapper)}.
 */
public class PlaylistManager extends IntentService {

    /**
     * Also names the shared-preferences file, minus its final dot, so changing it leaves any
     * status stored under the old name unread.
     */
    private static final String ACTION_PREFIX = "com.example.app.Audioplayer_1608103679_272073ca9c.PlaylistManager.";

    /**
     * Used both for the extras of incoming requests and for those of outgoing broadcasts, so
     * EXTRA_FILENAME and EXTRA_STATUS use the same keys in both directions.
     */
    private static final String EXTRA_PREFIX = "com.example.app.PlaylistManager.extra.";

    /**
     * An action to load the playlist with the filename given in
     * {@link #EXTRA_FILENAME}.
     * Starting an IntentService with this intent will begin the loading
     * process; see {@link #onHandleIntent(Intent)} for the implementation.
     */
    static final String ACTION_LOAD_AND_EXPAND = ACTION_PREFIX + "action.LOAD";

    /**
     * An action to save the currently loaded playlist to the
     * filename given in {@link #EXTRA_FILENAME}.
     * Starting an IntentService with this intent will begin the saving
     * process; see {@link #onHandleIntent(Intent)} for the implementation.
     */
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * An action to cancel any loading or expanding we're currently
     * doing and stop the service.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * An action to expand the current playlist using the string-array
     * resources given in the intent.
     * Starting an IntentService with this intent will begin the expansion
     * process; see {@link #onHandleIntent(Intent)} for the implementation.
     */
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * Labels the name of the file to load from (or, when saving, to save to).
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Specifies a maximum age (in milliseconds), past which a saved playlist
     * counts as stale. Zero or less turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS
            = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Package-visible so receivers can read the status name carried by error and not-loaded
     * broadcasts; PlaylistStatus.valueOf turns the name back into a constant.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Each of the four resource extras holds the id of a string array; all four arrays must exist
     * and have the same length.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * createExpandIntent sets this only when it is given a non-empty filename.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * The playlist we most recently loaded or expanded. Its
     * {@link Playlist#id} is sent out with the loaded and expanded broadcasts.
     */
    private static Playlist currentPlaylist;

    /**
     * This describes the manager's current state: loading,
     * expanding, cancelling, erroring, etc.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Object we use to read playlists from and write them to files.
     */
    private volatile Playlist.PlaylistStore playlistLoader;
    /**
     * Object we use to expand a loaded playlist.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Flag to indicate whether a {@link #ACTION_CANCEL} intent has arrived.
     */
    private volatile boolean cancelled;
    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Sets the current playlist directly.
     *
     * @param playlist The playlist to make current.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces whatever the last load or expand produced; the next ACTION_EXPAND or
        // ACTION_SAVE works on this playlist.
        currentPlaylist = playlist;
    }

    /**
     * @return The current playlist, or null if there is none yet.
     */
    static Playlist getCurrentPlaylist() {
        // Static, so the playlist outlives a stopped service for as long as the process lives.
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any load or expansion still under way, unless we're saving.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            // Only READY or RUNNING is moved to CANCELLED, so a finished or failed state is left
            // unchanged.
            if (playlistLoader.state == Playlist.PlaylistStore.LoadState.READY
                    || playlistLoader.state == Playlist.PlaylistStore.LoadState.RUNNING) {
                playlistLoader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
        }
        // Checked whatever the status. An expansion that has already reached EXPANDED is left as
        // it is, so a save that follows an expansion is not disturbed.
        if (playlistExpander != null) {
            if (playlistExpander.state == Playlist.PlaylistExpander.ExpandState.READY
                    || playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here because IntentService delivers intents to onHandleIntent one at a
        // time on its worker thread, so a queued cancel would wait until the running load or
        // expand had finished. The flags it sets are volatile so the worker thread sees them.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                // Set directly, without the READY or RUNNING check that onDestroy makes, so even a
                // finished load then reads as cancelled. A save in progress ignores the flag and
                // completes.
                playlistLoader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stop straight away.
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent ignores it when it arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles load, expand and save requests on the worker thread.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        // A null intent or an unknown action does nothing and leaves the stored status as it was.
        if (workIntent != null) {
            final String action = workIntent.getAction();
            // Handling this action only loads; it never expands. The status moves from LOADING to
            // FRESH, STALE, NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING.
            if (ACTION_LOAD_AND_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, 1000 * 60 * 60 * 24 = 86,400,000 ms (24 hours) applies.
                // createLoadIntent passes 0, which turns the age check off.
                final long maxAge = workIntent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                // A null or empty filename ends with ERROR_LOADING and an error broadcast carrying
                // no playlist id.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // loadPlaylist also returns null when cancelled, so cancellation is checked
                    // before the null result is read as stale, missing or unreadable.
                    if (cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        // Cancelled while loading.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Receivers tell a cancel from a failure by the STATUS extra, which is
                        // CANCELLED_LOADING here.
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        // broadcastLoaded also makes this the current playlist before it sends.
                        broadcastLoaded(playlist, filename);
                    } else {
                        // The playlist was stale, missing or unreadable; the
                        // status sent along says which.
                        broadcastNotLoaded(filename);
                    }
                } else {
                    // Without a filename there is nothing to load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // The status is EXPANDING until one of the outcomes below replaces it.
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the last-loaded playlist.
                Playlist fresh = currentPlaylist;
                // currentPlaylist is read once into a local variable, so a replacement made while
                // this expansion runs does not change which playlist is rebuilt.
                if (fresh != null) {
                    // Kept because broadcastExpanded replaces currentPlaylist, and error
                    // broadcasts must name the playlist that was being expanded.
                    final String oldPlaylistId = fresh.id;

                    // Each id must name a string-array resource. The default of 0 names none, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int fileResId = workIntent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titleResId = workIntent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionResId = workIntent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeResId = workIntent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Save the expanded playlist afterwards if asked to.
                    final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename never saves. A missing filename passes this test, but
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean shouldSave = (!"".equals(filename)
                            && workIntent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist playlist = null;
                    // A cancel that came before this request started skips the resource reads
                    // entirely; the error carries the playlist id but no filename.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, fresh.id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // Held in a field so that onStartCommand and onDestroy can cancel it
                            // while expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(
                                    fresh.id, fresh.expansionData);
                            if (playlistExpander != null) {
                                final String[] sources = res.getStringArray(fileResId);
                                final String[] topicTitles = res.getStringArray(titleResId);
                                final String[] topicDescriptions = res.getStringArray(descriptionResId);
                                final String[] trackTypes = res.getStringArray(trackTypeResId);
                                // The playlist's metadata, extras, options and settings are handed
                                // to the expander so that the expanded playlist keeps them.
                                final Playlist.PlaylistExpander expander = playlistExpander;
                                expander.metadata = fresh.metadata;
                                expander.extras = fresh.extras;
                                expander.options = fresh.options;
                                expander.settings = fresh.settings;
                                // getPlaylist is null when the expansion was cancelled or the
                                // arrays differed in length; the check that follows tells these
                                // two cases apart by the expander's state.
                                playlist = expander
                                        .expand(sources, topicTitles, topicDescriptions, trackTypes)
                                        .getPlaylist();
                            }
                        }
                    }
                    // A cancelled expansion is discarded even if expand returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // Checked again after expand, because a cancel can arrive while expand is
                        // running.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    }
                    // setStatus always comes before the broadcast, so receivers that call
                    // getStatus see the new state. broadcastError and broadcastNotLoaded also send
                    // the status field.
                    if (playlist != null) {
                        // EXPANDED is stored before AudioService is told and before the broadcast
                        // goes out.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService learns of the new playlist before currentPlaylist is
                        // replaced and before the broadcast.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastExpanded(playlist);
                        // Saving happens only after the expanded broadcast. It moves the status on
                        // from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (shouldSave) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when the arrays differed in length; the error names the playlist
                        // that was being expanded.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    // No playlist has been loaded or set, so the error carries neither a filename
                    // nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set first so onDestroy leaves the store alone while a save is running.
                setStatus(PlaylistStatus.SAVING);
                // Save a previously-loaded playlist.
                savePlaylist(currentPlaylist,
                        workIntent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing.  We should already have been cancelled by a call
                // to onStartCommand.
            }
        }
    }

    /**
     * Loads a playlist from file.
     *
     * @param filename      Name of the file to load from.
     * @param maxAgeMillis  If positive, a saved playlist older than this many
     *                      milliseconds (or dated in the future) counts as
     *                      {@link PlaylistStatus#STALE}.
     * @return The loaded playlist, or {@code null} if the playlist is missing,
     * stale, or couldn't be loaded for some other reason.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // A new store for each load, held in the field so that onStartCommand and onDestroy can
        // cancel it.
        playlistLoader = new Playlist.PlaylistStore();
        if (playlistLoader != null) {
            try {
                // Read before loading, so the time spent loading doesn't count towards the age.
                final long now = System.currentTimeMillis();
                // load throws for a missing or unreadable file but returns quietly when cancelled,
                // so the state is checked next.
                playlistLoader.load(this, filename);
                // Cancelled, or the load failed.
                if (playlistLoader.isCancelled()
                        || playlistLoader.state
                        == Playlist.PlaylistStore.LoadState.FAILED) {
                    // Returns without changing the status; the caller, which sees the cancel, then
                    // sets CANCELLED_LOADING.
                    return null;
                }
                // With maxAgeMillis 86,400,000, a playlist saved 90,000,000 ms ago is stale. So is
                // one stamped 1,000 ms in the future (age -1,000).
                long age = (now - playlistLoader.timestamp);
                // A maxAgeMillis of 0, which createLoadIntent sends, skips both tests, so even a
                // file stamped in the future loads.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Built only after the age check, so a stale file never becomes the current
                // playlist.
                Playlist playlist = new Playlist(playlistLoader, this);
                // FRESH is stored before AudioService is told, and the caller broadcasts after
                // both.
                setStatus(PlaylistStatus.FRESH);
                // Let the AudioService know about the loaded playlist.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so it must be caught first to get
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                // Covers unreadable files and malformed JSON, which the store wraps in
                // IOException.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Saves a playlist to file.
     *
     * @param savedPlaylist     The playlist to save.
     * @param filename Name of the file to save to.
     */
    private void savePlaylist(Playlist savedPlaylist, String filename) {
        // Needs a playlist and a filename that is neither null nor empty; otherwise it falls
        // through to ERROR_SAVING without touching any file.
        if (savedPlaylist != null && filename != null && !"".equals(filename)) {
            // Set again here because the expand path calls this method without setting SAVING
            // first.
            setStatus(PlaylistStatus.SAVING);
            // Replaces the load's store in the field, so a later cancel marks this save's store,
            // and the save ignores it.
            playlistLoader = new Playlist.PlaylistStore(savedPlaylist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                // SAVED is stored before PLAYLIST_SAVED is sent, following the same order as every
                // other status.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Nothing to save, no filename, or writing failed.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // Only the filename goes with a save error, and it is left out when it is null; no
        // playlist id is sent.
        broadcastError(filename, null);
    }

    /**
     * Sets the status of the playlist manager.
     *
     * @param newStatus The status to set.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field serves this instance, as onDestroy's SAVING check and the broadcasts' STATUS
        // extra; the stored copy serves getStatus callers elsewhere.
        status = newStatus;
        // The key must stay "STATUS", the key that getStatus looks up.
        saveStatus("STATUS", newStatus);
    }

    /**
     * Saves the playlist manager's current status so other objects can see it.
     *
     * @param key   The key under which to save the status.
     * @param value The status to save.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        // The preferences file is named after ACTION_PREFIX without its trailing dot. getStatus
        // must use the same name.
        SharedPreferences sp = getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
                Context.MODE_PRIVATE);
        if (sp != null) {
            // Each call writes only the one key, so other preferences in the file are kept.
            SharedPreferences.Editor edit = sp.edit();
            if (edit != null) {
                // Stored by enum name. getStatus reads it back with valueOf, which throws if a
                // stored name no longer exists in PlaylistStatus.
                edit.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that follows it is sent.
                edit.commit();
            }
        }
    }

    /**
     * Gets the playlist manager's last saved status.
     *
     * @param context Any handy ContextWrapper to find our shared preferences.
     * @return The status stored in shared preferences, or
     * {@link PlaylistStatus#UNKNOWN} if none has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
                Context.MODE_PRIVATE);
        // With no stored value, as before any request has run, UNKNOWN is returned. When the key
        // exists, getString returns the stored name, and its default is never used.
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    sp.getString("STATUS",
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * @param context Any handy ContextWrapper.
     * @return True if the stored status is {@link PlaylistStatus#EXPANDING}.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Compares the stored value, so it reports the last status written by this service rather
        // than checking a running task.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context Any handy ContextWrapper.
     * @return True if the playlist manager is currently loading or
     * expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // Any other status, including SAVING or one of the error states, gives false.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context Any handy ContextWrapper.
     * @return True if the playlist manager is currently saving or
     * expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Creates a playlist-load Intent. Usually called from an activity before
     * it starts the intent service.
     *
     * @param context             Any context
     * @param filename            Name of the file to load the playlist from
     * @return An intent to load a playlist from the given filename, whatever
     * its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent startIntent = new Intent(
                ACTION_LOAD_AND_EXPAND,
                null, context, PlaylistManager.class);
        startIntent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns the age check off, so the file loads however old it is.
        startIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return startIntent;
    }

    /**
     * Creates a playlist-expand Intent. Usually called from an activity before
     * it starts the intent service.
     *
     * @param context             Any context
     * @param filename            Name of the file to save the expanded playlist to, or
     *                            empty not to save it
     * @param filesResId          String-array resource of the tracks' sources
     * @param titlesResId         String-array resource of the tracks' titles
     * @param descriptionsResId   String-array resource of the tracks' descriptions
     * @param trackTypesResId     String-array resource of the tracks' types
     * @return An intent to expand the current playlist with the given arrays.
     */
    static Intent createExpandIntent(Context context, String filename, int filesResId,
                                     int titlesResId, int descriptionsResId, int trackTypesResId) {
        Intent startIntent = new Intent(
                ACTION_EXPAND,
                null, context, PlaylistManager.class);
        // The filename is stored even when empty; the expand handler then finds no save flag and
        // also skips saving because of the empty name.
        startIntent.putExtra(EXTRA_FILENAME, filename);
        startIntent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        startIntent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        startIntent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        startIntent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        // For example, "list.json" adds SAVE_AFTER_EXPANDING as true, while null or "" adds
        // nothing, so getBooleanExtra returns its default of false.
        if (filename != null && !"".equals(filename)) {
            startIntent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        }
        return startIntent;
    }

    private void broadcastLoaded(Playlist playlist, String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so a receiver calling getCurrentPlaylist gets this playlist.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // Receivers get only the id and filename; they read the playlist itself through
        // getCurrentPlaylist.
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The name here is STALE, NOT_FOUND or ERROR_LOADING, whichever loadPlaylist stored just
        // before.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastExpanded(Playlist playlist) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Makes the expanded playlist current before sending, so a following ACTION_SAVE or
        // ACTION_EXPAND works on it.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries only the filename; the saved playlist is the current one or the one just
        // expanded.
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Filename and playlist id are added only when not null, so receivers must allow either to be
     * missing.
     */
    private void broadcastError(String filename, String oldPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All failures and cancels share this one action, so the STATUS extra is what tells a
        // cancel from an error, and a load from an expansion or a save.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (oldPlaylistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * @return The prefix to any action sent from or to a playlist manager.
     */
    public static String getActionPrefix() {
        // Receivers build their action filters by appending names such as
        // broadcast.PLAYLIST_LOADED to this prefix.
        return ACTION_PREFIX;
    }
}
