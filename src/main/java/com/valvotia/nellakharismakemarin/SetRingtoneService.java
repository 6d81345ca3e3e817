/*
 * Sets a track as the device's default ringtone, notification sound or alarm sound, chosen by the
 * type extra. It names the copy from the track's title and URL extension, then saves it and
 * registers it in the media store. On Android Q and later it inserts the media-store row first and
 * writes into the content URI the store returns; earlier versions write the file into the public
 * folder and then insert a row pointing at its path. Either way the resulting URI becomes the
 * default for that type. The outcome is broadcast locally with the type attached and shown as a
 * toast.
 */
package com.valvotia.nellakharismakemarin;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the public folder for ringtones, notification sounds or alarm sounds, adds
 * it to the media store as that kind of sound and makes it the default one. It tells the user
 * itself, and broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix shared by the extra names and the result actions.
     */
    private static final String P = "com.example.audioplayer.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, so the blocking copy and network reads are
        // allowed here.
        if (intent == null) return;
        final AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
        // Any type other than notification or alarm gets the ringtone name and folder.
        final int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        final String kind = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
        final String title = item != null && item.title != null ? item.title : "";
        boolean set = false;
        try {
            // A missing item or a live stream fails here, through the same catch as any read or
            // write error.
            if (item == null || item.type.isLiveStream()) throw new IOException("Not a file");
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            String extension = MimeTypeMap.getFileExtensionFromUrl(item.url);
            // Characters outside letters, digits, space, dot, underscore and hyphen become
            // underscores. For example, title "Rock & Roll?" with URL ".../song.mp3" gives "Rock _
            // Roll_.mp3"; an empty title gives "sound" plus the extension.
            String name = (title.length() > 0 ? title : "sound").replaceAll("[^A-Za-z0-9 ._-]", "_")
                    + (extension.length() > 0 ? "." + extension : "");
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store writes the public folder itself
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) throw new IOException("Not added to the media store");
                try (InputStream in = open(item, folder); OutputStream out = resolver.openOutputStream(uri)) {
                    copy(in, out);
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null) throw new IOException("Not added to the media store");
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            set = true;
        } catch (IOException | RuntimeException e) {
            set = false;
        }
        Intent result = new Intent(P + (set ? "RINGTONE_SET" : "ERROR"));
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(P + "RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        final String message = getString(set ? R.string.sound_set : R.string.unable_to_set_sound, title, kind);
        // A Toast needs a thread with a Looper, which the worker thread lacks, so it is posted to
        // the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SetRingtoneService.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16384];
        // Copies until read stops returning bytes; the caller's try-with-resources closes both
        // streams.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
    }

    /**
     * Open the track: a cached file, an asset under the folder, a local file or a web address
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // A cached copy wins only if its file still exists on disk; otherwise the source is read
        // again.
        if (cache != null && cache.isCached(item.url) && new File(cache.getCachedPath(item.url)).exists())
            return new FileInputStream(cache.getCachedPath(item.url));
        if (item.isAsset())
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        if (item.hasWebUrl()) return new URL(item.url).openStream();
        return new FileInputStream(Uri.parse(item.url).getPath());
    }
}
