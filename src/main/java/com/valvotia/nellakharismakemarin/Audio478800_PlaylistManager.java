/*
 * Runs playlist load, expand and save requests one intent at a time on an IntentService worker
 * thread, and reports each outcome as a local broadcast. Each step records its state through
 * setStatus, which writes both the volatile field and a private SharedPreferences entry. That lets
 * static helpers such as isLoading read progress from any ContextWrapper without the service
 * instance. A loaded or expanded playlist becomes the static current playlist, which later EXPAND
 * and SAVE requests read. CANCEL intents are acted on in onStartCommand on the main thread, where
 * they flag the running loader and expander instead of waiting in the queue.
 */
package com.valvotia.nellakharismakemarin;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio478800_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance. It is written by a successful LOAD or EXPAND
     * and by setCurrentPlaylist, and it is read by EXPAND and SAVE.
     */
    private static Playlist sharedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and they share this flag and the loader and expander below.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The in-memory copy of the status, read by broadcastError and onDestroy. getStatus reads the
     * persisted copy instead.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

    public Audio478800_PlaylistManager() {
        super("Audio478800_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.sampledev.musicplayer.Audio478800.PlaylistManager.";
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so both report busy during
     * an expansion.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = getStatus(contextWrapper);
        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = getStatus(contextWrapper);
        return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING;
    }

    static PlaylistManagerStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistManagerStatus playlistManagerStatus = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.sampledev.musicplayer.Audio478800.PlaylistManager", Context.MODE_PRIVATE);
        // A missing preferences object or an absent STATUS key yields UNKNOWN. Otherwise the
        // stored enum name is converted back with valueOf.
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistManagerStatus : PlaylistManagerStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.sampledev.musicplayer.Audio478800.PlaylistManager.action.LOAD", null, context, Audio478800_PlaylistManager.class);
        intent.putExtra("com.sampledev.musicplayer.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 makes loadPlaylist accept the stored playlist however old it is, so this
        // intent never produces STALE.
        intent.putExtra("com.sampledev.musicplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only on the FRESH path. Every other outcome returns null after setting
     * NOT_FOUND, STALE or ERROR_LOADING, or after setting nothing when the load was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before load runs, so the age is measured from the start of the
                // load and not from its end.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A cancelled load sets no status here and returns null. onHandleIntent reports
                // the cancellation. A failed one is an ERROR_LOADING.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long age = currentTimeMillis - this.loader.timestamp;
                    // Example: a timestamp 1,000 ms old with a max of 86,400,000 is FRESH. A
                    // timestamp later than the start time gives a negative age and is STALE
                    // whenever maxAgeMillis is above 0.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = this.loader.createPlaylist(this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent checks for
                        // cancellation or sends the PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistManagerStatus.STALE);
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, such as a SAVE before any load, and a null or empty filename are all
        // reported as ERROR_SAVING with an error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistManagerStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            // SAVED is set before the broadcast, so receivers that call getStatus already see it.
            setStatus(PlaylistManagerStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.sampledev.musicplayer.Audio478800.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.sampledev.musicplayer.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(intent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when save threw an IOException, because the success path returns early.
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status must be set before broadcastError, because that method copies this.status into
     * the broadcast.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences("com.sampledev.musicplayer.Audio478800.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                // commit writes synchronously, so a getStatus call made after this method returns
                // sees the new value.
                edit.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * The filename and playlistId extras are added only when non-null. Receivers must therefore
     * treat either one as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.sampledev.musicplayer.Audio478800.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.sampledev.musicplayer.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.sampledev.musicplayer.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.sampledev.musicplayer.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set in onCreate so that every broadcasting path has a manager before the first intent is
        // handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while the status is SAVING, so an in-progress save is allowed
        // to finish writing.
        if (this.status != PlaylistManagerStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isExpanding())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here because onHandleIntent only sees intents in queue order, after
        // the current work ends. Here the flags reach the loader and expander while they are still
        // running.
        if (intent != null && "com.sampledev.musicplayer.Audio478800.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed to the superclass and so still queued. Its branch in
        // onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        Intent broadcast;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.sampledev.musicplayer.Audio478800.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted first, so isLoading is true before a bad filename turns the
                // status into ERROR_LOADING.
                setStatus(PlaylistManagerStatus.LOADING);
                String filename = intent.getStringExtra("com.sampledev.musicplayer.PlaylistManager.extra.FILENAME");
                // A missing extra defaults to 86,400,000 ms, which is one day. createLoadIntent
                // always sends 0 instead.
                long maxAgeMillis = intent.getLongExtra("com.sampledev.musicplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the null result. A load that completed while
                    // the cancel flag was set is still reported as CANCELLED_LOADING, and
                    // sharedPlaylist keeps its old value.
                    if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        // PLAYLIST_NOT_LOADED carries the status set by loadPlaylist (STALE,
                        // NOT_FOUND or ERROR_LOADING), so receivers can tell those cases apart.
                        broadcast = new Intent();
                        broadcast.setAction("com.sampledev.musicplayer.Audio478800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.sampledev.musicplayer.PlaylistManager.extra.STATUS", this.status.name());
                        broadcast.putExtra("com.sampledev.musicplayer.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(broadcast);
                        return;
                    } else {
                        Intent loadedBroadcast = new Intent();
                        loadedBroadcast.setAction("com.sampledev.musicplayer.Audio478800.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist get the newly loaded one.
                        sharedPlaylist = playlist;
                        loadedBroadcast.putExtra("com.sampledev.musicplayer.PlaylistManager.extra.FILENAME", filename);
                        loadedBroadcast.putExtra("com.sampledev.musicplayer.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loadedBroadcast);
                    }
                }
            } else if ("com.sampledev.musicplayer.Audio478800.PlaylistManager.action.EXPAND".equals(action)) {
                // Expansion works on the current shared playlist. Without one, the request is
                // answered with ERROR_EXPANDING and no filename or id.
                setStatus(PlaylistManagerStatus.EXPANDING);
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    // The four resource ids default to 0 when missing. They are passed to
                    // addTracks in the order files, titles, descriptions, track types.
                    int filesResId = intent.getIntExtra("com.sampledev.musicplayer.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.sampledev.musicplayer.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.sampledev.musicplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.sampledev.musicplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.sampledev.musicplayer.PlaylistManager.extra.FILENAME");
                    // Only an empty filename disables saving. A null filename with
                    // SAVE_AFTER_EXPANDING set still reaches savePlaylist, which reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.sampledev.musicplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel that arrived before this point stops the work before any expander
                    // is built.
                    if (this.cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (this.expander != null) {
                                // carry the playlist's own settings over to the expanded copy
                                this.expander.author = currentPlaylist.author;
                                this.expander.imageUrl = currentPlaylist.imageUrl;
                                this.expander.description = currentPlaylist.description;
                                this.expander.category = currentPlaylist.category;
                                playlist = this.expander.addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId), resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId)).build();
                            } else {
                                playlist = null;
                            }
                        }
                    }
                    // playlistId holds the id read before expansion, so error broadcasts name the
                    // playlist that was current.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        // AudioService is given the expanded playlist. The broadcast below
                        // carries its id.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            broadcast = new Intent();
                            broadcast.setAction("com.sampledev.musicplayer.Audio478800.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = playlist;
                            broadcast.putExtra("com.sampledev.musicplayer.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so a save failure leaves the
                        // expanded playlist in place and only adds an error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.sampledev.musicplayer.Audio478800.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again for valid input, or replaces it with ERROR_SAVING
                // when there is no current playlist or no filename.
                setStatus(PlaylistManagerStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.sampledev.musicplayer.PlaylistManager.extra.FILENAME"));
            } else if ("com.sampledev.musicplayer.Audio478800.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
}
