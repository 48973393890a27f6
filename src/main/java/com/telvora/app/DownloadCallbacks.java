/*
 * Each instance watches one URI. register subscribes to four actions on the app's
 * LocalBroadcastManager, and onReceive filters each broadcast by the URI in its extras and turns
 * it into listener calls. Every path that ends the download unregisters before calling the
 * listener, so no broadcast sent after that point reaches this receiver. Callers must call
 * register before the download starts and may call unregister early; the registered flag turns a
 * second unregister into a no-op.
 */
package com.telvora.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Follows AudioCacheService's local broadcasts for one URI and passes them to a {@link Listener}:
 * status codes while the download goes on, then one {@link DownloadResult}, after which it stops
 * listening.
 */
final class DownloadCallbacks extends BroadcastReceiver {

    interface Listener {

        void onResult(DownloadResult result);

        /**
         * @param code {@link #CODE_ERROR}, {@link #CODE_CANCELLED}, or else the ordinal of the
         *             URI's new {@link CacheItem.CacheStatus}, whose name is the message.
         */
        void onStatus(String message, int code);
    }

    /**
     * Both codes are negative so they cannot collide with a CacheStatus ordinal, which is never
     * below zero.
     */
    static final int CODE_ERROR = -1;
    static final int CODE_CANCELLED = -3;

    private static final String BROADCAST_PREFIX = "com.telvora.app.AudioCache.broadcast.";
    private static final String EXTRA_PREFIX = "com.telvora.app.extra.";

    private final Context context;
    private final String uri;
    private final Listener listener;
    /**
     * Set when the URI's status turns to ERROR. The ERROR broadcast that follows names the URI
     * when it has a message, and names no file when it has none.
     */
    private boolean errorStatusSeen;
    /**
     * Makes unregister a no-op when register was never called or unregister has already run.
     */
    private boolean registered;

    DownloadCallbacks(Context context, String uri, Listener listener) {
        this.context = context;
        this.uri = uri;
        this.listener = listener;
    }

    void register() {
        final IntentFilter filter = new IntentFilter(BROADCAST_PREFIX + "STATUS_CHANGE");
        filter.addAction(BROADCAST_PREFIX + "DOWNLOADED");
        filter.addAction(BROADCAST_PREFIX + "ALREADY_IN_CACHE");
        filter.addAction(BROADCAST_PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        registered = true;
    }

    void unregister() {
        if (registered) {
            registered = false;
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ((BROADCAST_PREFIX + "STATUS_CHANGE").equals(action)) {
            // Status changes for other URIs are ignored. A missing FILE extra is ignored too,
            // because uri.equals(null) is false.
            if (!uri.equals(intent.getStringExtra(EXTRA_PREFIX + "FILE"))) {
                return;
            }
            final String status = intent.getStringExtra(EXTRA_PREFIX + "STATUS");
            // CANCELLED ends the download at once and is reported as a failure with
            // CODE_CANCELLED.
            if (CacheItem.CacheStatus.CANCELLED.name().equals(status)) {
                finish(context.getString(R.string.download_cancelled), CODE_CANCELLED);
            } else if (CacheItem.CacheStatus.ERROR.name().equals(status)) {
                // Nothing is reported yet; the result waits for the ERROR action, so that its
                // message can be passed on.
                errorStatusSeen = true;
            } else if (status != null) {
                // Any other status is forwarded with its name as the message and its ordinal as
                // the code, e.g. QUEUED gives code 1. valueOf throws IllegalArgumentException for
                // a name that is not in CacheStatus.
                listener.onStatus(status, CacheItem.CacheStatus.valueOf(status).ordinal());
            }
        } else if ((BROADCAST_PREFIX + "ERROR").equals(action)) {
            final String file = intent.getStringExtra(EXTRA_PREFIX + "FILE");
            // An ERROR is accepted when it names this URI, or when it names no file after this
            // URI's status has turned to ERROR; an ERROR naming a different URI is ignored.
            if (uri.equals(file) || (errorStatusSeen && (file == null || file.isEmpty()))) {
                String message = intent.getStringExtra(EXTRA_PREFIX + "ERROR_MESSAGE");
                // A null or empty message falls back to the generic download_failed string.
                if (message == null || message.isEmpty()) {
                    message = context.getString(R.string.download_failed);
                }
                finish(message, CODE_ERROR);
            }
        } else if (uri.equals(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"))) {
            // DOWNLOADED or ALREADY_IN_CACHE: the file is in the cache.
            unregister();
            // Success takes its path from TO_PATH; if that extra is missing, the result still has
            // success true, with a null path.
            listener.onResult(new DownloadResult(uri,
                    intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"), true));
        }
    }

    /**
     * Reports a failed download: its status first, so the listener has the message when the
     * result arrives.
     */
    private void finish(String message, int code) {
        // Unregistering before the listener calls means broadcasts sent after this point no longer
        // reach this receiver.
        unregister();
        listener.onStatus(message, code);
        // Cancel and error both give a result with no path and success false; only the code passed
        // to onStatus tells them apart.
        listener.onResult(new DownloadResult(uri, null, false));
    }
}
