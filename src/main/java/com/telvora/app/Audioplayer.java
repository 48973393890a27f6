/*
 * At start it loads the saved playlist through PlaylistManager, and PlaylistReceiver either shows
 * the tracks or, when no file exists, asks for the bundled arrays to be expanded and saved.
 * Downloads run in AudioCacheService, and each tap registers a DownloadCallbacks whose listener
 * stores failure messages and updates the item's path on success. Tag editing reads metadata in a
 * TrackInfoTask, and the tag fields, tagEditorView and editingTags carry state between those
 * callbacks and onCreateDialog. Dialog 2 is dropped before every show, so it is always rebuilt
 * from the fields.
 */
package com.telvora.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher activity: shows the current playlist's tracks in a grid. A tap downloads a track
 * into the audio cache; a long press opens the tag editor (dialog 2), after reading the track's
 * info (dialog 3) when the track is a local file.
 */
public class Audioplayer extends Activity {

    /** The file the playlist is loaded from and saved to. */
    private static final String PLAYLIST_FILE = "playlist";
    /** The id given to the playlist expanded from the bundled string arrays. */
    private static final String BUNDLED_PLAYLIST_ID = "bundled";
    private static final int DEFAULT_COLUMNS = 2;
    private static final int DIALOG_TAG_EDITOR = 2;
    private static final int DIALOG_READING_TRACK_INFO = 3;

    /** The message of the last failed or cancelled download; shown when its result arrives. */
    String statusMessage = "";
    /**
     * These are the values dialog 2 shows; onCreateDialog and writeTagFields copy them into its
     * text fields.
     */
    String tagTitle = "";
    String tagArtist = "";
    String tagAlbum = "";
    String tagGenre = "";
    String tagComment = "";
    String tagPath = "";
    /** True while the tag editor is open. */
    boolean editingTags;

