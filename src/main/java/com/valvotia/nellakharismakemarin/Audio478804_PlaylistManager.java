/*
 * Runs playlist work one request at a time on the IntentService worker thread. Load intents read a
 * playlist from a file, expand intents build a larger playlist from the current one plus four
 * string-array resources, and save intents write the current playlist to a file. Each step records
 * a status both in a volatile field and in private shared preferences, so the static is* helpers
 * can query progress from any context. Outcomes go out as local broadcasts, and the loaded or
 * expanded playlist is kept in a static field that outlives the service instance. Cancel intents
 * are handled in onStartCommand on the main thread, where they set flags that the running request
 * checks once its work returns.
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

public class Audio478804_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts take the prefix from getPrefix, while the extras below use their own
     * fixed prefix, so receivers should match on these constants rather than build the names
     * themselves.
     */
    public static final String ACTION_LOAD   = getPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE   = getPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    public static final String EXTRA_MAX_AGE_MILLISECS          = "com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS                     = "com.example.audioplayer.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME                   = "com.example.audioplayer.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID                = "com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID               = "com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID              = "com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID        = "com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID         = "com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING       = "com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_PLAYLIST_LOADED        = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED    = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED      = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED         = getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR                  = getPrefix() + "broadcast.ERROR";

    /**
     * These are volatile because the worker thread writes them while onStartCommand and onDestroy
     * read them on the main thread; the cancel path needs to see the loader and expander currently
     * in use.
     */
    private volatile PlaylistManagerStatus         status  = PlaylistManagerStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader   loader  = null;
    private volatile Playlist.PlaylistExpander expander  = null;
    private volatile boolean                       cancelled = false;

    private          LocalBroadcastManager broadcastManager;


    /**
     * Kept static so the playlist survives the service being destroyed between requests; expand
     * and save intents both start from it, and it changes only on a successful load, a successful
     * expand or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;


    /**
     * Creates a playlist manager with a default
     * thread name.
     */
    public Audio478804_PlaylistManager()
    {
        super("Audio478804_PlaylistManager");
    }


    /**
     * Utility method returns an Intent to instruct this
     * class to load a playlist.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent i = new Intent(
            ACTION_LOAD, null, context, Audio478804_PlaylistManager.class
        );
        i.putExtra(Audio478804_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, whereas a load intent
        // without this extra gets the one-day default read in onHandleIntent.
        i.putExtra(Audio478804_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }


    /**
     * Utility method to load a playlist from a file.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist result = null;

        // The loader is stored in the field before reading starts so that a cancel arriving on the
        // main thread can set its cancelMode while the read is still running.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                long loadTime = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // Example: with maxAge 3600000 and a loader timestamp two hours before
                    // loadTime, age is 7200000 and the playlist is rejected as STALE. A timestamp
                    // later than loadTime gives a negative age and is also treated as stale.
                    long age = loadTime - this.loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistManagerStatus.STALE);
                        return null;
                    }
                    // A cancelled read skips this branch without setting a status, so the
                    // caller's cancel check decides the outcome. A failed one is an ERROR_LOADING.
                    result = this.loader.createPlaylist(this);
                    setStatus(PlaylistManagerStatus.FRESH);
                    // AudioService is notified here, before onHandleIntent sends the loaded
                    // broadcast.
                    AudioService.onPlaylistLoaded(result);
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is kept apart from other I/O errors so receivers of the
                // not-loaded broadcast can see NOT_FOUND in its status extra.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }

        return result;
    }


    /**
     * Utility method reads the status of this playlist manager.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper context)
    {
        // Reads what setStatus persisted, so the result reflects the last step of whichever
        // instance ran most recently, and it is UNKNOWN when nothing has been stored yet.
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences("com.example.audioplayer.Audio478804.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                status = PlaylistManagerStatus.valueOf(
                    settings.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name())
                );
            }
        }

        return status;

    }


    /**
     * Returns the prefix used for actions and broadcasts.
     */
    public static String getPrefix()
    {
        return "com.example.audioplayer.Audio478804.PlaylistManager.";
    }


    /**
     * Lets other code seed the playlist that later expand and save intents act on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        Audio478804_PlaylistManager.currentPlaylist = playlist;
    }


    /**
     * Utility method to save a playlist into a file.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean saved = false;

        // A null playlist, or a null or empty filename, skips writing entirely; saved stays false
        // and the ERROR_SAVING path below runs.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistManagerStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {

                this.loader.save(this, filename);
                saved = true;

            } catch (IOException e) {

                e.printStackTrace();
                saved = false;

            }
        }

        if (saved) {

            setStatus(PlaylistManagerStatus.SAVED);

            // Broadcast an intent to notify playlist saved
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);

        } else {

            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            // The error broadcast carries the filename but no playlist id.
            broadcastError(filename, null);

        }
    }


    /**
     * Utility method to set the status of this playlist manager.
     */
    private void setStatus(PlaylistManagerStatus status)
    {
        // The field is set before the preference because broadcastError reads the field, so the
        // broadcast and the stored value agree. commit writes synchronously, so readStatus sees
        // the new value once this returns.
        this.status = status;
        SharedPreferences settings = getSharedPreferences("com.example.audioplayer.Audio478804.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }


    /**
     * Broadcast an error condition with a Playlist.
     *
     * @param filename  If not null, the filename corresponding to
     *                  the Playlist involved.
     * @param id        If not null, the unique ID corresponding to
     *                  the Playlist involved.
     */
    private void broadcastError(String filename, String id)
    {
        // The status extra comes from the field, so callers set the status first; every error path
        // in this class does so before calling here.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Returns the current playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    /**
     * Returns true if expanding.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistManagerStatus.EXPANDING;
    }


    /**
     * Returns true if loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistManagerStatus status = readStatus(context);
        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }


    /**
     * Returns true if saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistManagerStatus status = readStatus(context);
        return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
    }



    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every outcome is sent through broadcastManager, so it has to exist before any request
        // runs.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        // If still loading, notify loader that it can stop.
        if (this.status != PlaylistManagerStatus.SAVING) {
            // A save in progress is left to finish; otherwise a loader that is still reading or
            // writing is told to cancel.
            if (this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
                this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
        }

        // If still expanding, notify expander that it can stop.
        if (this.expander != null && (this.expander.isPending() || this.expander.isExpanding())) {
            // Cancelling a pending or running expansion lets the worker's cancel check after
            // building report CANCELLED_EXPANDING.
            this.expander.cancel();
        }


        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // ===============================================================
                // Load playlist
                // ===============================================================

                setStatus(PlaylistManagerStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra, playlists older than one day (86400000 ms) count as stale;
                // createLoadIntent passes 0 so that any age is accepted.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                    // This check runs after loadPlaylist returns, so a cancel reports
                    // CANCELLED_LOADING even when a playlist was produced, and currentPlaylist is
                    // then left unchanged.
                    if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {

                        // Broadcast an intent to notify playlist loaded
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only here on the load path, so a failed or stale
                        // load keeps the previous playlist for later expand and save intents.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);

                    }
                } else {

                    // Broadcast an intent to notify playlist not loaded
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status extra carries whatever loadPlaylist set, such as STALE, NOT_FOUND
                    // or ERROR_LOADING, so receivers can tell why no playlist came back.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);

                }

                return;
            }
            else if (ACTION_EXPAND.equals(action)) {

                // ===============================================================
                // Expand playlist
                // ===============================================================

                setStatus(PlaylistManagerStatus.EXPANDING);

                // Expanding needs a playlist already loaded or set; without one, the request fails
                // with no filename or id in the error broadcast.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expanded = null;
                String id = playlist.id;
                // Each resource ID defaults to 0 when its extra is absent, and the ID is passed
                // straight to getStringArray.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs the flag. An empty filename turns saving off here,
                // while a null filename still reaches savePlaylist and ends in ERROR_SAVING.
                boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Catches a cancel received before this intent started, and ends the request there.
                if (this.cancelled) {

                    // cancelled
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    // This catches a cancel received before this request started. The broadcast
                    // carries the playlist id, but the current playlist stays as it was.
                    broadcastError(null, playlist.id);
                    return;

                } else if (playlist != null) {

                    Resources resources = getResources();
                    if (resources != null) {

                        // The expander is stored in the field before building so a cancel from the
                        // main thread can reach it. The metadata copied below keeps the expanded
                        // playlist's description, image, author and category the same as the
                        // source's.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (this.expander != null) {

                            String[] files      = resources.getStringArray(filesResId);
                            String[] titles     = resources.getStringArray(titlesResId);
                            String[] descripts  = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            this.expander.description = playlist.description;
                            this.expander.imageUrl = playlist.imageUrl;
                            this.expander.author = playlist.author;
                            this.expander.category = playlist.category;
                            expanded = this.expander.addTracks(files, titles, descripts, trackTypes).build();

                        }
                    }
                }

                // Checked after building because a cancel can arrive while addTracks runs. A
                // cancel takes precedence over a built result, so a playlist built in time is
                // still discarded.
                if (this.expander != null && this.expander.isCancelled()) {

                    // cancelled
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;

                } else if (expanded != null) {

                    // success
                    setStatus(PlaylistManagerStatus.EXPANDED);

                    // The audio service is passed the expanded playlist.
                    AudioService.onPlaylistExpanded(expanded);

                    if (expanded != null) {

                        // Broadcast an intent to notify playlist expanded
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one, so a later save intent
                        // writes the expanded version.
                        currentPlaylist = expanded;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(broadcast);

                    }

                    if (save) {
                        // Runs on the same worker thread after the expanded broadcast, so
                        // receivers get PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an
                        // error. The status moves from EXPANDED through SAVING to SAVED or
                        // ERROR_SAVING.
                        savePlaylist(expanded, filename);
                    }

                } else {

                    // failed
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, id);

                }

                return;
            }
            else if (ACTION_SAVE.equals(action)) {

                // ===============================================================
                // Save playlist
                // ===============================================================

                setStatus(PlaylistManagerStatus.SAVING);

                // Saves whatever playlist is current; if none has been loaded, expanded or set,
                // savePlaylist reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);

                return;
            }
            else if (ACTION_CANCEL.equals(action)) {

                // nothing to do

            }
        }
    }


    /**
     * Interrupts this service when a cancel action arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread as each intent arrives, before it is queued, so a cancel
        // reaches the request running on the worker thread instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {

                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }

                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent takes no action for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
