package com.telvora.app;

/**
 * Gets the track info read for one item, on the main thread.
 */
interface TrackInfoListener {

    /**
     * @param info The file's tags, or null when the file has none.
     */
    void onTrackInfo(TrackInfo info);
}
