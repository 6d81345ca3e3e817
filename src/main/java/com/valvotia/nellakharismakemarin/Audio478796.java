/*
 * Shows a single playlist of audio tracks in a RecyclerView with a control bar for play, pause,
 * previous, next, shuffle and repeat, and drives playback through a bound AudioService. The
 * playlist is either built at once from resource arrays or, when those arrays are expandable,
 * loaded and expanded by the Audio478796_PlaylistManager service, which hands the result back
 * through a shared static playlist and a local broadcast. onStart binds the player and cache
 * services and registers four local broadcast receivers, and onStop undoes all of it, so UI
 * updates only arrive between those calls. A background CacheSyncTask reconciles each row's cache
 * record with the files on disk and with the player's state. Context menu entries fetch track
 * details, share a track, manage downloads, or set a track as ringtone, notification or alarm
 * sound once the needed permissions are granted.
 */
package com.valvotia.nellakharismakemarin;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valvotia.nellakharismakemarin.Playlist.AdvanceReason;
import com.valvotia.nellakharismakemarin.Playlist.ShuffleMode;
import com.valvotia.nellakharismakemarin.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control bar buttons wired in onCreate and as the playlist
 * adapter's row click and row context menu listener; refreshAdapter passes it three times to the
 * PlaylistAdapter constructor.
 */
public class Audio478796 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ItemContextMenuListener {

    /**
     * Name of the saved playlist file given to the playlist manager for load, save and expand, and
     * to createLoadIntent for download-and-play, so every one of these requests addresses the same
     * file.
     */
    private static final String PLAYLIST_FILENAME = "Audio478796_playlist.json";

    /**
     * Dialog ids for the showDialog, onCreateDialog and onPrepareDialog flow: 2 displays the
     * collected track details, and 3 is the indeterminate progress dialog during whose preparation
     * the metadata fetch starts.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The playlist shown in the list. It can be a different object from the one the AudioService
     * holds, so comparisons go through isSamePlaylist rather than identity. It is replaced when
     * the playlist manager broadcasts a loaded or expanded list.
     */
    private Playlist playlist;
    /**
     * Set from the binder in playerConnection and cleared in onDestroy; handlers check it for null
     * because clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Set when cacheConnection connects and cleared on disconnect or in onStop; onStart binds the
     * cache service only while it is false.
     */
    private boolean cacheBound;
    /**
     * Together with serviceBinding, keeps onStart and playTrack from issuing a second bindService
     * while one is pending, and tells onStop whether unbindService is needed.
     */
    private boolean serviceBound = false;
    /**
     * Feature switches that decide which context menu entries onCreateItemContextMenu adds and
     * whether onContextItemSelected acts on them; the ringtone entry also needs telephony.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu shows the share item as an always-visible action with an
     * icon; when false the item is removed from the menu.
     */
    private boolean shareInMenu = true;
    /**
     * Swatch color last reported by onToolbarSwatchReady, used as the control bar background.
     */
    private int toolbarColor;

    /**
     * A value of -1 means no request is pending. Between asking for a permission and receiving the
     * answer, these hold the sound kind (an AUDIO_*_PERMISSION code, not a RingtoneManager type)
     * and the row index, because the answer arrives in a separate callback.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Sound kind codes. They are also the request code of the storage permission request, so
     * onRequestPermissionsResult can tell from the code alone whether to set a ringtone,
     * notification or alarm sound.
     */
    private static final int AUDIO_RINGTONE_PERMISSION = 1;
    private static final int AUDIO_NOTIFICATION_PERMISSION = 2;
    private static final int AUDIO_ALARM_PERMISSION = 3;

    /**
     * True when the track arrays hold entries the playlist manager must expand. It selects loading
     * over building in onCreate, keeps the refresh action in the menu, and makes onStop save and
     * onRestart reload the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When true and no specific track was requested, refreshAdapter and playerConnection start row
     * 0; onCreate resets it to false.
     */
    private boolean autoPlayFirst;

    /**
     * Receivers are created and registered in onStart and unregistered and set to null in onStop;
     * the null checks in onStart prevent registering the same receiver twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Sentinel meaning no autoplay was requested; any value of 0 or more is a row index to start
     * once both the playlist and the service are ready.
     */
    private static final int DEFAULT_PREPLAYTRACK = -1;
    /**
     * Taken from the AutoPlayTrack intent extra and reset to the sentinel after the first attempt,
     * so a later refresh does not restart the same track.
     */
    private int autoPlayTrack = DEFAULT_PREPLAYTRACK;

    /**
     * True while the track info dialog should be visible; it is saved across recreation and
     * cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;

    /**
     * Scroll offset of the track info text. onSaveInstanceState captures it and onPrepareDialog
     * reapplies it with a posted scrollTo after the dialog is recreated.
     */
    int trackInfoScrollY;
    /**
     * Values shown in the track info dialog. showTrackInfo fills them, onPrepareDialog copies them
     * into views and hides each section whose value is null or empty, and the bundle carries them
     * across recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * View inflated in onCreateDialog for DIALOG_TRACK_INFO and filled in onPrepareDialog; null
     * until that dialog is first created.
     */
    private View trackInfoView;

    /**
     * Track whose details are being fetched. Non-null means a fetch is in progress; it is saved in
     * the bundle so the progress dialog can restart the fetch after recreation, and it is cleared
     * when results are shown or the progress dialog is cancelled.
     */
    AudioItem pendingItem;

    /**
     * One toast reused by showToast, so a quick series of mode changes updates a single message
     * instead of queuing several.
     */
    private Toast toast = null;

    /**
     * Set in onRetainCustomNonConfigurationInstance when the activity is recreated for a
     * configuration change, and reset in onPause.
     */
    private boolean retainingInstance;

    /**
     * Resource id of the app name used in share text when no track can be described; looked up in
     * onCreate if still -1.
     */
    int appNameRes = -1;

    /**
     * Refresh action item captured in onCreateOptionsMenu. It is null before the menu exists or
     * when the refresh action was removed, and in that case beginRefresh defers the progress
     * display.
     */
    private MenuItem refreshItem;
    /**
     * Set when beginRefresh runs before the menu exists, so onCreateOptionsMenu starts the
     * progress display once refreshItem is available; it is saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the menu keeps the refresh action; onCreate sets it only for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Tint for active controls and for the shuffle and repeat icons when they are on, while
     * dimmedColor tints them when off. Both start at the same value and are replaced in
     * applyToolbarColors.
     */
    private int accentColor = 0xDFFFFFFF;
    private int dimmedColor = 0xDFFFFFFF;

