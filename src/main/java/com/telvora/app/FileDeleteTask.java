/*
 * Runs the deletions on a background thread and reports one combined boolean on the main thread;
 * if the task is cancelled, onPostExecute, and with it the callback, is skipped.
 */
package com.telvora.app;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread, then tells its callback on the main thread whether
 * all of them were deleted.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface Callback {
        void onDeleted(boolean deleted);
    }

    private final Callback callback;

    FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Starts as true, so an empty list of paths reports success. Using &= keeps deleting after
        // a failure: a missing first file gives false, yet the second file is still deleted.
        boolean deleted = true;
        for (String path : paths) {
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        this.callback.onDeleted(deleted);
    }
}