    private TextView statusLine;
    private TrackAdapter adapter;
    private final List<AudioItem> tracks = new ArrayList<>();
    private BroadcastReceiver playlistReceiver;
    /**
     * Every registered download is kept here so onDestroy can unregister them all.
     */
    private final List<DownloadCallbacks> downloads = new ArrayList<>();
    /** The running track-info read, if any. */
    private TrackInfoTask trackInfoTask;
    /** The views of dialog 2, while it exists. */
    private View tagEditorView;
    /** Dialog 3, once built. */
    private Dialog trackInfoDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        statusLine = findViewById(R.id.status_line);
        final RecyclerView trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, DEFAULT_COLUMNS));
        adapter = new TrackAdapter();
        trackList.setAdapter(adapter);

        // The prefix comes from the manager, so actions are compared in full, prefix included,
        // here and in PlaylistReceiver.
        final String prefix = PlaylistManager.getActionPrefix();
        final IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(prefix + "broadcast.ERROR");
        // The manager's broadcasts carry the default category, which the filter must hold.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistReceiver = new PlaylistReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The load starts only after the receiver is registered, so the result broadcast has a
        // receiver waiting for it.
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Unregistering stops download results from reaching this destroyed activity.
        for (DownloadCallbacks callbacks : downloads) {
            callbacks.unregister();
        }
        // This also cancels a running metadata read, so its onPostExecute never runs against this
        // activity.
        endTrackInfoLookup();
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TAG_EDITOR) {
            final View view = LayoutInflater.from(this).inflate(R.layout.tag_editor, null);
            // The view is recorded first so that writeTagFields, called next, fills it.
            tagEditorView = view;
            writeTagFields();
            final Dialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.edit_tags)
                    .setView(view)
                    .setPositiveButton(R.string.close, null)
                    .create();
            // A dialog 2 already dropped for a newer one leaves editingTags alone.
            dialog.setOnDismissListener(d -> {
                if (view == tagEditorView) {
                    editingTags = false;
                }
            });
            return dialog;
        } else if (id == DIALOG_READING_TRACK_INFO) {
            // It cannot be cancelled, so it stays up until the read ends; endTrackInfoLookup
            // dismisses it through trackInfoDialog.
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            trackInfoDialog = dialog;
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Shows the tracks of the manager's current playlist.
     */
    private void showTracks() {
        // The list is rebuilt from the playlist each time, but the AudioItem objects are shared
        // with it, so a path set by a download also changes the playlist's item.
        tracks.clear();
        final Playlist playlist = PlaylistManager.getCurrentPlaylist();
        if (playlist != null && playlist.tracks != null) {
            tracks.addAll(playlist.tracks);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Asks AudioCacheService to download the track, and follows the download for it.
     */
    private void download(AudioItem item) {
        // Callbacks are matched to the track by its uri, and the listener keeps the AudioItem so
        // the result can update its path.
        final DownloadCallbacks callbacks = new DownloadCallbacks(this, item.uri,
                new DownloadListener(this, item));
        callbacks.register();
        downloads.add(callbacks);
        final Intent intent = new Intent("com.telvora.app.AudioCache.action.DOWNLOAD", null,
                this, AudioCacheService.class);
        intent.putExtra("com.telvora.app.extra.FROM_URI", item.uri);
        startService(intent);
    }

    /**
     * The track now plays from the cached file; a failed download shows its message.
     */
    private void applyDownloadResult(AudioItem item, DownloadResult result) {
        if (result.success) {
            // The row now shows the cached file's path, and a later long press finds it as a local
            // file and reads its tags.
            item.path = result.path;
            adapter.notifyDataSetChanged();
        } else {
            // This shows the message that onStatus stored for a cancel or error code.
            statusLine.setText(statusMessage);
        }
    }

    /**
     * Opens the tag editor for the track: a local file has its info read first, off the main
     * thread, while dialog 3 shows.
     */
    private void editTags(AudioItem item) {
        // A path that is still a remote uri fails isFile and skips the metadata read.
        if (item.path != null && new File(item.path).isFile()) {
            // Any read already running is ended first, so only the newest long press opens the
            // editor.
            endTrackInfoLookup();
            showDialog(DIALOG_READING_TRACK_INFO);
            // The task is set only after showDialog(3) has built trackInfoDialog, so
            // endTrackInfoLookup can dismiss that dialog whenever the task is non-null.
            trackInfoTask = new TrackInfoTask(new TagEditorInfoListener(this, item),
                    new TrackInfoFailure(this));
            // execute runs doInBackground off the main thread, with this path as paths[0].
            trackInfoTask.execute(item.path);
        } else {
            new TagEditorWithoutInfo(this, item).run();
        }
    }

    /**
     * Ends the running track-info read, so its answer, should it still come, is dropped, and
     * closes dialog 3, which removeDialog(3) leaves showing on some hosts.
     */
    private void endTrackInfoLookup() {
        if (trackInfoTask != null) {
            // cancel(false) lets the read finish, but AsyncTask then skips onPostExecute.
            trackInfoTask.cancel(false);
            trackInfoTask = null;
            trackInfoDialog.dismiss();
        }
    }

    /**
     * Writes the tag fields into dialog 2's views, when dialog 2 exists.
     */
    private void writeTagFields() {
        // When dialog 2 has not been built, or was dropped, the fields are only read later by
        // onCreateDialog.
        if (tagEditorView != null) {
            ((EditText) tagEditorView.findViewById(R.id.tag_title)).setText(tagTitle);
            ((EditText) tagEditorView.findViewById(R.id.tag_artist)).setText(tagArtist);
            ((EditText) tagEditorView.findViewById(R.id.tag_album)).setText(tagAlbum);
            ((EditText) tagEditorView.findViewById(R.id.tag_genre)).setText(tagGenre);
            ((EditText) tagEditorView.findViewById(R.id.tag_comment)).setText(tagComment);
            ((EditText) tagEditorView.findViewById(R.id.tag_path)).setText(tagPath);
        }
    }

    /**
     * Drops dialog 2, so that the next showDialog(2) builds it from the tag fields.
     */
    private void dropTagEditor() {
        tagEditorView = null;
        // Because the view is nulled before removeDialog dismisses the old dialog, that dialog's
        // dismiss listener sees a different view and leaves editingTags alone.
        removeDialog(DIALOG_TAG_EDITOR);
    }

    /**
     * Download listener bound to one AudioItem; results go to the outer activity.
     */
    private static final class DownloadListener implements DownloadCallbacks.Listener {
        final Audioplayer activity;
        final AudioItem item;

        DownloadListener(Audioplayer activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(DownloadResult result) {
            activity.applyDownloadResult(this.item, result);
        }

        @Override
        public final void onStatus(String message, int code) {
            // Only the cancelled and error codes update statusMessage; other codes are ignored.
            if ((code == DownloadCallbacks.CODE_CANCELLED)
                    || (code == DownloadCallbacks.CODE_ERROR)) {
                activity.statusMessage = message;
            }
        }
    }

    /**
     * Track-info callback that opens tag editing for one item.
     */
    private static final class TagEditorInfoListener implements TrackInfoListener {
        final AudioItem item;
        final Audioplayer activity;

        TagEditorInfoListener(Audioplayer activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // removeDialog closes dialog 3, and endTrackInfoLookup then clears trackInfoTask so
            // the next long press starts fresh.
            activity.removeDialog(DIALOG_READING_TRACK_INFO);
            activity.endTrackInfoLookup();
            activity.tagTitle = this.item.title;
            // With no info, artist, album and genre are cleared rather than kept from an earlier
            // item. Title and path always come from the item.
            if (info != null) {
                // Any of these may be null when the file lacks that tag, since the read returns
                // info if at least one of the three is present.
                activity.tagArtist = info.artist;
                activity.tagAlbum = info.album;
                activity.tagGenre = info.genre;
            } else {
                activity.tagArtist = "";
                activity.tagAlbum = "";
                activity.tagGenre = "";
            }
            // The comment is never read from the file, so it always starts empty.
            activity.tagComment = "";
            activity.tagPath = this.item.path;
            // This fills a dialog 2 that is still built before it is dropped; the rebuilt one
            // reads the same fields in onCreateDialog.
            activity.writeTagFields();
            // editingTags is set before dialog 2 is shown.
            activity.editingTags = true;
            // Dropping after editingTags is set means the old dialog's dismiss sees a null or
            // different view and keeps editingTags true.
            activity.dropTagEditor();
            activity.showDialog(DIALOG_TAG_EDITOR);
        }
    }

    /**
     * Fallback that opens tag editing with only title and path. The other tags are empty, and
     * dropTagEditor runs before the fields are set.
     */
    private static final class TagEditorWithoutInfo implements Runnable {
        final Audioplayer activity;
        final AudioItem item;

        TagEditorWithoutInfo(Audioplayer activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            // A long press on a remote track also closes any read still running from an earlier
            // local one.
            activity.removeDialog(DIALOG_READING_TRACK_INFO);
            activity.endTrackInfoLookup();
            // Because the dialog is dropped first, writeTagFields below finds no view, and
            // onCreateDialog fills the new dialog from these fields.
            activity.dropTagEditor();
            activity.tagTitle = this.item.title;
            activity.tagArtist = "";
            activity.tagAlbum = "";
            activity.tagGenre = "";
            activity.tagComment = "";
            activity.tagPath = this.item.path;
            activity.writeTagFields();
            activity.editingTags = true;
            activity.showDialog(DIALOG_TAG_EDITOR);
        }
    }

    /**
     * Used when track info cannot be fetched: closes dialog 3 and shows a message.
     */
    private static final class TrackInfoFailure implements Runnable {
        final Audioplayer activity;

        TrackInfoFailure(Audioplayer activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // onPostExecute has already cleared trackInfoTask and dismissed dialog 3 before this
            // runs.
            activity.removeDialog(DIALOG_READING_TRACK_INFO);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles the PlaylistManager's broadcasts.
     */
    private final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String prefix = PlaylistManager.getActionPrefix();
            // A loaded or expanded playlist is read back through getCurrentPlaylist, not from the
            // intent.
            if ((prefix + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (prefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                showTracks();
            } else if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                final String status = intent.getStringExtra(PlaylistManager.EXTRA_STATUS);
                if (PlaylistStatus.NOT_FOUND.name().equals(status)) {
                    // No saved playlist: expand the bundled one and save it.
                    PlaylistManager.setCurrentPlaylist(new Playlist(BUNDLED_PLAYLIST_ID));
                    startService(PlaylistManager.createExpandIntent(
                            Audioplayer.this, PLAYLIST_FILE,
                            R.array.playlist_files, R.array.playlist_titles,
                            R.array.playlist_descriptions, R.array.playlist_track_types));
                } else {
                    // A saved playlist that can't be used is shown as an error and left as it is.
                    statusLine.setText(getString(R.string.playlist_error, status));
                }
            } else if ((prefix + "broadcast.ERROR").equals(action)) {
                // Unlike PLAYLIST_NOT_LOADED, the status shown here is read from the manager, not
                // from the intent.
                statusLine.setText(getString(R.string.playlist_error,
                        PlaylistManager.getStatus(Audioplayer.this).name()));
            }
        }
    }

    /**
     * Reads a file's artist, album and genre off the main thread, then hands them to the listener
     * on the main thread, or runs the failure action if the file could not be read.
     */
    private final class TrackInfoTask extends AsyncTask<String, Void, TrackInfo> {

        private final TrackInfoListener listener;
        private final Runnable failure;
        /**
         * Written on the worker thread and read in onPostExecute on the main thread.
         */
        private volatile boolean failed;

        TrackInfoTask(TrackInfoListener listener, Runnable failure) {
            this.listener = listener;
            this.failure = failure;
        }

        @Override
        protected TrackInfo doInBackground(String... paths) {
            final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // setDataSource throws a RuntimeException for a path it cannot open, which marks
                // the read as failed.
                retriever.setDataSource(paths[0]);
                final String artist = retriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_ARTIST);
                final String album = retriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_ALBUM);
                final String genre = retriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_GENRE);
                // A readable file with none of the three tags gives null, which the listener shows
                // as empty fields rather than as a failure.
                if (artist == null && album == null && genre == null) {
                    return null;
                }
                return new TrackInfo(artist, album, genre);
            } catch (RuntimeException e) {
                failed = true;
                return null;
            } finally {
                try {
                    // Errors from release are ignored, since the result is already decided.
                    retriever.release();
                } catch (IOException | RuntimeException e) {
                    // Nothing more to free.
                }
            }
        }

        @Override
        protected void onPostExecute(TrackInfo info) {
            // failed is set only when an exception was caught; null info alone still goes to the
            // listener.
            if (failed) {
                // This clears trackInfoTask and dismisses dialog 3 before the failure action runs;
                // on the success path the listener does the same itself.
                endTrackInfoLookup();
                failure.run();
            } else {
                listener.onTrackInfo(info);
            }
        }
    }

    private static final class TrackHolder extends RecyclerView.ViewHolder {

        final TextView title;
        final TextView path;

        TrackHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.track_title);
            path = itemView.findViewById(R.id.track_path);
        }
    }

    /**
     * One row per track, showing its title and where it plays from.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Listeners are attached once per holder and look up the position at click time, so a
            // recycled holder acts on the track it now shows.
            final TrackHolder holder = new TrackHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.track_row, parent, false));
            holder.itemView.setOnClickListener(v -> {
                // The adapter position can be NO_POSITION while the list is changing, and such a
                // tap is ignored.
                final int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    download(tracks.get(position));
                }
            });
            holder.itemView.setOnLongClickListener(v -> {
                final int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    // Returning false leaves the long press unconsumed.
                    return false;
                }
                editTags(tracks.get(position));
                return true;
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            // After a successful download, this shows the cached file's path.
            holder.path.setText(item.path);
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
