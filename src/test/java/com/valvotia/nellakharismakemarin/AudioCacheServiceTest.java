/*
 * Drives AudioCacheService the way the app does, with a LocalServer serving the files over HTTP.
 * Before each test, the in-memory maps of both cache file names are reset, and the service is
 * started, bound and pointed at the shared cache file. Downloads, saves and loads finish off the
 * main thread and report through local broadcasts. The tests record those broadcasts with
 * host.listen and poll with host.waitFor, which also idles the main looper and delivers queued
 * service intents. The tests cover plain and autoplay downloads, cancel, delete, merging a
 * screen's own cache file, saving and reloading in a new service instance, and requests that are
 * refused or fail.
 */
package com.valvotia.nellakharismakemarin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every action, broadcast and extra name used here.
     */
    private static final String P = "com.example.audioplayer.";
    private final AppHost host = new AppHost();
    private LocalServer server;
    /**
     * The instance bound most recently; a test that binds again replaces it.
     */
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        // The maps are kept through a static call, so they can outlive a test instance; resetting
        // both names keeps an earlier test's records out of this one.
        for (String name : new String[]{"audio_cache.dat", "Audio478796_cache.dat"})
            AudioCacheService.putCacheMap(name, null);
        cache = bindCache();
    }

    @After
    public void tearDown() {
        host.close();
        server.close();
    }

    /** Starts and binds the cache service as a screen does, and selects the shared cache file. */
    private AudioCacheService bindCache() {
        Intent intent = new Intent(P + "AudioCache.action.START", null, host.app, AudioCacheService.class);
        // bindable must come before bindService so the shadow answers the bind with the real
        // service's binder; it also creates the instance.
        host.bindable(intent.getAction(), AudioCacheService.class);
        // A one-element array lets the anonymous connection hand the instance back to this method.
        final AudioCacheService[] bound = new AudioCacheService[1];
        host.app.startService(intent);
        host.app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = (AudioCacheService) ((ServiceBinder) binder).service.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // startService only queues the intent; idle delivers it and lets the connection callback
        // run, otherwise bound[0] would still be null.
        host.idle();
        assertNotNull(bound[0]);
        // Selecting the shared file may post work, which the following idle runs.
        bound[0].switchCache("audio_cache.dat");
        host.idle();
        return bound[0];
    }

    private String downloadTrack(String path) {
        final String url = server.serve(path, "audio/mpeg", "ID3 generated sound " + path);
        // The listener is registered before the download starts, so the DOWNLOADED broadcast
        // cannot be missed.
        final List<Intent> done = host.listen(P + "AudioCache.broadcast.DOWNLOADED");
        // true only means the request was accepted; the file arrives later on another thread.
        assertTrue(cache.download(url, false, false, null));
        assertTrue(host.waitFor(() -> !done.isEmpty()));
        return url;
    }

    @Test
    public void downloadPutsTheFileInTheCacheWithANotification() {
        final String url = server.serve("/a.mp3", "audio/mpeg", "ID3 generated sound");
        List<Intent> events = host.listen(P + "AudioCache.broadcast.DOWNLOADING", P + "AudioCache.broadcast.DOWNLOADED");

        assertTrue(cache.download(url, false, false, null));
        // The foreground notification is already up when download returns, before any idling.
        assertEquals("Downloading", shadowOf(cache).getLastForegroundNotification().extras
                .getString(NotificationCompat.EXTRA_TITLE));
        // Two events arrive, DOWNLOADING and then DOWNLOADED, so index 1 also checks their order.
        assertTrue(host.waitFor(() -> events.size() == 2));

        assertEquals(P + "AudioCache.broadcast.DOWNLOADED", events.get(1).getAction());
        CacheItem item = cache.getCacheItem(url);
        assertTrue(item.complete);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        // The screens look a cached file up by its file name
        File file = new File(cache.getCachedPath(item.fileName));
        assertEquals(item.path, file.getPath());
        // The file holds the served body byte for byte: 19 characters.
        assertEquals("ID3 generated sound".length(), file.length());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadWithAutoplayFiresItsIntentOnceTheFileIsIn() {
        final String url = server.serve("/b.mp3", "audio/mpeg", "ID3 autoplay");
        // Only the action of this intent is checked. It reaches the host's start queue when the
        // service fires the PendingIntent, and idle then adds it to host.delivered.
        Intent play = new Intent(P + "AudioCache.action.SET_ITEM", null, host.app, AudioCacheService.class);
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(host.app, RequestCodes.next(), play,
                        PendingIntent.FLAG_IMMUTABLE));

        // Uses the DOWNLOAD action and its extras instead of a direct method call.
        host.app.startService(download);

        assertTrue(host.waitFor(() -> host.delivered.stream().anyMatch(i -> play.getAction().equals(i.getAction()))));
        assertTrue(cache.isCached(url));
    }

    @Test
    public void cancelStopsAQueuedDownload() {
        StringBuilder big = new StringBuilder();
        while (big.length() < 4_000_000) big.append("0123456789");
        final String url = server.serve("/big.mp3", "audio/mpeg", big.toString());

        assertTrue(cache.enqueueDownload(url));
        // enqueueDownload sets the status synchronously, before any idling.
        assertEquals(CacheItem.Status.QUEUED, cache.getCacheItem(url).status);
        cache.cancelDownload(url);

        assertTrue(host.waitFor(() -> cache.getCacheItem(url).status == CacheItem.Status.CANCELLED));
        assertFalse(cache.isCached(url));
        // The record keeps its path, but no file is left there.
        assertFalse(new File(cache.getCacheItem(url).path).exists());
    }

    @Test
    public void deleteRemovesACachedFile() {
        final String url = downloadTrack("/c.mp3");
        final String path = cache.getCacheItem(url).path;
        final List<Intent> deleted = host.listen(P + "AudioCache.broadcast.DELETED");

        // Deletes through the DELETE action with the URL in FROM_URI, not through deleteCached.
        host.app.startService(new Intent(P + "AudioCache.action.DELETE", null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url));

        assertTrue(host.waitFor(() -> !deleted.isEmpty()));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(url));
    }

    @Test
    public void aScreensOwnCacheFileIsMergedIntoTheSharedOne() {
        final List<Intent> saved = host.listen(P + "AudioCache.broadcast.SAVED");
        final List<Intent> loaded = host.listen(P + "AudioCache.broadcast.LOADED");
        // The download is recorded in the screen's own file; switching back saves that file, and
        // the shared map does not hold the URL.
        cache.switchCache("Audio478796_cache.dat");
        final String url = downloadTrack("/d.mp3");
        cache.switchCache("audio_cache.dat");
        assertTrue(host.waitFor(() -> !saved.isEmpty()));
        assertFalse(cache.isDownloaded(url));

        cache.loadAndMerge("Audio478796_cache.dat");

        // LOADED names the file it read in the FILENAME extra; after the merge, the screen's file
        // is deleted.
        assertTrue(host.waitFor(() -> loaded.stream().anyMatch(i ->
                "Audio478796_cache.dat".equals(i.getStringExtra(P + "extra.FILENAME")))));
        assertTrue(cache.isCached(url));
        assertTrue(host.waitFor(() -> !host.app.getFileStreamPath("Audio478796_cache.dat").exists()));
    }

    @Test
    public void theCacheFileIsSavedAndReadByANewServiceInstance() throws Exception {
        final List<Intent> saved = host.listen(P + "AudioCache.broadcast.SAVED");
        final String url = downloadTrack("/e.mp3");
        assertTrue(host.waitFor(() -> !saved.isEmpty()));
        // A change made while a save is under way is still unsaved when that save ends
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 0);
        Thread.sleep(5);
        cache.setPlaybackPosition(url, 700);
        assertTrue(host.waitFor(() -> saved.size() == 2));
        host.app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.ONLY_IF_CHANGED", true));
        // The third save happens even with ONLY_IF_CHANGED, which shows the position set during
        // the second save was still marked unsaved.
        assertTrue(host.waitFor(() -> saved.size() == 3));
        // onDestroy runs and the instance is dropped; the next DOWNLOAD intent creates a new one.
        host.destroy(AudioCacheService.class);
        // A new process starts with no map in memory, and a download asked for before a screen
        // selects the cache file is kept in it
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        final List<Intent> loaded = host.listen(P + "AudioCache.broadcast.LOADED");
        final List<Intent> done = host.listen(P + "AudioCache.broadcast.DOWNLOADED");
        final String early = server.serve("/early.mp3", "audio/mpeg", "ID3 early");
        host.app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", early));
        assertTrue(host.waitFor(() -> !done.isEmpty()));

        // Selecting the shared file in the new instance loads what was saved before the destroy.
        cache = bindCache();

        assertTrue(host.waitFor(() -> !loaded.isEmpty()));
        assertTrue(cache.isCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(url).status);
        // Both the reloaded record and the download made before the file was selected are present.
        assertTrue(cache.isCached(early));
    }

    @Test
    public void refusedAndFailedRequests() {
        // A URL with no record is neither deleted nor has a path
        assertFalse(cache.deleteCached(server.url("/none.mp3")));
        assertEquals("", cache.getCachedPath(server.url("/none.mp3")));

        // A missing file and a web page are errors, and leave no file behind
        final List<Intent> errors = host.listen(P + "AudioCache.broadcast.ERROR");
        final String missing = server.url("/missing.mp3");
        final String page = server.serve("/page.mp3", "text/html; charset=utf-8", "<html></html>");
        assertTrue(cache.download(missing, false, false, null));
        // Both requests are accepted; their failure only shows later as ERROR status.
        assertTrue(cache.download(page, false, false, null));
        assertTrue(host.waitFor(() -> cache.getCacheItem(missing).status == CacheItem.Status.ERROR
                && cache.getCacheItem(page).status == CacheItem.Status.ERROR));
        // Each of the two error broadcasts names a file in its FILE extra.
        assertEquals(2, errors.stream().filter(i -> i.getStringExtra(P + "extra.FILE").length() > 0).count());
        assertFalse(new File(cache.getCacheItem(page).path).exists());

        // A download that fails after a switch to another cache file still ends, with its notification
        server.slow("/late.mp3");
        assertTrue(cache.download(server.url("/late.mp3"), false, false, null));
        cache.switchCache("Audio478796_cache.dat");
        assertTrue(host.waitFor(() -> shadowOf(cache).isForegroundStopped()));

        // Without a network nothing is downloaded and no notification is left up, but a cached file is deleted
        final String url = downloadTrack("/f.mp3");
        final String path = cache.getCacheItem(url).path;
        assertTrue(host.waitFor(() -> shadowOf(cache).isForegroundStopped()));
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection, so download returns false immediately.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.download(server.serve("/g.mp3", "audio/mpeg", "x"), false, false, null));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // Deleting needs no network and returns true at once; the file is removed later, hence the
        // wait.
        assertTrue(cache.deleteCached(url));
        assertTrue(host.waitFor(() -> !cache.isCached(url)));
        assertFalse(new File(path).exists());
    }
}
