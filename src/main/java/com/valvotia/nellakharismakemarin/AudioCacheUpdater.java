/*
 * Marks one key as a complete, DOWNLOADED file at a given path in a named cache file. It edits the
 * map AudioCacheService already holds for that filename if there is one, otherwise the map read
 * from disk, or a new map when no file exists yet. It then saves the map and broadcasts the result
 * with every extra of the request copied back.
 */
package com.valvotia.nellakharismakemarin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in an audio cache file that is not the current one, and reports
 * SAVED (with the request's extras, so AUTOPLAY and AUTOPLAY_INTENT come back) or ERROR. It runs
 * as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.cacheNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action get no reply broadcast at all.
        if (intent == null || !"com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        final String filename = intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
        final String path = intent.getStringExtra("com.example.audioplayer.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error here: the record starts a new map, and save
                    // then creates the file.
                    map = new AudioCacheMap(null);
                }
            }
            // The status is set last, so a listener on a registered map sees the path and the
            // completion already in place when it hears DOWNLOADED.
            map.setPath(key, path);
            map.setComplete(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, filename);
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        final Intent message = new Intent("com.example.audioplayer.AudioCacheUpdater.broadcast." + result);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }
}
