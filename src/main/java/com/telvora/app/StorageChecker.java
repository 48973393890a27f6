/*
 * Reports storage as writable only when its state equals MEDIA_MOUNTED; any other state, read-only
 * included, counts as unavailable.
 */
package com.telvora.app;

import android.os.Environment;

/**
 * Tells whether the external storage that holds the audio cache can be written.
 */
final class StorageChecker {

    private StorageChecker() {
    }

    static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
