package com.valvotia.nellakharismakemarin;

/**
 * Changes that can be made to the records of the current audio cache.
 */
public interface AudioCacheControl {
    /**
     * AudioCacheMap calls this after each change, outside its lock.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setStatus(String key, CacheItem.Status status);

    /**
     * The progress value is stored as the record's playback position.
     */
    void setPlaybackPosition(String key, int progress);

    void setComplete(String key, boolean complete);
}
