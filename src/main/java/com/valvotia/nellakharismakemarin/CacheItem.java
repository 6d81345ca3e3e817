package com.valvotia.nellakharismakemarin;

/**
 * The cache record of one track (keyed by its URL in an AudioCacheMap).
 */
public class CacheItem {
    /**
     * A single status field covers both the download and the playback of a track.
     */
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Full path of the downloaded file
     */
    public String path = "";
    /**
     * Name of the downloaded file (the last part of path)
     */
    public String fileName = "";
    public Status status = Status.NONE;
    /**
     * true once the file has been downloaded completely
     */
    public boolean complete;
    /**
     * Saved playback position (ms)
     */
    public int progress;

    /**
     * A new record with no file and status NONE
     */
    public static CacheItem empty() {
        // Each call returns a new record, so changing one never affects another.
        return new CacheItem();
    }
}
