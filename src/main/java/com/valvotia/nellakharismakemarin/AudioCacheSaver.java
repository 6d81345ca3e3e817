/*
 * Writes the map that AudioCacheService holds under the requested filename to that file, on the
 * IntentService worker thread. It then broadcasts SAVED or ERROR, with the filename as an extra.
 * The service goes into the foreground when it is created, with the shared cache notification, so
 * a write can finish while the app is in the background.
 */
package com.valvotia.nellakharismakemarin;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under a filename (AudioCacheService.getCacheMap) to that
 * file and reports SAVED or ERROR. It runs as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the cache services that run in the foreground
     */
    static Notification cacheNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This runs in onCreate, before the first intent is handled. It uses the same notification
        // id and notification as AudioCacheUpdater.
        startForeground(R.id.audio_cache_notification, cacheNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        try {
            // A missing map is turned into an IOException so that it takes the same ERROR path as
            // a failed write. Because RuntimeException is caught as well, a reply broadcast goes
            // out after every handled intent.
            if (map == null) throw new IOException("No cache map for " + filename);
            map.save(this, filename);
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        final Intent message = new Intent("com.example.audioplayer.AudioCacheSaver.broadcast." + result);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }
}