    /**
     * Created on the main thread, so runnables posted to it (track info display and error
     * messages) run there after the current callback returns.
     */
    private final Handler handler = new Handler();

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether a parent listed
     * for the "material" type can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker =
        new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker, passing this activity and the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent class names come from the activity_000_classes string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the same string resource used for the toolbar title in onCreate.
        return getString(R.string.Audio478796_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns "audio_event": the type string lowercased with "_event" appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for registering and unregistering the receivers in onStart and onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

            setToolbarTitle(R.string.Audio478796_activity_title);

        // Set up the music control bar
        ViewStub indicator = (ViewStub) findViewById(R.id.music_controls);
        // The control bar is inflated from a ViewStub; an inflated id of NO_ID lets the inflated
        // layout keep its own root id. If inflation yields nothing, the stub is hidden so no empty
        // space remains.
        if (indicator != null) {
            indicator.setLayoutResource(R.layout.music_controls);
            indicator.setInflatedId(View.NO_ID);
            View inflated = indicator.inflate();
            if (inflated == null) {
                // Could not find the controls
                indicator.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only when not found yet, since updatePlayPause also fills these
        // fields lazily; each listener is attached only when its view exists in the layout.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)button.setOnClickListener(this);

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)button.setOnClickListener(this);

        // setHasFixedSize tells the RecyclerView that adapter content changes do not change its
        // own size, so item updates avoid a full re-measure.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1)
            appNameRes = AppInfo.getAppNameRes(this);

        // After recreation, dialog state, track info text, the status line and refresh state are
        // restored from the keys written in onSaveInstanceState; both methods must use the same
        // keys.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored status text goes to the title view at once, so the control bar does not
            // show stale text until the next service update.
            if (statusText != null)
                setTitleText(statusText);

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra leaves the autoplay sentinel in place.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", DEFAULT_PREPLAYTRACK);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the playlist manager is idle, this activity starts the work itself; otherwise an
        // earlier instance already started it and the result arrives through
        // PlaylistManagerReceiver.
        if (!Audio478796_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio478796_track_types,
                R.array.Audio478796_track_files);

            // Expandable playlists are loaded from the saved file; a PLAYLIST_NOT_LOADED reply
            // makes the receiver expand the arrays instead.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load playlist
                boolean expandLater = showingTrackInfo || (pendingItem != null);

                // The max age extra is one day (DateUtils.DAY_IN_MILLIS, 86,400,000 ms), or zero
                // when a track info dialog was showing or being fetched during recreation.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (expandLater)
                    maxAge = 0;

                loadPlaylist(maxAge);
            } else {
                // Non-expandable playlists are built synchronously from the resource arrays with
                // the saved shuffle and repeat modes, so the list appears at once without the
                // manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same key is used in expandPlaylist. The two builders have to agree, or a
                // later isSamePlaylist() check treats them as different playlists.
                builder.path = "Audio478796/playlist_909264_495624_478796";
                builder = builder.addTracks(this, R.array.Audio478796_track_files,
                    R.array.Audio478796_track_titles, R.array.Audio478796_track_descriptions,
                    R.array.Audio478796_track_types);
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();

                // The owner class name is stored on the playlist, set the same way in
                // expandPlaylist.
                builder.ownerClass = getClass().getName();
                playlist = builder.build();

                refreshAdapter();
            }
        } else {
            // On a fresh start while the manager is busy there is no bundle to restore the
            // expandable flag from, so it is recomputed from the arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio478796_track_types,
                    R.array.Audio478796_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows refresh progress for an expansion that an earlier instance started; if the
            // menu is not built yet, beginRefresh defers the display.
            if (Audio478796_PlaylistManager.isExpanding(this))
                beginRefresh(); // We must have been in the process of expanding
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the ad in the layout that holds (or hides) it
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The current display rotation is recorded in lastRotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the colors of the toolbar theme
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Show the ad in the layout that holds (or hides) it
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the control bar background unchanged, while the text color still
        // passes through applyToolbarColors, where -1 selects the toolbar theme colors.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(textColor);
    }

    /**
     * Derives accentColor and dimmedColor and tints the control bar. With -1 the accent becomes
     * the toolbar theme's primary text color; if the theme attribute resolves to 0, the previous
     * accent is kept. The dimmed color is the theme's secondary text color based on the accent, or
     * the accent itself when no theme is found. Play, pause, previous, next, the title and both
     * times get the accent; shuffle and repeat get the dimmed color until updateShuffleIcon or
     * updateRepeatIcon retints them.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeRes));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        dimmedColor = accentColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0)
            dimmedColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeRes), accentColor);

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(accentColor);

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(accentColor);

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(accentColor);
    }

    /**
     * Asks the playlist manager service to read PLAYLIST_FILENAME with the given max age in
     * milliseconds; the reply comes back as a local broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent playlistManagerIntent = new Intent(
            "com.exampledev.musicapp.Audio478796.PlaylistManager.action.LOAD", null,this,
            Audio478796_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.exampledev.musicapp.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        playlistManagerIntent.putExtra("com.exampledev.musicapp.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAge);
        startService(playlistManagerIntent);
    }

    /**
     * Starts a fresh expansion of the resource arrays in the playlist manager and shows refresh
     * progress. The shell playlist published with setSharedPlaylist carries the path, modes and
     * owner, and it is published before startService so the manager finds it when the intent is
     * handled.
     */
    private void expandPlaylist() {
        // Uses the application context so the started service is not tied to this activity
        // instance.
        Intent playlistManagerIntent = new Intent(
            "com.exampledev.musicapp.Audio478796.PlaylistManager.action.EXPAND",
            null, getApplicationContext(),
            Audio478796_PlaylistManager.class);

        // Get items asynchronously and save refresh status in playlist file
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Same path as the builder in onCreate, so the playlists from both builders count as one
        // playlist for isSamePlaylist.
        builder.path = "Audio478796/playlist_909264_495624_478796";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio478796_PlaylistManager.setSharedPlaylist(builder.build());

        playlistManagerIntent.putExtra("com.exampledev.musicapp.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio478796_track_files);
        playlistManagerIntent.putExtra("com.exampledev.musicapp.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio478796_track_titles);
        playlistManagerIntent.putExtra("com.exampledev.musicapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio478796_track_descriptions);
        playlistManagerIntent.putExtra("com.exampledev.musicapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio478796_track_types);
        playlistManagerIntent.putExtra("com.exampledev.musicapp.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);
        // Asks the manager to also write the expanded playlist to PLAYLIST_FILENAME.
        playlistManagerIntent.putExtra("com.exampledev.musicapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(playlistManagerIntent);

        beginRefresh();

    }

    /**
     * Shuffle and repeat modes live in a named preferences file separate from getPreferences,
     * which holds the list scroll position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.example.nellakharismakemarin.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the repeat mode name saved by setRepeatMode, defaulting to OFF, so a stored
     * "ONE_TRACK" yields RepeatMode.ONE_TRACK. The fallback below (playlist, then service, then
     * OFF) runs only when no preferences object was returned.
     */
    private RepeatMode getSavedRepeatMode() {
        RepeatMode repeatMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                RepeatMode.OFF.name()));
        else
            repeatMode = null;

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same as getSavedRepeatMode for the shuffle mode, which setShuffleMode saves under
     * PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode shuffleMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                ShuffleMode.SEQUENTIAL.name()));
        else
            shuffleMode = null;

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }


    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, so scroll state
     * survives. The saved first-visible row is then restored. When the service is ready, the
     * pending autoplay request runs, but only if the player is stopped or is paused on another
     * playlist. The return inside the else skips clearing autoPlayFirst.
     */
    private void refreshAdapter() {

        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio478796));
        } else {
            PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
            if (a != null)
                a.setPlaylist(playlist);
        }
        // Each adapter refresh reconciles cache states for the new playlist in the background.
        startCacheSync();

