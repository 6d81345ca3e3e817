/*
 * Loads one cache file per intent on the IntentService worker thread, registers the new map with
 * AudioCacheService under that filename, and broadcasts the outcome locally. The outcome is
 * appended to the broadcast action, and the filename and merge flag are echoed back as extras so
 * the receiver can match the reply to its request.
 */
package com.valvotia.nellakharismakemarin;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache file into a new AudioCacheMap, registers it with AudioCacheService and
 * reports LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
        String result = "LOADED";
        try {
            // The map is registered only when loading succeeds. FileNotFoundException is a
            // subclass of IOException, so it must be caught first for FILE_NOT_FOUND to be told
            // apart from ERROR.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        final Intent message = new Intent("com.example.audioplayer.AudioCacheLoader.broadcast." + result);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        message.putExtra("com.example.audioplayer.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }
}
