package com.valvotia.nellakharismakemarin;

/**
 * Receives the tags of a file on the main thread (null when it has none).
 */
public interface TrackInfoCallback {
    /**
     * Called with null when the file has no tags.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
