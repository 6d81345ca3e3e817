package com.valvotia.nellakharismakemarin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service that controls access to multiple AudioCacheMap object.
 *
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * The current active cache map
     */
    AudioCacheMap cache;
    /**
     * Local broadcast manager
     */
    LocalBroadcastManager broadcastManager;
    /**
     * A map of all loaded cache maps (kept when switching between caches)
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private String currentFilename = "";
    /**
     * Receiver for FileDownloader events
     */
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set of files pending download
     */
    private Set<String> pendingDownloads;
    /**
     * External listener for status changes
     */
    private AudioCacheControl.StatusListener listener;
    /**
     * Notification manager
     */
    private NotificationManager notificationManager;
    /**
     * Notification builder
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Receiver for AudioCacheSaver broadcasts
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Filename of audio cache queued for loading
     */
    private String pendingFilename = "";
    /**
     * Filename of audio cache being saved
     */
    private String savingFilename;
    /**
     * Filename of audio cache being loaded
     */
    private String loadingFilename;
    /**
     * Receiver for AudioCacheLoader broadcasts
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Time when last change in cache occurred (ms since epoch)
     */
    private long lastChangeTime;
    /**
     * Time when last cache save completed (ms since epoch)
     */
    private long lastSaveTime;
    /**
     * Time when the cache save in progress started (ms since epoch)
     */
    private long saveStartTime;
    /**
     * Receiver for AudioCacheUpdater broadcasts
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Number of active downloads
     */
    private int activeDownloads;

    public AudioCacheService() {
        super();
        cache = new AudioCacheMap(cacheListener);
    }

    /**
     * Only the part after the last separator is kept. '/' is tried first, and '\\' only when there
     * is no '/'. For example, "a/b\\c.mp3" gives "b\\c.mp3", and a name without either separator
     * comes back unchanged.
     */
    private static String baseName(String filename) {
        if (filename == null) return "";
        int pos = filename.lastIndexOf('/');
        if (pos < 0) pos = filename.lastIndexOf('\\');
        if (pos >= 0) filename = filename.substring(pos + 1);
        return filename;
    }

    /**
     * Mark the cache as changed
     */
    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Mark the cache as saved as it stood when the save started
     */
    private void markSaved() {
        lastSaveTime = saveStartTime;
    }

    /**
     * Start the service running the AudioCacheUpdater to add the downloaded path'
     *
     * @param filename The cache filename
     * @param key      The cache key (= URL)
     * @param path     The path string
     * @param dl       Original Intent from FileDownloader
     */
    private void startUpdater(String filename, String key, String path, Intent dl) {
        if (filename == null || filename.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty()) {
            return;
        }
        final Intent intent =
                new Intent("com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                        this.getApplicationContext(), AudioCacheUpdater.class);
        // The downloader's extras are copied first. The three puts below then override any extras
        // of the same name, while AUTOPLAY and AUTOPLAY_INTENT still reach the updater and come
        // back in its SAVED broadcast.
        if (dl != null) intent.putExtras(dl.getExtras());
        intent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", filename);
        intent.putExtra("com.example.audioplayer.extra.KEY", key);
        intent.putExtra("com.example.audioplayer.extra.PATH", path);
        // This is started as a foreground service, so AudioCacheUpdater is expected to call
        // startForeground itself on newer platforms.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Add a cache map object for an audio cache filename
     *
     * @param filename The filename associated with the AudioCacheMap
     * @param map      The AudioCacheMap object
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        // Empty names are never keys. A null map removes the entry, so putCacheMap(name, null)
        // unregisters a file.
        if (filename == null || filename.length() <= 0) return;
        // cacheMaps is static and created lazily on first put, so it outlives service instances
        // within the process. ConcurrentHashMap is used because other services read it.
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null) return;
        if (map != null) cacheMaps.put(filename, map);
        else cacheMaps.remove(filename);
    }

    /**
     * Get a cache map object based on an audio cache filename or null if not found
     *
     * @param filename The filename associated with the AudioCacheMap
     * @return The AudioCacheMap object or null if not found
     */
    public static AudioCacheMap getCacheMap(String filename) {
        // getCacheMap returns null before any map was put, as well as for unknown names.
        if (filename == null || filename.length() <= 0 || cacheMaps == null) return null;
        return cacheMaps.get(filename);
    }

    /**
     * Save the cache if it has changed since the last save
     */
    private void saveIfChanged() {
        // Nothing is written when no status changed since the last acknowledged save.
        if (hasChanged()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Mark a filename (formatted as a shared preference) as having no cache on disk
     *
     * @param context  Context
     * @param filename Filename with cache data on disk
     */
    private static void markNotFound(Context context, @Nullable final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences preferences =
                    context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // The flag is keyed by the raw filename in the "AudioCacheService" preferences
                    // file, which loadAndMerge reads.
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Start the saver
     *
     * @param filename The filename associated with the AudioCacheMap
     * @param map      The AudioCacheMap object
     */
    private void startSaver(String filename, AudioCacheMap map) {
        // A save of a file whose save is already in flight is dropped, not queued. Changes after
        // it are caught by a later saveIfChanged or SAVE_CACHE.
        if (filename == null || filename.length() <= 0 || map == null || filename.equals(savingFilename)) return;
        final Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map is registered so AudioCacheSaver can fetch it by filename through getCacheMap.
        // Only the name travels in the intent.
        putCacheMap(filename, map);
        intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        savingFilename = filename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Switch the current cache map, starting the loader if it is not loaded yet
     */
    private void setCurrentFilename(String filename, boolean merge) {
        // A file without a registered map gets a fresh empty map at once (to merge, the current
        // map) and starts loading. Callers can use the cache right away, and the loaded data is
        // merged in when LOADED arrives.
        AudioCacheMap loadedCache = getCacheMap(filename);
        if (loadedCache == null) {
            if (!merge || cache == null) cache = new AudioCacheMap(cacheListener);
            cache.statusListener = statusListener;
            // This map is registered under the new name before loading. The LOADED handler
            // then finds it through getCacheMap and takes the branch below.
            putCacheMap(filename, cache);
            startLoader(filename);
        } else {
            // A map taken from cacheMaps may carry listeners from an earlier service instance,
            // since cacheMaps is static. They are reattached to this instance.
            loadedCache.deleteListener = cacheListener;
            loadedCache.statusListener = statusListener;
            // mergeFrom is skipped when both refer to the same object, so a map is never merged
            // into itself.
            if (merge && cache != null && loadedCache != cache) {
                loadedCache.mergeFrom(cache);
            }
            cache = loadedCache;
        }
        currentFilename = filename;
    }

    /**
     * Get whether the cache has changed since last saved
     *
     * @return true if cache has changed
     */
    private boolean hasChanged() {
        // Both times come from System.currentTimeMillis. A change in the same millisecond as the
        // save counts as unchanged, and a clock set back can hide changes.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Load and merge a cache map from disk, then delete the file
     *
     * @param filename The filename associated with the AudioCacheMap
     */
    private boolean mergeAndDelete(String filename) {
        // Merging the selected file into itself is refused. It would then delete the file backing
        // the current cache.
        if (filename == null || filename.length() <= 0 || filename.equals(currentFilename)) return false;
        AudioCacheMap loadedCache = getCacheMap(filename);
        if (loadedCache == null) return false;
        if (loadedCache != null) {
            loadedCache.deleteListener = cacheListener;
            loadedCache.statusListener = statusListener;
            if (loadedCache != cache && cache != null) {
                loadedCache.mergeFrom(cache);
            }
            // After the merge, the loaded map becomes current but is registered under
            // currentFilename. Its own name is dropped from cacheMaps below.
            cache = loadedCache;
            putCacheMap(currentFilename, cache);
        }
        final File file = getFileStreamPath(filename);
        final String path = file.getAbsolutePath();
        if (file.exists()) {
            final FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onResult(final boolean success) {
                    // Don't need to do anything
                }
            });
            fileDeleter.execute(path);
        }
        // Its data now lives in the current map, so the file is flagged not found to keep
        // loadAndMerge from reading it again.
        markNotFound(this, filename);
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            cacheMaps.remove(filename);
        }
        return true;
    }

    /**
     * Get the notification builder, creating if necessary
     *
     * @return The NotificationCompat.Builder
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Remove a downlad from the set of pending downloads
     *
     * @param key Key to remove
     */
    private void removePendingDownload(String key) {
        // The set is dropped when it empties and recreated on the next addPendingDownload, so
        // callers must treat null as empty.
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    // A download has finished - check for the end of all downloads

    /**
     * Call when a download has finished (error, success or cancel)
     */
    private void onDownloadFinished() {
        // Each download that called startForeground raised this count by one. The foreground
        // notification is only dropped and the cache only saved once every counted download has
        // finished, errored or been cancelled.
        --activeDownloads;
        if (activeDownloads <= 0) {
            // The count is clamped at zero so that an extra finish event cannot leave it negative
            // and delay the next stopForeground.
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Save the cache through the intent service
     *
     * @param filename The filename
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Add a pending download
     *
     * @param key Key to add
     */
    @SuppressWarnings({"Convert2Diamond", "EmptyMethod"})
    private void addPendingDownload(@NonNull String key) {
        // Adding a key already present has no effect, so repeated DOWNLOADING broadcasts keep one
        // entry.
        if (pendingDownloads == null) pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(key);
    }

    /// Broadcasting

    /**
     * Broadcast an error message with an empty message and empty file
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /// AudioCacheControl methods

    @Override
    public final void setStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    @Override
    public final void setPlaybackPosition(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    @Override
    public final void setComplete(String key, boolean complete) {
        if (cache != null) {
            cache.setComplete(key, complete);
        }
    }

    /**
     * Broadcast a downloaded message
     *
     * @param from The download URL
     * @param path The destination file path
     */
    final void broadcastDownloaded(@NonNull final String from, @NonNull final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FROM_URI", from);
        intent.putExtra("com.example.audioplayer.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast a deleted message
     *
     * @param from The download URL
     * @param path The destination file path
     */
    final void broadcastDeleted(@NonNull final String from, @NonNull final String path) {
        final Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FROM_URI", from);
        intent.putExtra("com.example.audioplayer.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast a cancelled message for a specific file
     */
    final void broadcastCancelled(@NonNull final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast an error message for a specific file
     */
    final void broadcastErrorMessage(@NonNull final String filename, @NonNull final String message) {
        final Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.audioplayer.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcast a loaded message
     *
     * @param filename The audio cache filename
     */
    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Start the loader
     *
     * @param filename The audio cache filename to switch to
     */
    final void startLoader(String filename) {
        // A second load of the file already loading is dropped. loadingFilename is cleared only by
        // the loader's LOADED, CANCELLED, FILE_NOT_FOUND or ERROR handling.
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFilename)) return;
        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        // Starting the load of the queued file fulfils that queue entry.
        if (filename.equals(pendingFilename)) pendingFilename = "";
    }

    /**
     * Check if a download is pending
     *
     * @param key Key to check
     * @return true if the key is a pending download
     */
    final boolean isPending(final String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Download a file to the cache
     *
     * @param from      The URL from which to download
     * @param overwrite true to overwrite if the file is already downloaded
     * @param autoplay  true to start playback after downloading
     * @param intent    PendingIntent that should be used after downloading has completed
     * @return true if the download has started, or false if there was a problem
     */
    public final boolean download(@NonNull final String from, boolean overwrite, boolean autoplay, final PendingIntent intent) {
        // A key already in pendingDownloads returns before the count is raised. A second request
        // for the same URL therefore adds no second finish to wait for.
        if (isPending(from)) {
            // Do nothing, as download is already pending
            return true;
        }
        if (cache != null && from != null && from.length() > 0) {
            // A cached entry counts only if its file still exists. Otherwise the download goes
            // ahead and rewrites the entry.
            if (!overwrite && cache.isCached(from)) {
                final String path = cache.getCachedPath(from);
                final File file = new File(path);
                if (file.exists()) {
                    // Status READY is what a later cancelDownload checks against. It is neither
                    // QUEUED nor DOWNLOADING, so a cancel does nothing.
                    cache.setStatus(from, CacheItem.Status.READY);
                    Intent message = new Intent();
                    message.setAction("com.example.audioplayer.AudioCache.broadcast.ALREADY_IN_CACHE");
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    message.putExtra("com.example.audioplayer.extra.FROM_URI", from);
                    message.putExtra("com.example.audioplayer.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(message);
                    return true;
                }
            }
            if (NetworkUtils.isNetworkAvailable()) {
                // Mark item as queued
                cache.setStatus(from, CacheItem.Status.QUEUED);
                // The directory is created before the path is taken, so FileDownloader can write
                // into it. A failure of mkdirs is not checked.
                new File(cache.getDirectory()).mkdirs();
                final String path = cache.getDownloadPath(from);
                cache.setPath(from, path);
                Intent intentToFire = new Intent(this, FileDownloader.class);
                intentToFire.putExtra("com.example.audioplayer.extra.FROM_URI", from);
                // TO_PATH is read back from the map after setPath, so it is the path as the map
                // stores it.
                intentToFire.putExtra("com.example.audioplayer.extra.TO_PATH", cache.getCachedPath(from));
                intentToFire.putExtra("com.example.audioplayer.extra.ACCEPT_HEADER", "audio/*");
                intentToFire.putExtra("com.example.audioplayer.extra.AUTOPLAY", autoplay);
                // The cache filename travels with the download, so its broadcasts can be matched
                // to the file selected at request time.
                intentToFire.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intentToFire.putExtra("com.example.audioplayer.extra.TIMESTAMP", System.currentTimeMillis());
                if (intent != null) intentToFire.putExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT", intent);
                // The downloader is always told not to overwrite. An overwrite request only takes
                // effect by skipping the cached check above.
                overwrite = false;
                intentToFire.putExtra("com.example.audioplayer.extra.OVERWRITE", overwrite);
                ArrayList<String> forbidden = new ArrayList<>();
                forbidden.add("text/html");
                intentToFire.putStringArrayListExtra("com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES", forbidden);
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                ++activeDownloads;
                startForeground(R.id.audio_download_notification, notification);
                startService(intentToFire);
                addPendingDownload(from);
                return true;
            }
        }
        // Returning false means no network, an empty URL or no map.
        return false;
    }

    /**
     * Enqueue a download
     *
     * @param from The URL from which to download
     * @return true if the download has started, or false if there was a problem
     */
    public final boolean enqueueDownload(@NonNull String from) {
        return download(from, false, false, null);
    }

    /**
     * Cancel a pending or current download
     *
     * @param from The URL from which to download
     */
    public final void cancelDownload(String from) {
        if (cache != null && from != null && from.length() > 0) {
            CacheItem.Status status = cache.getStatus(from);
            // Only cancel if pending or downloading
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.example.audioplayer.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.audioplayer.extra.FROM_URI", from);
                intent.putExtra("com.example.audioplayer.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Delete a downloaded file and remove from the cache
     *
     * @param from The URL from which to download
     * @return true if the deletion request has been accepted
     */
    public final boolean deleteCached(String from) {
        // Deletion is refused for uncached URLs.
        if (cache != null && from != null && from.length() > 0 && cache.isCached(from)) {
            final String path = cache.getCachedPath(from);
            if (path != null && path.length() > 0) {
                final File file = new File(path);
                if (file.exists()) {
                    final FileDeleter fileDeleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onResult(final boolean success) {
                            if (success) {
                                // The callback uses whatever map is current when the delete
                                // finishes, which may differ from the one checked above after a
                                // switch.
                                cache.setComplete(from, false);
                                cache.setStatus(from, CacheItem.Status.READY);
                                broadcastDeleted(from, path);
                            } else {
                                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    fileDeleter.execute(path);
                    return true;
                } else {
                    // No point trying to delete a file that doesn't exist
                    cache.setComplete(from, false);
                    cache.setStatus(from, CacheItem.Status.READY);
                }
            }
            // true is also returned when the path is empty and nothing changed.
            return true;
        }
        return false;
    }

    /**
     * Switch to a cache
     */
    public final void switchCache(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) return;
                // On the first switch there is no named file to save, so the unnamed working map
                // is merged into the new one instead of being lost.
                if (currentFilename == null || currentFilename.length() <= 0) {
                    setCurrentFilename(filename, true);
                    return;
                }
                // Push the old cache map to the list
                putCacheMap(currentFilename, cache);
                // Save the old cache
                saveCache(currentFilename);
            }
            // Switch to the new cache map
            setCurrentFilename(filename, false);
        }
    }

    /**
     * Load a cache (without switching to it) to merge it with the current one
     */
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            boolean alreadyLoaded = false;
            if (filename.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    // The notfound flag doubles as done. It is set both when the file was missing
                    // and after a successful merge and delete.
                    alreadyLoaded = preferences.getBoolean("notfound_" + filename, false);
                }
            }
            // Only files other than the selected one are merged. The request carries
            // MERGE_AND_DELETE so the loader's broadcasts are routed to mergeAndDelete.
            if (!alreadyLoaded && !filename.equals(currentFilename)) {
                final Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
                intent.putExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Get the download path for the specified URL
     *
     * @param from The audio file URL to find
     * @return the path for the specified URL or an empty string if not found
     */
    public final String getCachedPath(String from) {
        // Return the download path from the download cache
        if (cache != null) return cache.getCachedPath(from);
        else return "";
    }

    /**
     * Check if a file has been cached
     *
     * @param from The audio file URL to find
     * @return true if a file has been cached for the specified URL
     */
    public final boolean isCached(String from) {
        if (cache != null) {
            return cache.isCached(from);
        }
        return false;
    }

    /**
     * Check if a file has been downloaded
     *
     * @param from The audio file URL to find
     * @return true if a file has been downloaded for the specified URL
     */
    public final boolean isDownloaded(String from) {
        if (cache != null) {
            return cache.isDownloaded(from);
        }
        return false;
    }

    /**
     * Get a cache item for a specific URL
     *
     * @param from The audio file URL to find
     * @return A CacheItem record (if not found, an empty CacheItem will be returned)
     */
    @NonNull
    public final CacheItem getCacheItem(String from) {
        if (cache != null) {
            return cache.getItem(from);
        }
        return CacheItem.empty();
    }

    /// Inner classes

    /**
     * FileDownloaderReceiver - receives messages from the FileDownloader Service
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
            // isCurrent is false when the broadcast has no cache filename. The handlers below then
            // act only if the current map already marks the URL as downloaded.
            final boolean isCurrent = (filename != null && filename.equals(currentFilename));
            if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String from = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                // The current map is updated for a foreign cache file only when it already holds
                // this URL as downloaded. Other foreign events just pass through to the updater or
                // are dropped.
                if (from != null && from.length() > 0 && (isCurrent || cache.isDownloaded(from))) {
                    final String path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                    cache.setStatus(from, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(from);
                    final Intent message = new Intent();
                    message.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADING");
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    message.putExtra("com.example.audioplayer.extra.FROM_URI", from);
                    message.putExtra("com.example.audioplayer.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(message);
                }
            }
            if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String from = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || cache.isDownloaded(from)) {
                        final String path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                        cache.setComplete(from, true);
                        cache.setStatus(from, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false)) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // The count is taken before removePendingDownload, because removing the
                        // key first would make isPending false and the finished download would
                        // never reduce activeDownloads.
                        final boolean countIt = isCurrent || isPending(from);
                        removePendingDownload(from);
                        broadcastDownloaded(from, path);
                        if (countIt) {
                            onDownloadFinished();
                        }
                    }
                    // A download that belongs to another cache file is handed to
                    // AudioCacheUpdater, so that file's map on disk records the path. This runs
                    // even when the current map also took the result.
                    if (!isCurrent) {
                        final String path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                        // startUpdater returns without starting anything when any of filename, key
                        // or path is null or empty.
                        startUpdater(filename, from, path, intent);
                    }
                }
                return;
            }
            if ("com.example.audioplayer.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String from = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || cache.isDownloaded(from)) {
                        final long progress = intent.getLongExtra("com.example.audioplayer.extra.PROGRESS_BYTES", 0L);
                        final long total = intent.getLongExtra("com.example.audioplayer.extra.TOTAL_BYTES", 0L);
                        final String path = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                        final String text = (path != null ? AudioCacheService.baseName(path) : "");
                        final Notification notification = getNotificationBuilder()
                                .setContentText(text)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            if ("com.example.audioplayer.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String from = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || cache.isDownloaded(from)) {
                        cache.setStatus(from, CacheItem.Status.CANCELLED);
                    }
                    // Only downloads this service counted are finished here, whichever cache file
                    // is current now, so a cancel for an uncounted key never reduces activeDownloads.
                    if (isCurrent || isPending(from)) {
                        removePendingDownload(from);
                        onDownloadFinished();
                    }
                }
                return;
            }
            if ("com.example.audioplayer.FileDownloader.broadcast.ERROR".equals(action)) {
                final String from = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrent || cache.isDownloaded(from)) {
                        cache.setStatus(from, CacheItem.Status.ERROR);
                        final String message = intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            final Intent error = new Intent();
                            error.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
                            error.addCategory(Intent.CATEGORY_DEFAULT);
                            // The downloader's error text goes out as in broadcastErrorMessage.
                            error.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", message);
                            error.putExtra("com.example.audioplayer.extra.FILE", from);
                            broadcastManager.sendBroadcast(error);
                        } else {
                            broadcastError();
                        }
                    }
                    if (isCurrent || isPending(from)) {
                        removePendingDownload(from);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * AudioCacheSaverReceiver - receives messages from the AudioCacheSaver Service
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                // Only the file most recently handed to startSaver is acknowledged. A late SAVED
                // for an earlier file does not touch lastSaveTime or the pending load.
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime becomes the time the save started, so hasChanged is false
                    // until the next status change calls markChanged, and a change made while the
                    // file was written still counts.
                    markSaved();
                    final Intent message = new Intent();
                    message.setAction("com.example.audioplayer.AudioCache.broadcast.SAVED");
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    message.putExtra("com.example.audioplayer.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(message);
                    // Clearing savingFilename lets startSaver accept the same file again. While it
                    // held this name, further saves of that file were dropped.
                    savingFilename = "";
                    // A queued load waits for the save to end, whether it succeeded, was cancelled
                    // or failed. The three branches share this step.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
            if ("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
            if ("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * AudioCacheLoaderReceiver - receives messages from the AudioCacheLoader Service
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // A merge load is folded into the current map and its file is removed. When
                    // mergeAndDelete returns false (the current file, or no map registered),
                    // nothing is broadcast.
                    if (intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false)) {
                        if (mergeAndDelete(filename)) {
                            markChanged();
                            broadcastLoaded(filename);
                            return;
                        }
                    } else if (filename.equals(currentFilename)) {
                        // merge is true, so entries gathered in the placeholder map while loading
                        // are merged into the loaded map.
                        setCurrentFilename(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        markChanged();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
                return;
            }
            if ("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }
            if ("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                // A missing merge file is remembered in preferences, so that loadAndMerge will not
                // start the loader for it again.
                if (intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
                return;
            }
            if ("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                // Merge loads fail silently; only the selected file's load reports an error.
                if (!intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false)
                        && (filename != null && filename.equals(loadingFilename))) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * AudioCacheUpdaterReceiver - receives messages from the AudioCacheUpdater Service
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.example.audioplayer.extra.PATH");
                    if (intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false)) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // The same download may be counted in both FileDownloaderReceiver and here.
                    // isPending guards each place, so only the first to see the key reduces
                    // activeDownloads.
                    if (isPending(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }
            if ("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
                }
                return;
            }
            if ("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    // These listeners broadcast messages when delete and status change requests have been completed

    /**
     * A listener for cache delete results
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String from, @NonNull String path, boolean status) {
            if (status) {
                broadcastDeleted(from, path);
            } else {
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * A listener for cache status changes
     */
    private AudioCacheControl.StatusListener statusListener = new AudioCacheControl.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // Every status change moves lastChangeTime forward, so hasChanged and the
            // ONLY_IF_CHANGED save see it.
            markChanged();
            final Intent intent = new Intent();
            intent.setAction("com.example.audioplayer.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.audioplayer.extra.STATUS", status.name());
            intent.putExtra("com.example.audioplayer.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    // Service basics

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Create a notification system
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+
            CharSequence name = getString(R.string.audio_manager_notification_channel);

            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            // Register the channel with the system
            notificationManager.createNotificationChannel(channel);
        }

        // Establish a cache if necessary
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(cacheListener);
        }
        cache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A new receiver means no save acknowledgement is awaited, so savingFilename is
                // reset.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand assumes a non-null intent with an action. START_NOT_STICKY means the
        // system will not redeliver a null intent after a kill.
        final String action = intent.getAction();
        if (action.equals("com.example.audioplayer.AudioCache.action.START")) {
        } else if (action.equals("com.example.audioplayer.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // Without ONLY_IF_CHANGED the save always runs. With it, the save runs only when
            // hasChanged is true.
            if (!intent.getBooleanExtra("com.example.audioplayer.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("com.example.audioplayer.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            startLoader(filename);
        } else if (action.equals("com.example.audioplayer.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.example.audioplayer.AudioCache.action.DOWNLOAD")) {
            final String from = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.example.audioplayer.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
            download(from, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.audioplayer.AudioCache.action.DELETE")) {
            final String from = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
            deleteCached(from);
        }
        return Service.START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service as AudioCacheControl.
        return new ServiceBinder<AudioCacheControl>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save is requested after the receivers are gone, so its SAVED result is never seen by
        // this instance.
        saveIfChanged();
        if (cache != null) {
            // The map may live on in cacheMaps, so its listeners are detached to stop callbacks
            // into a destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
