/*
 * Work running on one thread checks isCancelled at its own checkpoints, and another thread calls
 * cancel to make those checks report true.
 */
package com.telvora.app;

/**
 * Work running on a worker thread that another thread can ask to stop.
 */
interface ActiveTask {

    void cancel();

    boolean isCancelled();
}