        // Restores the first visible row written by saveListState, or row 0 if none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist p = audioService.getPlaylist();
                // The service may hold another playlist: a paused service on another playlist is
                // taken over, but a service paused on this playlist is left paused.
                boolean playbackListIsChanging = playlist.isSamePlaylist(p) ? false : true;

                if (audioService.isStopped()
                    || (audioService.isPaused() && playbackListIsChanging)) {
                    playTrack(autoPlayTrack);
                }

                // Cleared after one attempt whether or not playback started, so later refreshes do
                // not repeat the request.
                autoPlayTrack = DEFAULT_PREPLAYTRACK;
            } else if (autoPlayFirst) {
                Playlist p = audioService.getPlaylist();
                boolean playbackListIsChanging = playlist.isSamePlaylist(p) ? false : true;

                if (audioService.isStopped()
                    || (audioService.isPaused() && playbackListIsChanging)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's player state name and current index,
     * into the activity's own preferences; when no row is fully visible, row 0 is saved. Called
     * from onPause and before a manual refresh.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0; // Use top of list

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the activity
                    // can be stopped.
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService because the connection callback comes later; it
        // stops a second bind from onStart or playTrack in the meantime.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.example.audioplayer.audio.action.START",
                null, this, AudioService.class);
            // Player type 0 is passed in the start intent, the same value used in the play intents
            // this activity sends.
            intent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers go through the local broadcast manager, so only broadcasts sent within this
        // app process reach them.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.audioplayer.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.example.audioplayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.example.audioplayer.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.example.audioplayer.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.audioplayer.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // The cache service is both started and bound, so it can keep running after onStop unbinds
        // it.
        if (!cacheBound) {
            Intent intent = new Intent("com.example.audioplayer.AudioCache.action.START",
                null, this, AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.audioplayer.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.audioplayer.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.example.audioplayer.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.example.audioplayer.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.example.audioplayer.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.example.audioplayer.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.exampledev.musicapp.Audio478796.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.exampledev.musicapp.Audio478796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.exampledev.musicapp.Audio478796.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.exampledev.musicapp.Audio478796.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.exampledev.musicapp.Audio478796.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Refreshes the control bar from the service; with no service reference yet it shows the
        // nothing-playing state.
        updatePlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding, so a
        // second write does not overlap the manager's own.
        if ((playlistExpandable) && !Audio478796_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Stops the background reconciliation, which reads this activity's fields.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when a bind is complete or still pending, then clears both flags so onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Drops these views so they are looked up again after restart; setTitleText and
        // updatePlaybackUi rely on a null titleView to fetch it again.
        titleView = null;
        seekBar = null;

        // Collapses any refresh progress while the activity is stopped.
        endRefresh();
    }

    @Override
    protected void onDestroy() {
        // Cancels any metadata fetch still running, then drops the pending item and the service
        // reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * For expandable playlists, reads the manager's last status: EXPANDED starts a new expansion
     * and SAVED reloads the file with a one-day max age; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistManagerStatus status = Audio478796_PlaylistManager.readStatus(this);

            if (status == PlaylistManagerStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistManagerStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saving here captures the scroll position as soon as the activity leaves the foreground.
        saveListState();

        retainingInstance = false; // Reset
    }

    /**
     * True when html is non-null and differs from lastBadHtml; onPrepareDialog uses it to decide
     * whether a live stream's metadata is fetched.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Called by the metadata callbacks once details are ready. The texts are built inside a posted
     * runnable because showDialog cannot run during onSaveInstanceState. Live stream results put
     * the stream title under the track title and add a five-line status block; artist, album and
     * year are cleared, so onPrepareDialog hides those sections.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata shoutcast) {

        // Clear this so we know if another track info request starts
        // while the dialog is being shown.
        pendingItem = null;
        trackInfoTask = null;

        if (handler != null) {
            // Post this to run later since showDialog() can't be called
            // while onSaveInstanceState is running.
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastStr;
                    // The comparison with TrackMetadata.empty() is by reference, so any other
                    // metadata object, even one with empty fields, takes the stream branch.
                    if (shoutcast != null && shoutcast != TrackMetadata.empty()) {
                        String lf = System.getProperty("line.separator");
                        // For a track titled "News" with stream title "Live", the title becomes
                        // "News", two line separators, then "Live"; with an empty stream title
                        // only "News" is used.
                        if (shoutcast.getStreamTitle().length() > 0)
                            trackInfoTitle = item.title + lf + lf + shoutcast.getStreamTitle();
                        else
                            trackInfoTitle = item.title;

                        // A non-zero status selects the online text and zero the offline text; the
                        // listener, peak, maximum and bitrate lines follow, one per line.
                        String status = getString(shoutcast.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline);

                        shoutcastStr = status + lf
                            + getString(R.string.metadata_current_listeners,
                            shoutcast.currentListeners, shoutcast.uniqueListeners) + lf
                            + getString(R.string.metadata_peak_listeners,
                            shoutcast.peakListeners) + lf
                            + getString(R.string.metadata_max_listeners,
                            shoutcast.maxListeners) + lf
                            + getString(R.string.metadata_bitrate,
                            shoutcast.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastStr = "";
                    }
                    trackInfoShoutcast = shoutcastStr;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });

        }
    }

    /**
     * One listener serves both OK and Cancel, so callers switch on the button id; the back key or
     * a touch outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        AlertDialog alert;
        ProgressDialog pd;
        switch (id) {
            // The view is inflated each time the dialog is created and kept in trackInfoView;
            // onPrepareDialog fills it every time the dialog is shown.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);

                builder.setView(trackInfoView);

                // OK and cancel both clear showingTrackInfo, so a recreated activity does not
                // reopen the dialog.
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int res) {
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface d) {
                        showingTrackInfo = false;
                    }
                });

                alert = builder.create();
                return alert;

            case DIALOG_GETTING_TRACK_INFO:
                pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and forgets the pending
                // item; it does nothing when no task is set.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return pd;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Running metadata fetch: the stream, asset or file task started in onPrepareDialog. It is
     * cancelled when the progress dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Sections are filled only while showingTrackInfo is true; each section's heading,
            // divider and text are shown together when its value is non-empty and hidden together
            // otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A missing or empty title shows the no-title string instead of a blank line.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Artist

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Album

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Year

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Shoutcast

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                // Description

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll restore is posted so it runs after the text has been laid out
                        // and the scroll view knows its content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog is what starts the fetch, so this also runs when the
            // dialog is shown again after recreation with a restored pendingItem.
            final AudioItem item = pendingItem;

            if (item != null) {
                // Live streams have no file to read, so their metadata comes from the stream URL;
                // a URL equal to lastBadHtml skips the fetch and shows the details with empty
                // metadata at once.
                if (item.type.isLiveStream()) {
                    // Streaming so get metadata from shoutcast source
                    if (isNewHtml(item.url)) {
                        pendingItem = item;

                        StreamMetadataTask.ItemCallback callback =
                            new Audio478796_StreamMetadataCallback(this, item);

                        StreamMetadataTask f = new StreamMetadataTask(callback);
                        trackInfoTask = f;
                        f.execute(item.url);
                    } else {
                        // Same as the last request, so don't fetch again
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = item;

                    // Track is a local file so look for track info
                    // directly inside the file
                    final TrackInfoCallback callback =
                        new Audio478796_TrackInfoCallback(this, item);


                    // Asset tracks are opened from the app's assets with the playlist folder as
                    // prefix when set: url "song.mp3" with folder "music" opens "music/song.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask f = new AssetMetadataTask(callback);
                        trackInfoTask = f;

                        try {
                            String url = item.url;
                            String assetFolder = playlist.folder;
                            if (assetFolder != null && !"".equals(assetFolder))
                                url = assetFolder + "/" + url;

                            AssetFileDescriptor afd = getAssets().openFd(url);
                            f.execute(afd);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Audio478796_ShowItemInfo(this, item));
                            }
                        }
                    } else {
                        // Other tracks are read by URL in a background metadata task.
                        MetadataFetchTask f = new MetadataFetchTask(callback);
                        trackInfoTask = f;
                        f.execute(item.url);
                    }
                }
            } else {
                // With no pending item there is nothing to show, so the progress dialog closes
                // with a message.
                if (handler != null) {
                    handler.post(new Audio478796_TrackInfoError(this));
                }

            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here must match the ones onCreate reads.
        super.onSaveInstanceState(outState);

        // Save in progress track info so we can continue after orientation change.

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);


        // The live scroll offset is read only while the dialog is showing; otherwise no offset is
        // written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true; // Tells us we are recreating
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Builds the share text for a track: the title, then the non-empty artist, album and year in
     * parentheses separated by commas, then the URL after a space when hasWebUrl is true. With no
     * title only the URL is used. For title "Song", artist "A" and album "B" the inner text is
     * "Song (A, B)"; with only album "B" it is "Song (B)". The result is wrapped in the
     * listening_to format string.
     */
    private String describeItem(AudioItem item) {
        boolean hasArtist = false;
        boolean hasAlbum = false;
        boolean hasYear = false;

        String artist = null;
        String album = null;
        String year = null;

        String title = "";

        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;

                hasArtist = (artist != null && artist.length() > 0);
                hasAlbum = (album != null && album.length() > 0);
                hasYear = (year != null && year.length() > 0);

                title = trackTitle;

                if (hasArtist || hasAlbum || hasYear) {
                    title = trackTitle + " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum)
                            title += ", " + album;

                        if (hasYear)
                            title += ", " + year;
                    } else if (hasAlbum) {
                        title += album;

                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.hasWebUrl()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.url;
                }
            } else {
                // No title so just return the url
                String url = item.url;
                if (url != null && url.length() > 0)
                    title = item.url;
            }
        }

        return getString(R.string.listening_to, title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result;

        switch (id) {
            // Saves the scroll position first, because refreshAdapter restores the saved row once
            // the expanded playlist arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            // Stop goes to the service as an intent with its stop action, the same way the control
            // bar sends it.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                result = true;
                break;

            // The shuffle items return false, so the superclass's handling also runs after the
            // mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL,null);
                result = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE,null);
                result = false;
                break;

            // Repeat changes apply only when a playlist exists; without one, the item falls
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF,null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK,null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS,null);
                    result = true;
                } else {
                    result = false;
                }
                break;

            // Scrolls to the current track when its index is valid, otherwise shows a toast.
            case R.id.goto_current_track:
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                result = true;
                break;

            case R.id.share:
                String trackTitle = "";
                // While the service has a prepared track, the share text is its now-playing text
                // (unless it is the no-track placeholder) plus its web URL; otherwise the
                // playlist's current item is described with describeItem.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        trackTitle = getString(R.string.listening_to, title);

                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.hasWebUrl()) {
                        if (trackTitle.length() > 0)
                            trackTitle += " ";
                        trackTitle += ai.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem ai = playlist.getCurrentItem();
                        trackTitle = describeItem(ai);
                    }
                }

                String trackDescription;

                // An empty text falls back to a listening-to message with the app name.
                if (trackTitle.length() != 0) {
                    trackDescription = trackTitle;
                } else {
                    trackDescription = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);

                startActivity(intent);
                result = true;
                break;

            default:
                result = false;
                break;
        }

        if (!result) {
            return super.onOptionsItemSelected(item) ? true : false;
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettings. If writing
        // is now allowed, the saved sound request continues; otherwise the pending request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Leave pending ringtone assignments intact
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setAsSound(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                // Permission was rejected
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each entry's item id is the row index and its group id the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 track info), which onContextItemSelected decodes. Invalid
     * rows get no menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        AudioItem selectedItem = playlist.getItem(trackIndex);
        if (selectedItem != null) {
            contextMenu.setHeaderTitle(selectedItem.title);

            contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony())
            contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);

        if (notificationEnabled)
            contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);

        if (alarmEnabled)
            contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled)
            contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id carries the row index set when the menu was built; -1 is no row and goes to
        // the superclass.
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Sound assignments go straight to setAsSound when system settings can be written;
            // otherwise requestWriteSettings stores the request and asks for that permission
            // first.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(AUDIO_RINGTONE_PERMISSION, trackIndex);
                    } else {
                        requestWriteSettings(AUDIO_RINGTONE_PERMISSION, trackIndex);
                    }
                }
                return true;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(AUDIO_NOTIFICATION_PERMISSION, trackIndex);
                    } else {
                        requestWriteSettings(AUDIO_NOTIFICATION_PERMISSION, trackIndex);
                    }
                }
                return true;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(AUDIO_ALARM_PERMISSION, trackIndex);
                    } else {
                        requestWriteSettings(AUDIO_ALARM_PERMISSION, trackIndex);
                    }
                }
                return true;

            // Shares the row's description through a text/plain send intent, or shows a toast when
            // the row or the playlist is missing.
            case 4: {
                if (shareEnabled) {
                    String trackDescription;
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(trackIndex);
                        if (ai != null) {
                            trackDescription = describeItem(ai);

                            if (trackDescription.length() == 0)
                                trackDescription = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackDescription);

                        } else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                return true;
            }

            // Starts the track info flow; pendingItem is set before showDialog because
            // onPrepareDialog reads it to start the fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(trackIndex);
                    if (ai != null) {
                        ai.type.isLiveStream();

                        pendingItem = ai;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }

            // Download and play: builds a PLAY intent for this row, wraps it in a PendingIntent
            // and hands it to the cache service as the autoplay action. A second PendingIntent
            // carries a playlist load intent for the case where the service must create the
            // playlist. Live streams and items that are not downloadable are ignored.
            case 11: { // Download and play
                if (playlist == null)
                    return true;

                AudioItem ai = playlist.getItem(trackIndex);
                if (ai == null || !ai.isDownloadable() || ai.type.isLiveStream())
                    return true;

                PendingIntent pi1 = null;

                // Each of the two PendingIntents gets its own request code from RequestCodes.next.
                int requestCode = RequestCodes.next();
                Playlist p = playlist;
                String title = ai.title;

                Intent playIntent = new Intent("com.example.audioplayer.audio.action.PLAY",
                    null, this, AudioService.class);
                playIntent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
                if (p != null)
                    playIntent.putExtra("com.example.audioplayer.extra.PLAYLIST_ID", p.id);
                playIntent.putExtra("com.example.audioplayer.extra.PLAYLIST_MANAGER_PREFIX",
                    Audio478796_PlaylistManager.getActionPrefix());

                if (title != null && !title.isEmpty())
                    playIntent.putExtra("com.example.audioplayer.extra.TITLE", title);

                // Add loadIntent if we need to create a new playlist
                Intent loadIntent = Audio478796_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                int flags = 0;
                PendingIntent pi = PendingIntent.getService(this, RequestCodes.next(), loadIntent, flags);
                playIntent.putExtra("com.example.audioplayer.extra.PLAYLIST_LOAD_INTENT", pi);

                pi1 = PendingIntent.getService(this, requestCode, playIntent, 0);

                if (pi1 != null) {
                    // With a bound cache service the download is requested directly; otherwise the
                    // same request goes out as a DOWNLOAD intent, which works before binding
                    // completes.
                    if (cacheService != null) {
                        cacheService.download(ai.url, false, true, pi1);
                    } else {
                        Intent intent = new Intent("com.example.audioplayer.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.example.audioplayer.extra.FROM_URI", ai.url);
                        intent.putExtra("com.example.audioplayer.extra.AUTOPLAY", true);
                        intent.putExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT", pi1);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Queues the download without autoplay, through the bound service or through a
            // DOWNLOAD intent with AUTOPLAY set to false.
            case 12: { // Download to Cache (do not play)
                if (playlist == null)
                    return true;

                AudioItem ai = playlist.getItem(trackIndex);
                if (ai == null || !ai.isDownloadable() || ai.type.isLiveStream())
                    return true;

                if (cacheService != null) {
                    cacheService.enqueueDownload(ai.url);
                } else {
                    Intent intent = new Intent("com.example.audioplayer.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.example.audioplayer.extra.FROM_URI", ai.url);
                    intent.putExtra("com.example.audioplayer.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;
            }

            // Cancelling needs the bound cache service; without it the selection is consumed and
            // nothing happens.
            case 13: { // Cancel Download
                if (playlist == null || cacheService == null)
                    return true;

                AudioItem ai = playlist.getItem(trackIndex);
                if (ai == null)
                    return true;

                cacheService.cancelDownload(ai.url);

                return true;
            }

            // Deletes the cached file, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19: { // Delete cached file
                if (playlist == null)
                    return true;

                AudioItem ai = playlist.getItem(trackIndex);
                if (ai == null)
                    return true;

                if (cacheService != null) {
                    cacheService.deleteCached(ai.url);
                } else {
                    Intent intent = new Intent("com.example.audioplayer.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.example.audioplayer.extra.FROM_URI", ai.url);
                    startService(intent);
                }

                return true;
            }

            // Groups 14 and 15 both play the row.
            case 14: // Play
            case 15:
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the row is the current track of the playlist the
            // service holds; for any other row the selection is consumed without effect.
            case 16: // Pause
                if (audioService != null && playlist != null) {
                    Playlist p = audioService.getPlaylist();
                    boolean samePlaylist = (playlist.isSamePlaylist(p));

                    if (samePlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.requestedTrack = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }

                return true;

            case 17: // Stop
                if (audioService != null && playlist != null) {
                    Playlist p = audioService.getPlaylist();
                    boolean samePlaylist = (playlist.isSamePlaylist(p));

                    if (samePlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.requestedTrack = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }

                return true;

            // Rewinds the row: for the row the service is playing it seeks to 0 and also resets
            // the cached position; for any other row it only resets the cached position. The list
            // is redrawn when either path ran.
            case 18: { // Start at Beginning
                int count = 0;

                String url;

                if (audioService != null && playlist != null) {
                    Playlist p = audioService.getPlaylist();
                    boolean samePlaylist = (playlist.isSamePlaylist(p));

                    if (samePlaylist && playlist.isCurrentIndex(trackIndex)) {
                        audioService.requestedTrack = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            url = playlist.getItemUri(trackIndex);
                            cacheService.setPlaybackPosition(url, 0);
                        }

                        count++;
                    } else if (cacheService != null) {
                        url = playlist.getItemUri(trackIndex);
                        cacheService.setPlaybackPosition(url, 0);

                        count++;
                    }

                    if (count > 0) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                return true;
            }

            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public void onClick(View v) {

        if (v == null)
            return;

        int id = v.getId();

        // Play hands this playlist to the service and starts its current index, or row 0 when
        // there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.requestedTrack = 0;
                int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                playIntent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                    null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist, previous and next go to the service; otherwise
            // they only move the playlist's current index and redraw the list, without starting
            // playback.
            if (isCurrentPlaylistActive()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(),
                    null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null)
                        a.notifyDataSetChanged();
                } else {
                    Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistActive()) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                    null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(AdvanceReason.MANUAL);

                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null)
                        a.notifyDataSetChanged();
                } else {
                    Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode rather than the
            // playlist's own field, and shows a toast naming the new state.
            ShuffleMode mode = getSavedShuffleMode();
            if (mode == ShuffleMode.SEQUENTIAL)
                setShuffleMode(ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {

            // Cycles the repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each new mode.
            RepeatMode mode = getSavedRepeatMode();

            switch (mode) {
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;

                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int trackIndex) {

        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Publishes the current playlist as the manager's shared playlist, then asks the manager to
     * write it to PLAYLIST_FILENAME; the shared reference is set before the intent is handled.
     */
    private void savePlaylist() {
        Intent playlistManagerIntent = new Intent(
            "com.exampledev.musicapp.Audio478796.PlaylistManager.action.SAVE",
            null,this, Audio478796_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.exampledev.musicapp.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILENAME);

        Audio478796_PlaylistManager.setSharedPlaylist(playlist);


        startService(playlistManagerIntent);
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // The binder is cast to the app's ServiceBinder, whose service reference yields the
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;

            updatePlaybackUi();

            // If the service is already paused on this playlist, the elapsed time starts blinking
            // at once.
            if (audioService != null && isCurrentPlaylistActive()
                && audioService.getState() == AudioService.State.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A service with a non-empty playlist keeps it; if it is the same playlist, the
                // activity adopts the service's object, so both share the current index and player
                // state. An empty or missing service playlist is replaced with this one without
                // starting playback.
                if (p != null && p.size() != 0) {
                    // The media player is loaded and ready
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.requestedTrack = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(p);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.requestedTrack = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending autoplay request is honored here, once, because the service was not
                // available when the playlist became ready.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = DEFAULT_PREPLAYTRACK;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Icons show the saved modes once the service is connected.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            // The cache service is pointed at audio_cache.dat and then asked to load and merge
            // Audio478796_cache.dat, before startCacheSync reconciles the rows.
            cacheService.switchCache("audio_cache.dat");
            cacheService.loadAndMerge("Audio478796_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheControl = null;
        }
    };

    /**
     * Stops the blink timer and leaves the elapsed time visible; used when playback starts,
     * prepares or stops. Does nothing until the time view has been found.
     */
    private void startBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True between bindService and the connection callback, or until onStop clears it.
     */
    private boolean serviceBinding = false;

    // Views (may be lazily initialized)

    private TextView titleView;
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Each tick flips the elapsed time between visible and invisible; it is started while paused
     * and stopped by startBlink.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    /**
     * Rebuilds the control bar from the service. With the service on this playlist it enables the
     * seek bar, sets its range to the track duration and its position, and starts progress polling
     * while playing. Otherwise it disables the seek bar, zeroes both times, shows the no-track
     * title and redraws the list. Nothing happens when the layout has no seek bar.
     */
    private void updatePlaybackUi() {

        // Called after service is bound and when the media player
        // sends us an update

        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistActive()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // Replaces the title only when no title view is cached, no title is set, or
                    // the no-track placeholder is showing, so a message set by the receiver stays.
                    if (titleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track)) == true) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    // This will update our thumb position on the seek bar
                    final int INTERVAL = 1000;
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 from the service means no position, and the bar and time then show zero.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalDuration = audioService.getDuration();
                    String durationStr = (totalDuration != -1 ?
                        TimeFormatter.format(totalDuration) :
                        "0:00");

                    setTotalTimeText(durationStr);

                    // progressRunnable reposts itself each second while playing, so this one post
                    // starts the polling loop.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, INTERVAL);

                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call. Only user drags seek, and only while the
                // service holds this playlist, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistActive())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPause(audioService.isPlaying());
            } else {
                // Nothing is playing, so show the "nothing playing" state.

                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPause(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTitleText(getString(R.string.no_track));
                startBlink();

                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null)
                    a.notifyDataSetChanged(); // Make sure there isn't a "now playing" icon
            }
        }
    }

    /**
     * Shows pause while playing and play otherwise; playback of a different playlist counts as not
     * playing, so this screen offers play.
     */
    private void updatePlayPause(boolean playing) {
        playing = (playing && isCurrentPlaylistActive());

        // Lazy initialization
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {

            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {

            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * statusText keeps the last title so it can be saved in the bundle and compared with the
     * no-track placeholder.
     */
    private void setTitleText(String title) {
        statusText = title;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
            titleView.setText(title);
    }

    private void setCurrentTimeText(String timeStr) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(timeStr);
    }

    private void setTotalTimeText(String timeStr) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(timeStr);
    }

    // A timer to run the UI progress displays
    private Runnable progressRunnable = new Runnable() {
        // Polls the service once per second, updating the seek bar and the elapsed time, and posts
        // itself again only while playing, so the loop ends when playback stops or seekBar is
        // cleared in onStop.
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);

                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Makes the row current in the playlist, then asks the service to play it by index. The row's
     * item is looked up in the adapter and nothing is sent if there is none; without a service
     * only the playlist's current index changes.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        AudioItem ai = null;

        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
        if (a != null)
            ai = a.getItem(trackIndex);

        if (ai == null)
            return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.requestedTrack = 0;
            audioService.setAutoPlay(false);

            final Intent playIntent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
            playIntent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Cleared so the next updatePlaybackUi fetches the title view again and writes the new
            // track's text.
            titleView = null;

            // If the connection has dropped, binding again with the play intent restores the
            // service reference; otherwise the control bar is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;

                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * SEQUENTIAL and the default branch show the shuffle drawable in the dimmed color; SHUFFLE
     * only switches the tint to the accent and keeps the current drawable.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon, saves the name under
     * REPEAT_MODE for getSavedRepeatMode, and shows toastMsg when non-empty; menu items pass null
     * for no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMsg) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * OFF shows the repeat drawable dimmed, ALL_TRACKS the same drawable in the accent color, and
     * ONE_TRACK the repeat-one drawable in the accent color.
     */
    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this,R.attr.colorPrimary));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Ignores null or empty messages.
     */
    private void showToast(String msg) {

        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Sets the mode on this activity's playlist and on the service's playlist. Turning shuffle on
     * reshuffles this playlist, and reshuffles the service's playlist only when its order differs
     * from this one, so a playlist object shared with the service is not shuffled twice. Then
     * updates the icon, saves the mode under PLAYLIST_MODE and shows a toast when a message is
     * given.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist p = null;

        if (audioService != null)
            p = audioService.getPlaylist();

        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                if (playlist == null || p.hasSameOrder(playlist) == false)
                    p.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * True only when the service is bound and its playlist is the shown playlist by
     * isSamePlaylist; controls and broadcasts use it to tell whether playback belongs to this
     * screen.
     */
    private boolean isCurrentPlaylistActive() {
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when a cache service is bound and the cache path for filename exists on disk; null or
     * empty names count as missing.
     */
    private boolean cachedFileExists(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
            && new File(cacheService.getCachedPath(filename)).exists();
    }

    // Points the given playlist at the track the audio service is playing and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist p = audioService.getPlaylist();
            if (p != null) {
                Playlist.ensureLoaded();
                // When the service's playlist differs in content but is the same playlist, the new
                // object's current index is pointed at the service's current item. A service
                // playlist that is a different playlist is left alone, and nothing is handed to
                // the service.
                if (p.isEqualTo(playlist) == false) {
                    if (!p.isSamePlaylist(newPlaylist))
                        return;

                    int currentIndex = p.getCurrentIndex();
                    // The service's own index counts only if it names the item the service is
                    // playing; otherwise that item is searched in the new playlist by item, then
                    // by URL. If the item moved from row 3 to row 5 after an expansion, indexOf
                    // finds 5.
                    if (currentIndex == -1 || AudioItem.areSame(p.getItem(currentIndex),
                        audioService.getCurrentItem()) == false) {
                        AudioItem ai = audioService.getCurrentItem();
                        currentIndex = -1;
                        if (ai != null) {
                            currentIndex = newPlaylist.indexOf(ai);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOf(ai.url);
                        }
                    }

                    // A -1 result or an out-of-range index leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }

                // Copy player state into new object
                newPlaylist.playerState = audioService.getState();
            }

            // Send reference to the Audio Service
            audioService.setPlaylist(newPlaylist);
            audioService.requestedTrack = 0;
        }
    }

    private AudioCacheControl cacheControl;

    /**
     * Requires mounted external storage, a valid row and a track that is not a live stream; a
     * ringtone also requires telephony. When the checks pass, SetRingtoneService receives the
     * item, the playlist folder and the RingtoneManager type; each failure shows a toast naming
     * the sound kind.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {

        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem ai = null;

        if (playlist != null) {

            if (playlist.isValidIndex(trackIndex))
                ai = playlist.getItem(trackIndex);

            if (ai != null) {

                if (ai.type.isLiveStream()) {
                    // We can't copy a real-time stream to a local file
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                } else if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.example.audioplayer.SetRingtoneService.AUDIO_ITEM", ai);
                    intent.putExtra("com.example.audioplayer.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                    intent.putExtra("com.example.audioplayer.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                    startService(intent);
                } else {
                    // No telephony service available
                    Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws, so callers pass only the
     * three types used in setAsSound.
     */
    private String getTypeLabel(int ringtoneType) {
        int typeId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(typeId);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE means
     * no phone.
     */
    private boolean hasTelephony() {
        // Devices without telephony report PHONE_TYPE_NONE
        TelephonyManager tm = ((TelephonyManager)getSystemService(TELEPHONY_SERVICE));
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);

        return canWrite;
    }

    /**
     * Stores the request, then asks the user before opening the system write-settings screen for
     * this package with request code 50, which onActivityResult handles. Any answer other than OK,
     * and cancelling, clear the pending request.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.valvotia.nellakharismakemarin"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;

                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once storage write permission exists.
     * Without it, a rationale dialog or the system request is shown with the sound kind as the
     * request code, and onRequestPermissionsResult finishes the job from pendingTrackIndex. With
     * permission, the matching RingtoneManager type starts at once and the pending fields are
     * cleared.
     */
    private void setAsSound(final int ringtoneType, final int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio478796.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                int requestLine = ringtoneType;
                ActivityCompat.requestPermissions(Audio478796.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestLine);
            }

        } else {
            // Already have permission

            switch(ringtoneType) {
                case AUDIO_RINGTONE_PERMISSION:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case AUDIO_NOTIFICATION_PERMISSION:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case AUDIO_ALARM_PERMISSION:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the sound kinds from setAsSound; on a grant the stored row is set
     * as that sound. The pending fields are cleared after every result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case AUDIO_RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case AUDIO_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case AUDIO_ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Other permission requests can be handled here
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Each time the menu is shown, checks the submenu entries matching the saved shuffle and
     * repeat modes; OFF keeps the default repeat_mode_off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu submenu = shuffleMenuItem.getSubMenu();
            if (submenu != null) {
                ShuffleMode shuffleMode = getSavedShuffleMode();
                MenuItem choice = submenu.findItem(shuffleMode == ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (choice != null) {
                    choice.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu submenu = repeatMenuItem.getSubMenu();
            if (submenu != null) {
                RepeatMode repeatMode = getSavedRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                }

                MenuItem choice = submenu.findItem(menuId);
                if (choice != null) {
                    choice.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Local receiver for cache service broadcasts, registered in onStart and unregistered in
     * onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A loaded cache is checked against the files; other changes only redraw the rows.
            if ("com.example.audioplayer.AudioCache.broadcast.LOADED".equals(intent.getAction()))
                startCacheSync();
            else if (recyclerView.getAdapter() != null)
                recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Updates the control bar from player broadcasts; every broadcast is ignored unless the
     * service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistActive()) {
                return;
            }

            if ("com.example.audioplayer.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.example.audioplayer.extra.STATE");
                intent.getIntExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);

                // An unknown or missing state string throws from valueOf. The service has to send
                // one of the State names.
                AudioService.State state = AudioService.State.valueOf(stateStr);
                // Playing refreshes the whole bar; Preparing shows the track name and resets the
                // time; Paused blinks the time; Stopped resets the bar and clears a title other
                // than the placeholder. After any state the list is redrawn and cache states
                // reconciled, so the row icons follow the player.
                switch (state) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPause(true);
                        startBlink();
                        break;

                    case Preparing:
                        // Show name of track
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());

                        updatePlayPause(true);
                        startBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Paused:
                        updatePlayPause(false);
                        // A pause blinks the elapsed time. Playing, preparing and stopped states stop
                        // the blink and show the time.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayPause(false);
                        startBlink();

                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTitleText("");
                        }
                        break;
                }

                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null)
                    a.notifyDataSetChanged();
                startCacheSync();

            } else if ("com.example.audioplayer.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the seek bar and the elapsed time to SEEK_POSITION, or
                // 0 when the extra is absent.
                if (seekBar != null) {
                    int currentPos = intent.getIntExtra("com.example.audioplayer.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(currentPos);

                    setCurrentTimeText(TimeFormatter.format(currentPos));
                }
            } else if ("com.example.audioplayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.example.audioplayer.extra.NOW_PLAYING_TEXT");
                // An empty title shows the no-track placeholder; a title arriving while the
                // service is stopped is blanked unless the placeholder is showing.
                if (title == null || title.length() == 0)
                    title = getString(R.string.no_track);
                else {
                    if (audioService != null
                        && audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                            title = "";
                    }
                }

                setTitleText(title);
            } else if ("com.example.audioplayer.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.example.audioplayer.broadcast.ERROR".equals(action)) {
                // An error message replaces the title line.
                String msg = intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTitleText(msg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.audioplayer.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.example.audioplayer.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles playlist manager replies. A loaded or expanded playlist replaces the shown one,
     * keeps the saved modes, is synced into the service and displayed; a failed load starts an
     * expansion; an expansion error ends refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.exampledev.musicapp.Audio478796.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
                Playlist p = null;
                // Computed before playlist is replaced: true when the service has no playlist or
                // holds the old one, which decides whether the service follows the new object.
                boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist)));

                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getSavedShuffleMode();
                p = Audio478796_PlaylistManager.getSharedPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // The loaded playlist is written back to the file right away.
                    savePlaylist();

                    if (samePlaylist) {
                        // Send reference to the Audio Service
                        audioService.setPlaylist(playlist);
                        audioService.requestedTrack = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isCurrentPlaylistActive()
                        && audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.exampledev.musicapp.Audio478796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
                // No usable saved file, so the arrays are expanded instead; that reply arrives as
                // PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.exampledev.musicapp.Audio478796.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
                Playlist p = null;
                boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist)));

                RepeatMode repeatMode = getSavedRepeatMode();
                ShuffleMode shuffleMode = getSavedShuffleMode();
                p = Audio478796_PlaylistManager.getSharedPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (samePlaylist) {
                        // Send reference to the Audio Service
                        audioService.setPlaylist(playlist);
                        audioService.requestedTrack = 0;
                    }
                }

                // Refresh progress ends whether or not a playlist was returned.
                endRefresh();

            } else if ("com.exampledev.musicapp.Audio478796.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
            } else if ("com.exampledev.musicapp.Audio478796.PlaylistManager.broadcast.ERROR"
                .equals(action)) {
                String statusStr = intent.getStringExtra("com.exampledev.musicapp.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The status string must be a PlaylistManagerStatus name; only ERROR_EXPANDING
                    // changes the UI, by ending refresh progress.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusStr);

                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            endRefresh();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Expands the refresh action view to show progress. If the menu item does not exist yet,
     * startProgressWhenActionReady is set so onCreateOptionsMenu calls this again once it does.
     */
    private void beginRefresh() {

        boolean alreadyFinished = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            alreadyFinished = false;
        }

        startProgressWhenActionReady = alreadyFinished;
    }

    /**
     * Collapses the refresh action view and cancels any deferred start.
     */
    private void endRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Inflates the list menu, shows or removes share, and keeps the refresh action only when
     * needRefreshAction is set, starting deferred progress then; the three-argument superclass
     * call receives the inflater and the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady)
                beginRefresh();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Compared with a stream URL by isNewHtml and saved with the instance state; volatile makes
     * writes visible to readers on other threads.
     */
    volatile String lastBadHtml;

    private CacheSyncTask cacheSyncTask;

    /**
     * Runs one reconciliation at a time: a running task is cancelled before a new one starts, and
     * its loops check isCancelled between rows.
     */
    private void startCacheSync() {
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Background task that reconciles each row's cache record with the files on disk and with what
     * the player is doing, and redraws the list when anything changed. It reads the activity's
     * playlist and services through the activity field, which startCacheSync sets before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio478796 activity;

        @Override
        protected final Boolean doInBackground(Object... list) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean isOnline = NetworkUtils.isCacheAvailable();
                boolean downloadEnabled = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service holds another playlist, an empty item is used so that no
                    // row matches the current item.
                    AudioItem currentItem = samePlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();

                    int index;
                    int count = activity.playlist.size();
                    for (index = 0; (index < count && !isCancelled()); index++) {
                        AudioItem ai = activity.playlist.getItem(index);
                        if (ai == null)
                            continue;

                        String url = ai.url;
                        boolean isSameItem = ai.isSameAs(currentItem);

                        // Check for existing files that don't have a complete status

                        if (activity.cacheService.isDownloaded(url)) {
                            CacheItem item = activity.cacheService.getCacheItem(url);

                            // Downloaded entries are checked against the disk: a complete entry
                            // whose file is missing becomes incomplete, and an incomplete
                            // DOWNLOADED entry becomes complete if its file exists or is reset to
                            // NONE if not.
                            if (item.complete) {
                                if (!hasCachedFile(isOnline, item)) {
                                    activity.cacheService.setComplete(url, false);
                                    changed = true;
                                }
                            } else {
                                if (item.status == CacheItem.Status.DOWNLOADED) {
                                    if (hasCachedFile(isOnline, item)) {
                                        activity.cacheService.setComplete(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.Status.NONE);
                                    }

                                    changed = true;
                                }
                            }

                            CacheItem.Status status = item.status;

                            // Queued entries are enqueued again when downloads are allowed and the
                            // item is downloadable and not a live stream.
                            if (downloadEnabled && status == CacheItem.Status.QUEUED) {
                                if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                                    activity.cacheService.enqueueDownload(ai.url);
                                }
                            } else if (status == CacheItem.Status.PLAYING
                                || status == CacheItem.Status.STREAMING || status == CacheItem.Status.PAUSED) {
                                // A row left in PLAYING, STREAMING or PAUSED state is set to STOPPED once
                                // the player has stopped or moved to another track or another playlist. This
                                // keeps at most one row showing as active.
                                if (!samePlaylist || !isSameItem || activity.audioService.isStopped()) {
                                    // Not playing anymore

                                    activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Show the state of the track loaded in the audio player
                        if (samePlaylist && isSameItem) {
                            // The row the player holds is marked STREAMING or PLAYING while
                            // playing, or PAUSED while paused; a stopped player leaves its STOPPED
                            // status from the step above.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setStatus(url, CacheItem.Status.STREAMING);
                                else
                                    activity.cacheService.setStatus(url, CacheItem.Status.PLAYING);

                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(url, CacheItem.Status.PAUSED);

                                changed = true;
                            }
                        }
                    }
                } else {
                    int index;
                    int count = activity.playlist.size();
                    for (index = 0; (index < count && !isCancelled()); index++) {
                        AudioItem ai = activity.playlist.getItem(index);
                        if (ai == null)
                            continue;

                        String url = ai.url;

                        // Check for existing files that don't have a complete status

                        if (activity.cacheService.isDownloaded(url)) {
                            CacheItem item = activity.cacheService.getCacheItem(url);

                            if (item.complete) {
                                if (!hasCachedFile(isOnline, item)) {
                                    activity.cacheService.setComplete(url, false);
                                    changed = true;
                                }
                            } else {
                                if (item.status == CacheItem.Status.DOWNLOADED) {
                                    if (hasCachedFile(isOnline, item)) {
                                        activity.cacheService.setComplete(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.Status.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task was not cancelled, something changed, and the list
         * still exists.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && activity.recyclerView != null) {

                // Update list view for the new data
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if (a != null)
                    a.notifyDataSetChanged();
            }
        }

        /**
         * A cached file counts as present only while the cache storage is available. Otherwise this
         * returns false, so the checks above mark complete records incomplete and reset DOWNLOADED
         * records to NONE.
         */
        private boolean hasCachedFile(boolean isOnline, CacheItem item) {
            return (isOnline && activity.cachedFileExists(item.fileName));
        }
    }

}
