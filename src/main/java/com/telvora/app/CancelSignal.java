/*
 * Implements a one-way cancellation flag. Once cancel sets it, nothing resets it, and the volatile
 * field makes the main thread's write visible to the worker thread that polls isCancelled.
 */
package com.telvora.app;

/**
 * The ActiveTask that the cache services create for each save or load: a flag set by cancel on
 * the main thread and read by the worker thread between items.
 */
final class CancelSignal implements ActiveTask {

    private volatile boolean cancelled;

    @Override
    public void cancel() {
        this.cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }
}
