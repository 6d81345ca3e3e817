package com.valvotia.nellakharismakemarin;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

import java.io.File;
import java.io.IOException;

/**
 * Implements the view click callback for the control buttons and the adapter's row-click and row
 * context-menu callbacks, so every row created by PlaylistAdapter in refreshPlaylistView reports
 * back to this activity.
 */
public class Audio478800 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextMenuListener {
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate, so that the track-info
	 * dialog, a pending metadata fetch, the refresh spinner and the refresh menu entry survive
	 * recreation of the activity.
	 */
	private static final String INSTANCE_STATE_GETTING_INFO_ITEM = "GettingTrackInfo";
	private static final String INSTANCE_STATE_BAD_HTML = "LastBad7Html";
	private static final String INSTANCE_STATE_SHOWING_DIALOG = "ShowingTrackInfo";
	private static final String INSTANCE_PROGRESS_RUNNING = "StartProgressWhenActionReady";
	private static final String INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	/**
	 * Ids for showDialog: DIALOG_GET_INFO shows a progress dialog while onPrepareDialog starts a
	 * metadata fetch, and DIALOG_TRACK_INFO then shows the result that the fetch callbacks stored
	 * in the m_trackInfo fields.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_INFO = 3;
	/**
	 * Context menu group ids. onContextItemSelected switches on the group id, while the item id
	 * holds the row position. The three sound ids also serve as permission request codes, so
	 * onRequestPermissionsResult can tell which kind of sound was being set.
	 * onCreateItemContextMenu here adds entries only for GET_INFO, RINGTONE, NOTIFICATION, ALARM
	 * and SHARE.
	 */
	private static final int CTX_RINGTONE = 1;
	private static final int CTX_NOTIFICATION = 2;
	private static final int CTX_ALARM = 3;
	private static final int CTX_SHARE = 4;
	private static final int CTX_GET_INFO = 6;
	private static final int CTX_PLAY = 14;
	private static final int CTX_PREV = 15;
	private static final int CTX_PAUSE = 16;
	private static final int CTX_STOP = 17;
	private static final int CTX_SEEK = 18;
	private static final int CTX_CACHE = 11;
	private static final int CTX_DOWNLOAD = 12;
	private static final int CTX_CANCEL_DOWNLOAD = 13;
	private static final int CTX_DELETE = 19;

	private static final String INSTANCE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String INSTANCE_STATUS_TEXT = "StatusText";

	private static final String EVENT_TYPE_AUDIO = "Audio";
	private static final String INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
	/**
	 * Compile-time switch. When true, the GET_INFO entry opens the dialogs, and a restored
	 * "showing" flag reopens the track-info dialog.
	 */
	private static final boolean INCLUDE_TRACK_INFO = true;
	private static final String INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * Request code for the system write-settings screen. onActivityResult matches on it to resume
	 * the pending sound assignment.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * One file name is passed to the manager's load, save and expand actions, so all three work on
	 * the same stored playlist.
	 */
	private static final String PLAYLIST_FILE = "Audio478800_playlist.json";
	/**
	 * Key in the activity-private preferences that holds the playlist's current index.
	 * savePlaybackState writes it.
	 */
	private static final String CURRENT_TRACK_GOTO = "currentTrack";
	/**
	 * Keys in the getPrefs file. Each holds an enum constant name, which getShuffleMode and
	 * getRepeatMode turn back into the enum with valueOf.
	 */
	private final static String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
	private final static String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Static, so one checker is shared by every instance. isParentReachable asks it whether the
	 * parent screen can be navigated to.
	 */
	private static AndromoActivity.ParentChecker s_parentNavigator = new AndromoActivity.ParentChecker();
	private int toolbarColor;
	/**
	 * Preference key for the first fully visible row. savePlaybackState stores it, and
	 * refreshPlaylistView scrolls back to it.
	 */
	private static final String LIST_INDEX = "listIndex";

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. Several places
	 * compare it with the no_track string to decide whether the title may be replaced. It is saved
	 * with the instance state.
	 */
	private String m_statusText;

	/**
	 * Set in onServiceConnected and cleared in onDestroy. Almost every method checks it for null,
	 * because user input and broadcasts can arrive before the bind completes.
	 */
	private AudioService m_audioService;

	private AudioServiceReceiver m_audioServiceReceiver;
	/**
	 * True between onServiceConnected and onServiceDisconnected of cacheConnection, or until
	 * onStop unbinds. onStart binds only when it is false.
	 */
	private boolean m_cacheBound;
	private SetRingtoneReceiver m_ringtoneReceiver;
	private AudioCacheService m_cacheService;
	private PlaylistManagerReceiver m_playlistReceiver;
	private AudioCacheServiceReceiver m_cacheReceiver;
	private LocalBroadcastManager m_broadcastManager;
	/**
	 * At most one reconciliation task runs at a time: startCacheTask cancels the previous one
	 * before it starts a new one, and onStop cancels and drops it.
	 */
	private PlaylistCacheTask m_loadTask;

	/**
	 * Inflated in onCreateDialog, filled in onPrepareDialog, and read in onSaveInstanceState for
	 * the description's scroll offset.
	 */
	View m_trackInfoView;
	/**
	 * Text of the track-info dialog. showTrackInfo and showFileTrackInfo fill these fields, and
	 * they are saved and restored so the dialog can be rebuilt after recreation.
	 */
	int m_trackInfoScrollY;
	String m_trackInfoTitle;
	String m_trackInfoAlbum;
	String m_trackInfoArtist;
	String m_trackInfoYear;
	String m_trackInfoShoutcast;
	String m_trackInfoDescription;
	/**
	 * The row whose info is being fetched. It is set by the GET_INFO menu action, cleared when a
	 * result arrives or the fetch is cancelled, and saved in the bundle so the fetch can be
	 * restarted after recreation.
	 */
	AudioItem m_pendingItem;
	/**
	 * The running metadata task. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask m_pendingTask;
	/**
	 * isNewStatus compares a stream URL against this value. When they match, a live stream skips
	 * the network fetch and shows empty metadata. The value is saved and restored with the
	 * instance state.
	 */
	volatile String m_lastBadHtml;
	/**
	 * True when Playlist.isExpandable reports that some track type needs expanding. This decides
	 * whether onCreate loads the playlist through the manager or builds it at once, whether onStop
	 * saves it, and whether onRestart reloads it.
	 */
	private boolean m_playlistExpandable;

	/**
	 * When true, the next onServiceConnected or refreshPlaylistView with a bound service starts
	 * track 0 and then clears this flag. onCreate sets it to false.
	 */
	private boolean m_startPlaybackPending;

	// Set to true while the activity is being retained for a configuration change
	private boolean m_retaining;

	protected RecyclerView m_recyclerView;
	protected LinearLayoutManager m_layoutManager;
	/**
	 * The refresh menu entry, whose action view is expanded as a progress indicator while an
	 * expansion runs. It is null before the menu exists or when the entry has been removed.
	 */
	private MenuItem m_refreshAction;
	/**
	 * Means the refresh indicator is still owed rather than showing. updateRefreshAction sets it
	 * when the menu item does not exist yet, and onCreateOptionsMenu then expands the view and
	 * clears it.
	 */
	private boolean m_progressRunning;
	/**
	 * Whether the options menu keeps the refresh entry. Only expandable playlists need it.
	 */
	private boolean m_needRefreshAction;
	/**
	 * True while the track-info dialog is up. The dialog's OK and cancel handlers clear it. It is
	 * saved so the dialog reappears, and in onCreate it forces a max age of 0 on the playlist
	 * load.
	 */
	boolean m_showingTrackInfo;
	/**
	 * The activity's playlist. onServiceConnected may replace it with the service's own object
	 * when both describe the same playlist, so index and state changes are then shared.
	 */
	private Playlist m_playlist;
	private AudioCacheControl m_cacheControl;
	private SeekBar m_seekBar;
	private TextView m_currentTimeTextView;
	private TextView m_totalTimeTextView;
	private TextView m_trackTitleTextView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Starts as white and is replaced in onCreate by AppInfo.getAppNameRes. It is later passed to
	 * AppInfo.getAppName when a share text falls back to the app name.
	 */
	int m_defaultColor = Color.WHITE;
	/**
	 * Target of a sound assignment while the permission dialogs run: the context group id and the
	 * row index. -1 means there is none, and every accept, decline, cancel and result path resets
	 * both fields.
	 */
	private int m_permissionResultCtx = -1;
	private int m_permissionResultIndex = -1;
	private PlayerType m_playerType = PlayerType.STREAM;
	private Toast m_toast = null;
	/**
	 * Control tints set by applyThemeColors. The primary color tints the transport buttons, the
	 * texts and the indicators when their mode is on; the secondary color tints the indicators
	 * when their mode is off.
	 */
	private int m_colorPrimary = Color.WHITE & 0xdfffffff;
	private int m_colorSecondary = Color.WHITE & 0xdfffffff;
	/**
	 * m_serviceBindRequested stops onStart from binding a second time while a bind is still
	 * pending. onStop unbinds when either flag is set, then resets both.
	 */
	private boolean m_serviceBound = false;
	private boolean m_serviceBindRequested = false;
	/**
	 * Named preferences file for the shuffle and repeat modes. It is separate from getPreferences,
	 * which holds the scroll position and player state.
	 */
	private static final String PREF_NAME = "com.example.musicplayer.AudioActivity";
	/**
	 * Compile-time feature switches, tested in onCreateItemContextMenu and onContextItemSelected.
	 * When SHARE_ACTION_DEFAULT is false, the share entry is removed from the options menu.
	 */
	private static final boolean CAN_SET_RINGTONE = true;
	private static final boolean CAN_CHANGE_NOTIFICATION = true;
	private static final boolean CAN_SET_ALARM = true;
	private static final boolean CAN_SHARE_SOUND = true;
	private static final boolean SHARE_ACTION_DEFAULT = true;
	/**
	 * Flipped on each blink tick, and decides whether the next tick shows or hides the current
	 * time.
	 */
	private boolean m_textBlinkVisible = false;
	/**
	 * Created on the thread that builds the activity, so the runnables posted to it (track-info
	 * display, error reports) run on the UI thread.
	 */
	private final Handler m_handler = new Handler();
	private int m_displayRotation = -1;
	/**
	 * Row index from the AutoPlayTrack intent extra, or -1. onServiceConnected or
	 * refreshPlaylistView uses it once and resets it to -1.
	 */
	private int m_autoPlayTrack = -1;

	/**
	 * Playback service connection. On connect it aligns the service's playlist with the
	 * activity's, starts any requested playback and redraws the controls.
	 */
	private ServiceConnection m_playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder gives access to the service through binder.service.get(). m_audioService
			// is still checked for null below.
			ServiceBinder binder = (ServiceBinder) service;
			m_audioService = (AudioService) binder.service.get();
			m_serviceBound = true;
			// To make sure the playing/paused indicator is correct
			updatePlayerUi();
			// A service paused on this very playlist makes the current time blink, to show the
			// paused state.
			if (m_audioService != null) {
				// If the service is paused on this playlist, blink the time display
				if (isPlayingPlaylist()) {
					if (m_audioService.getState() == AudioService.State.Paused) {
						if (blinkTimer != null) {
							// Start blink timer
							blinkTimer.start();
						}
					}
				}
			}

			// Load the playlist presently being played, if any
			if (m_playlist != null && m_audioService != null) {
				// When the service has no playlist or an empty one, it gets the activity's
				// playlist, with autoplay off so nothing starts on its own.
				Playlist audioServicePlaylist = m_audioService.getPlaylist();
				// If there's no playlist yet in the player, set it to the one this activity is aware of.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					m_audioService.setPlaylist(m_playlist);
					m_audioService.requestedTrack = 0;
					m_audioService.setAutoPlay(false);
				} else {
					// The service has a playlist already.
					// If it's the same playlist the activity is aware of, use the service's copy.
					if (m_playlist.isSamePlaylist(audioServicePlaylist)) {
						// Same playlist: the activity adopts the service's object, so both sides
						// see one current index and one player state, and the adapter is pointed
						// at it.
						m_playlist = audioServicePlaylist;
						m_audioService.requestedTrack = 0;
						m_audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) m_recyclerView.getAdapter();
						// If loading a playlist asynchronously, may not have an adapter yet.
						if (adapter != null) { adapter.setPlaylist(audioServicePlaylist); }

					}
				}
				// A track from the launch intent takes priority over a general pending start. Both
				// requests are used up here.
				if (m_autoPlayTrack >= 0) {
					playTrack(m_autoPlayTrack);
					m_autoPlayTrack = -1;
					m_startPlaybackPending = false;
				} else if (m_startPlaybackPending) {
					playTrack(0);
					m_startPlaybackPending = false;
				}
			}

			// The indicators are redrawn from the stored modes now that the service is available.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			m_serviceBound = false;
		}
	};

	/**
	 * Cache service connection. On connect it switches to the shared cache file, merges this
	 * screen's own cache file into it, then starts reconciliation; a later LOADED broadcast starts
	 * reconciliation again.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
											 IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			m_cacheService = (AudioCacheService) binder.service.get();
			m_cacheBound = true;
			m_cacheService.switchCache("audio_cache.dat");

			m_cacheService.loadAndMerge("Audio478800_cache.dat");
			startCacheTask();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Losing the cache connection clears the bound flag, so onStart will bind again, and
			// drops m_cacheControl.
			m_cacheBound = false;
			m_cacheControl = null;
		}
	};

	/**
	 * Each tick toggles the visibility of the current-time text, which signals a paused track.
	 * startTimeBlink stops it and leaves the text visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (m_currentTimeTextView != null) {
				if (m_textBlinkVisible) { m_currentTimeTextView.setVisibility(View.VISIBLE); }
				else { m_currentTimeTextView.setVisibility(View.INVISIBLE); }
				m_textBlinkVisible = !m_textBlinkVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and time text to the service's position, then posts itself again after
	 * 1000 ms only while the service is playing, so the loop ends when playback stops or pauses.
	 */
	private Runnable m_progressUpdater = new Runnable() {
	@Override
	public final void run() {
		if (m_audioService != null) {
			if (m_seekBar != null) {
				// -1 means the service has no position; the text then shows 0:00.
				int newPosition = m_audioService.getCurrentPosition();
				if (newPosition != -1) {
					m_seekBar.setProgress(newPosition);
					setCurrentTimeText(TimeFormatter.format(newPosition));
				} else {
					m_seekBar.setProgress(newPosition);
					setCurrentTimeText("0:00");
				}
				// Schedule this to run again in 1 second
				if (m_audioService.isPlaying()) {
					m_seekBar.postDelayed(m_progressUpdater, 1000);
				}
			}
		}
	}
};

	/**
	 * Asks the manager service to load the saved playlist if it is no older than maxAge
	 * milliseconds. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
	 * PlaylistManagerReceiver turns PLAYLIST_NOT_LOADED into expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.sampledev.musicplayer.Audio478800.PlaylistManager.action.LOAD", null, this, Audio478800_PlaylistManager.class);
		loadIntent.putExtra("com.sampledev.musicplayer.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		loadIntent.putExtra("com.sampledev.musicplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * The playlist object is handed to the manager through a static setter before the SAVE action
	 * starts, so the service saves exactly this object.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.sampledev.musicplayer.Audio478800.PlaylistManager.action.SAVE", null, Audio478800.this, Audio478800_PlaylistManager.class);
		saveIntent.putExtra("com.sampledev.musicplayer.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		Audio478800_PlaylistManager.setCurrentPlaylist(m_playlist);
		startService(saveIntent);
	}

	/**
	 * Shows the current playlist in the list view, restores the scroll position
	 * and starts any pending playback.
	 */
	private void refreshPlaylistView() {
		if (m_recyclerView == null) { return; }

		// The first call creates the adapter with this activity as its click and context-menu
		// listener. Later calls only swap the playlist into the existing adapter.
		if (m_recyclerView.getAdapter() == null) {
			m_recyclerView.setAdapter(new PlaylistAdapter(this, this, this, m_playlist, R.layout.audio_list_row_audio478800));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) m_recyclerView.getAdapter();
			// If loading a playlist asynchronously, may not have an adapter yet.
			if (adapter != null) { adapter.setPlaylist(m_playlist); }
		}
		// A new playlist means new rows, so the cache status of every row is checked again.
		startCacheTask();
		// Restores the first visible row that savePlaybackState stored, or row 0 when none was
		// stored.
		SharedPreferences savedPlaybackState = getPreferences(MODE_PRIVATE);
		if (savedPlaybackState != null) {
			int listIndex = savedPlaybackState.getInt(LIST_INDEX, 0);
			if (m_layoutManager != null) { m_layoutManager.scrollToPosition(listIndex); }
		}

		// If there's an initial track to start playback with, get the service involved
		if (m_playlist != null) {
			// Without a bound service, m_autoPlayTrack and m_startPlaybackPending stay set, so
			// onServiceConnected can honour them later.
			if (m_audioService != null) {
				// Only start the track if the service is stopped, or paused on another playlist
				if (m_autoPlayTrack >= 0) {
					// Example: the service is paused on another screen's playlist;
					// playingCurrentPlaylist is false, so the requested track starts. If the
					// service is already playing, nothing is started, but the request is still
					// used up.
					boolean playingCurrentPlaylist = m_playlist.isSamePlaylist(m_audioService.getPlaylist());
					if (m_audioService.isStopped() || (m_audioService.isPaused() && !playingCurrentPlaylist)) {
						playTrack(m_autoPlayTrack);
					}
					m_autoPlayTrack = -1;
				} else if (m_startPlaybackPending) {
					boolean playingCurrentPlaylist = m_playlist.isSamePlaylist(m_audioService.getPlaylist());
					if (m_audioService.isStopped()
							|| (m_audioService.isPaused() && !playingCurrentPlaylist)) {
						playTrack(0);
					}
				} else {
					// Nothing was requested, so there is no flag to clear.
					return;
				}
				// Reached only after one of the two requests was handled, whether or not a track
				// actually started.
				m_startPlaybackPending = false;
			}
		}
	}

	/**
	 * Asks the manager to rebuild the playlist from the track resource arrays and save it
	 * afterwards. The result comes back as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.sampledev.musicplayer.Audio478800.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio478800_PlaylistManager.class);
		// The shell playlist carries the path, the stored modes and the owning class, and is set
		// as the manager's current playlist before the service starts, so the manager expands into
		// it.
		final Playlist.PlaylistExpander info = new Playlist.PlaylistExpander(this);
		info.path = "Audio478800/playlist_909264_495624_478800";
		info.updateMode = Playlist.UpdateMode.AUTOMATIC;
		info.shuffleMode = getShuffleMode();
		info.repeatMode = getRepeatMode();
		info.ownerClass = this.getClass().getName();
		Playlist current = info.build();
		Audio478800_PlaylistManager.setCurrentPlaylist(current);
		// The four arrays are passed by resource id so the service reads them itself: files,
		// titles, descriptions and types, in that order.
		int res = R.array.Audio478800_track_files;
		intent.putExtra("com.sampledev.musicplayer.PlaylistManager.extra.FILES_RES_ID", res);
		res = R.array.Audio478800_track_titles;
		intent.putExtra("com.sampledev.musicplayer.PlaylistManager.extra.TITLES_RES_ID", res);
		res = R.array.Audio478800_track_descriptions;
		intent.putExtra("com.sampledev.musicplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", res);
		res = R.array.Audio478800_track_types;
		intent.putExtra("com.sampledev.musicplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", res);
		intent.putExtra("com.sampledev.musicplayer.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		// The spinner starts after the request is sent; stopRefreshAnimation ends it when EXPANDED
		// or ERROR_EXPANDING arrives.
		intent.putExtra("com.sampledev.musicplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		updateRefreshAction();
	}

	/**
	 * Picks the control tints and applies them to every control that exists in the layout.
	 */
	private void applyThemeColors(int swatchColor) {
		int labelColor;
		Context context;
		int theme;
		// White means no swatch, so the primary color comes from the toolbar theme's primary text
		// color. If the theme attribute does not resolve, m_colorPrimary keeps its previous value.
		if (swatchColor == Color.WHITE) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				Context wrapper = ThemeUtils.createThemedContext(this, toolbarTheme);
				labelColor = ThemeUtils.getPrimaryTextColor(wrapper);
				m_colorPrimary = labelColor;
			}
		} else {
			m_colorPrimary = swatchColor;
		}
		// The secondary color starts as the primary color and is replaced by the theme's secondary
		// text color derived from the primary, when the toolbar theme resolves.
		labelColor = this.m_colorPrimary;
		m_colorSecondary = labelColor;
		theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			context = ThemeUtils.createThemedContext(this, theme);
			labelColor = ThemeUtils.getSecondaryTextColor(context, m_colorPrimary);
			m_colorSecondary = labelColor;
		}
		// The transport buttons and texts get the primary color. The shuffle and repeat indicators
		// get the secondary color until their update methods tint them by mode.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			labelColor = m_colorPrimary;
			playView.setColorFilter(labelColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			labelColor = m_colorPrimary;
			pauseView.setColorFilter(labelColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
		if (trackTitleTextView != null) {
			labelColor = m_colorPrimary;
			trackTitleTextView.setTextColor(labelColor);
		}
		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			labelColor = m_colorPrimary;
			currentTimeTextView.setTextColor(labelColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			labelColor = m_colorPrimary;
			prevView.setColorFilter(labelColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			labelColor = m_colorPrimary;
			nextView.setColorFilter(labelColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			labelColor = m_colorSecondary;
			shuffleView.setColorFilter(labelColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			labelColor = m_colorSecondary;
			repeatView.setColorFilter(labelColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			labelColor = m_colorPrimary;
			totalView.setTextColor(labelColor);
		}
	}

	/**
	 * Lowercases the type and adds a suffix: "Audio" becomes "audio_event".
	 */
	private static String getEventName() {
		String type;
		type = "Audio";
		type = type.toLowerCase();
		type += "_event";
		return type;
	}

	/**
	 * Redraws the bottom controls from live service state. This activity's playlist playing in the
	 * service gives an enabled, synced seek bar; anything else gives a disabled bar showing 0:00
	 * and no_track.
	 */
	private void updatePlayerUi() {
		// Looked up on every call because onStop clears the cached reference.
		m_seekBar = ((SeekBar) findViewById(R.id.seekbar));
		if (m_seekBar != null) {
			// If the service has a playlist and it is the same as the activity's current playlist...
			if (m_audioService != null && isPlayingPlaylist()) {
				// Update position and progress
				m_seekBar.setEnabled(true);
				// Duration and position are only read once the service reports the track as
				// prepared; before that the bar just shows 0.
				if (m_audioService.isPrepared()) {
					m_seekBar.setMax(m_audioService.getDuration());
					// If track title hasn't yet been set, or activity status text is "No track", update track title
					if (m_trackTitleTextView == null || m_statusText == null || m_statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(m_audioService.getNowPlayingText());
					}
					String cur = "";
					int curPos = m_audioService.getCurrentPosition();
					if (curPos != -1) {
						m_seekBar.setProgress(curPos);
						cur = TimeFormatter.format(curPos);
					} else {
						m_seekBar.setProgress(0);
						cur = "0:00";
					}
					setCurrentTimeText(cur);
					String tot = "0:00";
					int duration = m_audioService.getDuration();
					if (duration != -1) {
						tot = TimeFormatter.format(duration);
					}
					setTotalTimeText(tot);
					// Starts the once-a-second update loop. m_progressUpdater keeps posting itself
					// only while the service plays.
					if (m_audioService.isPlaying()) {
						m_seekBar.postDelayed(m_progressUpdater, 1000);
					}
				} else {
					// Nothing playing; clear seekbar
					m_seekBar.setProgress(0);
				}
				// Only changes made by the user seek. The service seeks only while it still plays
				// this playlist, but the time text follows the thumb either way.
				m_seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								// If it's a user action and service is playing, update the audio position
								if (fromUser && m_audioService != null) {
									if (isPlayingPlaylist()) {
										m_audioService.seekTo(progress);
									}
									setCurrentTimeText(TimeFormatter.format(progress));
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) { /* Nothing to do */ }

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) { /* Nothing to do */ }
						});
				// updatePlayButtons checks again that this playlist is playing before it shows
				// pause.
				boolean isPlaying = m_audioService.isPlaying();
				updatePlayButtons(isPlaying);
			} else {
				// Not this playlist: everything is reset, the blink stops, and the rows are
				// redrawn so no row keeps a playing mark.
				m_seekBar.setEnabled(false);
				m_seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				startTimeBlink();
				RecyclerView.Adapter adapter = m_recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * True only when the service is bound, the activity has a playlist, and the service's playlist
	 * is the same playlist. Broadcast handling and the control buttons depend on this.
	 */
	private boolean isPlayingPlaylist() {
		return (m_audioService != null
				&& m_playlist != null
				&& m_playlist.isSamePlaylist(m_audioService.getPlaylist()));
	}

	/**
	 * Below API 23 there is no runtime write-settings permission, so writing is assumed to be
	 * allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Only PHONE_TYPE_NONE counts as having no phone, for example a Wi-Fi-only tablet. A missing
	 * TelephonyManager counts as having telephony. A false result hides the ringtone entry and
	 * blocks a ringtone assignment.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (
				telephonyManager == null
						|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE
		);
	}

	/**
	 * With a menu item, its action view is expanded as the spinner and nothing is owed. Without
	 * one, m_progressRunning records that onCreateOptionsMenu must start it.
	 */
	private void updateRefreshAction() {
		if (m_refreshAction != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(m_refreshAction);
			m_progressRunning = false;
		} else {
			m_progressRunning = true;
		}
	}

	/**
	 * Also clears the owed flag, so a menu created later does not start a stale spinner.
	 */
	private void stopRefreshAnimation() {
		if (m_refreshAction != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(m_refreshAction);
		}
		m_progressRunning = false;
	}

	/**
	 * Despite its name, this stops the blink timer and forces the current time visible. It is
	 * called whenever playback is no longer paused.
	 */
	private void startTimeBlink() {
		if (blinkTimer != null && m_currentTimeTextView != null) {
			// Stop blink timer and keep the time visible
			blinkTimer.stop();
			m_currentTimeTextView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks up the seek bar lazily, because onStop clears the field.
	 */
	private void resetSeekBar() {
		if (m_seekBar == null) {
			m_seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (m_seekBar != null) {
			m_seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * This file holds shuffle and repeat. getPreferences, used for the scroll position, is a
	 * different file private to this activity class.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREF_NAME, MODE_PRIVATE);
	}

	/**
	 * Stores the scroll row, the player state name and the current index with a synchronous
	 * commit. It runs from onPause and before a manual refresh, and does nothing when the layout
	 * manager is missing.
	 */
	private void savePlaybackState() {
		// Only save state if the list has a layout manager
		if (m_layoutManager != null) {
			// Save current scroll/item position
			int topItem = m_layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (no row fully visible) is stored as 0, so the restore scrolls to the
			// top.
			if (topItem == RecyclerView.NO_POSITION) { topItem = 0; }
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor edit = pref.edit();
				if (edit != null) {
					edit.putInt(LIST_INDEX, topItem);
					if (m_playlist != null) {
						String st = m_playlist.playerState.name();
						edit.putString("playerState", st);
						edit.putInt(CURRENT_TRACK_GOTO, m_playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}


	/**
	 * OFF shows the plain icon in the secondary color, ONE_TRACK shows the repeat-one icon in the
	 * primary color, and ALL_TRACKS shows the plain icon in the primary color. The default branch
	 * applies its own tint and returns.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			int cs;
			switch (mode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					cs = m_colorSecondary;
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					cs = m_colorPrimary;
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					cs = m_colorPrimary;
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(m_colorSecondary, PorterDuff.Mode.SRC_IN);
					return;
			}
			// One tint for the chosen branch, applied after the switch.
			repeatView.setColorFilter(cs, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service, the playlist, the indicator and the stored preference. A
	 * null or empty message changes the mode silently, as the options menu does.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (m_audioService != null) { m_audioService.setRepeatMode(mode); }
		if (m_playlist != null) { m_playlist.repeatMode = mode; }
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_REPEAT_MODE, mode.name());
				edit.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * SEQUENTIAL resets the icon and uses the secondary color. SHUFFLE keeps the current icon and
	 * only switches to the primary color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode thisMode) {
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			int color;
			switch (thisMode) {
				case SEQUENTIAL:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = m_colorSecondary;
					break;
				case SHUFFLE:
					color = m_colorPrimary;
					break;
				default:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(m_colorSecondary, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the activity's playlist and on the service's playlist, shuffling each when
	 * the mode is SHUFFLE, then saves the mode and updates the indicator.
	 */
	private void setShuffleMode(Playlist.ShuffleMode thisMode, String msg) {
		if (m_playlist != null) {
			m_playlist.shuffleMode = thisMode;
			if (thisMode == Playlist.ShuffleMode.SHUFFLE) {
				m_playlist.shuffle();
			}
		}

		// The service may hold another screen's playlist. Its mode changes too, because the
		// service plays from its own copy.
		Playlist audioServicePlaylist = null;
		if (m_audioService != null) { audioServicePlaylist = m_audioService.getPlaylist(); }

		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = thisMode;
			if (thisMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's copy is shuffled only when its order differs from the activity
				// playlist's order, so the two lists do not end up in different random orders.
				if (m_playlist == null || !audioServicePlaylist.hasSameOrder(m_playlist)) {
					audioServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(thisMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_SHUFFLE_MODE, thisMode.name());
				edit.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Gets the list shuffle mode, from the preferences, playlist, or play service (if active)
	 * @return  the existing saved shuffle mode, or SEQUENTIAL by default
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Because the default is SEQUENTIAL, mode is non-null whenever the preferences exist.
			// valueOf throws IllegalArgumentException for a stored name that is not a constant.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		// Reached only when getPrefs returns null. The playlist's mode is preferred over the
		// service's, and SEQUENTIAL is the last fallback.
		if (mode == null) {
			if (m_playlist != null) {
				mode = m_playlist.shuffleMode;
			} else if (m_audioService != null) {
				mode = m_audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Gets the list repeat mode, from the preferences, playlist, or play service (if active)
	 * @return  the existing saved repeat mode, or OFF by default
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (m_playlist != null) {
				mode = m_playlist.repeatMode;
			} else if (m_audioService != null) {
				mode = m_audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Starts playing the row at index through the service, binding first when needed.
	 */
	private void playTrack(int index) {
		// This sets the playlist's index and items' playing flags
		if (m_playlist != null) { m_playlist.setCurrentIndex(index); }
		// Setting the index first marks the item as playing. A missing adapter or an index with no
		// item ends the call before anything is sent to the service.
		PlaylistAdapter adapter = (PlaylistAdapter) m_recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item == null) { return; }
		// With no service reference, only the playlist index changes.
		if (m_audioService != null) {
			m_audioService.setPlaylist(m_playlist);
			m_audioService.requestedTrack = 0;
			m_audioService.setAutoPlay(false);
			AudioService audioService = m_audioService;
			Intent audioIntent = new Intent(audioService.getPlayAction(), null, Audio478800.this, audioService.getClass());
			audioIntent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", index);
			startService(audioIntent);
			// Clearing the cached title view makes the next updatePlayerUi write the new track's
			// title.
			m_trackTitleTextView = null;
			// When not bound, the play intent itself is used to bind, and onServiceConnected then
			// redraws the controls.
			if (m_serviceBound) {
				updatePlayerUi();
			} else {
				// Bind to AudioService to control playback
				m_serviceBindRequested = true;
				bindService(audioIntent, m_playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Looks up the view lazily, so calls made before the controls are inflated, or after onStop,
	 * do not fail.
	 */
	private void setCurrentTimeText(String timeText) {
		if (m_currentTimeTextView == null) {
			m_currentTimeTextView = (TextView) findViewById(R.id.time_current);
		}
		if (m_currentTimeTextView != null) {
			m_currentTimeTextView.setText(timeText);
		}
	}

	private void setTotalTimeText(String timeText) {
		if (m_totalTimeTextView == null) {
			m_totalTimeTextView = (TextView) findViewById(R.id.time_total);
		}
		if (m_totalTimeTextView != null) {
			m_totalTimeTextView.setText(timeText);
		}
	}
	private void setTrackTitle(String title) {
		// Recorded even when the view is missing, so the saved state and the no_track comparisons
		// stay correct.
		m_statusText = title;
		if (m_trackTitleTextView == null) {
			m_trackTitleTextView = (TextView) findViewById(R.id.track_title);
		}
		if (m_trackTitleTextView != null) {
			m_trackTitleTextView.setText(title);
		}
	}

	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			// A single reused Toast makes quick repeated toggles replace the text instead of
			// queueing several toasts.
			if (m_toast == null) { m_toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }
			if (m_toast != null) {
				m_toast.setText(msg);
				m_toast.show();
			}
		}
	}

	private void updatePlayButtons(boolean playing) {
		// Pause shows only when playback is active and on this playlist. Example: the service is
		// playing another screen's playlist, so this screen shows play.
		boolean isPlaying = (playing && isPlayingPlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Formats the description of a track to be used when sharing the current track or
	 * a playlist track.
	 * @param currentTrack  The track in question.
	 * @return  the shareable text
	 */
	private String formatTrackText(AudioItem currentTrack) {
		// Builds "Title (Artist, Album, Year) url" and wraps it in the listening_to string.
		// Example: title Song, artist A, no album, year 1999 and no web URL give "Song (A, 1999)".
		String trackText = "";
		if (currentTrack != null) {
			String title = currentTrack.title;
			if (title != null && title.length() > 0) {
				String artist = currentTrack.artist;
				String album = currentTrack.album;
				String year = currentTrack.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				// The separators are only added between parts that are present, so no empty part
				// produces a stray comma.
				if (haveArtist || haveAlbum || haveYear) {
					title += " (";
					if (haveArtist) { title += artist; }
					if (haveAlbum) {
						if (haveArtist) { title += ", "; }
						title += album;
					}
					if (haveYear) {
						if (haveArtist || haveAlbum) { title += ", "; }
						title += year;
					}
					title += ")";
				}
				// A web URL is appended after a space. Items without a web URL add nothing.
				if (currentTrack.hasWebUrl() && title.length() > 0) {
					title += " ";
				}
				if (currentTrack.hasWebUrl()) { title += currentTrack.url; }
				trackText = title;
			} else {
				// Without a title, the bare URL is used. An empty URL leaves the text empty before
				// the wrap.
				String shareSource = currentTrack.url;
				if (shareSource != null && shareSource.length() > 0) {
					trackText = currentTrack.url;
				}
			}
		}
		if (trackText != null) {
			trackText = getString(R.string.listening_to, trackText);
		}
		return trackText;
	}

	/**
	 * False without a bound cache service or a file name. Otherwise it checks that the file exists
	 * at the path the cache service gives for that name.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return m_cacheService != null && fileName != null && fileName.length() > 0
				&& new File(m_cacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * Records the target, then asks the user to confirm. OK opens the system write-settings screen
	 * for this app, and onActivityResult continues. Cancel, or any other button, clears the
	 * target.
	 */
	private void requestWriteSettings(int currentContext, int index) {
		m_permissionResultCtx = currentContext;
		m_permissionResultIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// If the user declines...
				if (which != DialogInterface.BUTTON_POSITIVE) {
					// Clear permission result target
					m_permissionResultCtx = -1;
					m_permissionResultIndex = -1;
					return;
				}
				// If the user accepted...
				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				// The package URI scopes the settings screen to this app.
				intent.setData(Uri.parse("package:com.valvotia.nellakharismakemarin"));
				// Returns through onActivityResult with REQUEST_WRITE_SETTINGS.
				startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				// Clear permission result target
				m_permissionResultCtx = -1;
				m_permissionResultIndex = -1;
			}
		});
	}

	/**
	 * Finish setting item as sound, after confirming or re-acquiring permission
	 * @param ctxItemPosition   The index of the item being set
	 * @param ringtoneType      The type the item is being set as: Ringtone, Alarm, or Notification
	 */
	private void setItemAsSound(int ctxItemPosition, int ringtoneType) {
		String extStoreState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(extStoreState)) {
			Toast.makeText(Audio478800.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (m_playlist == null) {
			Toast.makeText(Audio478800.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		// Checks run in order: storage mounted, playlist present, valid row, not a live stream,
		// and telephony when the sound is a ringtone. Each failure shows its own long toast and
		// stops.
		AudioItem item = null;
		if (m_playlist.isValidIndex(ctxItemPosition)) {
			item = m_playlist.getItem(ctxItemPosition);
		}
		if (item == null) {
			Toast.makeText(Audio478800.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream()) {
			Toast.makeText(Audio478800.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(Audio478800.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		// SetRingtoneService gets the item, the playlist folder and the sound type; it reports
		// back with RINGTONE_SET or ERROR broadcasts.
		Intent setRingtoneIntent = new Intent(Audio478800.this, SetRingtoneService.class);
		setRingtoneIntent.putExtra("com.example.audioplayer.SetRingtoneService.AUDIO_ITEM", item);
		setRingtoneIntent.putExtra("com.example.audioplayer.SetRingtoneService.AUDIO_FOLDER", m_playlist.folder);
		setRingtoneIntent.putExtra("com.example.audioplayer.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(setRingtoneIntent);
	}

	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			default:
				// Only the three RingtoneManager types have names. Every caller in this class
				// passes one of them.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons share one click listener, which tells them apart by the which argument. The
		// cancel listener covers back presses and touches outside the dialog.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Gives the service a freshly loaded playlist while keeping its current track. A service that
	 * plays a different playlist is left untouched.
	 */
	private void setManagerPlaylist(Playlist playlist) {
		if (m_audioService != null && playlist != null) {
			Playlist servicePlaylist = m_audioService.getPlaylist();
			// A service with no playlist simply gets the new one.
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				if (!servicePlaylist.isEqualTo(m_playlist)) {
					// A different playlist is playing, so the service is not changed at all.
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					// Carry the service's current track over to the new playlist
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is kept if it still points at the service's current
					// item. Otherwise the current item is looked up in the new list, first as an
					// item and then by URL. Example: the item at index 3 moved to row 5 after a
					// refresh, so indexOf gives 5.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), m_audioService.getCurrentItem())) {
						AudioItem current = m_audioService.getCurrentItem();
						if (current != null) {
							index = playlist.indexOf(current);
							if (index == -1) {
								index = playlist.indexOf(current.url);
							}
						} else {
							index = -1;
						}
					}
					// An index not found in the new list (-1) leaves its current index unchanged.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The new playlist takes on the service's playback state, so rows drawn from it
				// show the right status.
				playlist.playerState = m_audioService.getState();
			}
			m_audioService.setPlaylist(playlist);
			m_audioService.requestedTrack = 0;
		}
	}

	// **************************************************************************************
	// Inner classes
	// **************************************************************************************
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
	 * Handles the manager's results. LOADED and EXPANDED install the playlist, NOT_LOADED starts
	 * an expansion, and ERROR with ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.sampledev.musicplayer.Audio478800.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before m_playlist is replaced, so it compares the service against the
				// playlist the activity had before this broadcast.
				boolean shouldSetPlaylist = (
						m_audioService != null
								&& (m_audioService.getPlaylist() == null || m_audioService.getPlaylist().isSamePlaylist(m_playlist)));
				// The stored modes win over whatever modes the loaded file carried.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist p = Audio478800_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					m_playlist = p;
					m_playlist.repeatMode = repeat;
					m_playlist.shuffleMode = shuffle;
					// Reconcile with the service first, so refreshPlaylistView sees the service's
					// state when it decides whether to start a pending track.
					setManagerPlaylist(m_playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist is saved again, with the modes just applied.
					savePlaylist();
					// Hands the playlist over only when the service had none or was already
					// playing this playlist.
					if (shouldSetPlaylist) {
						m_audioService.setPlaylist(m_playlist);
						m_audioService.requestedTrack = 0;
					}
					updatePlayerUi();
					if (m_audioService != null) {
						if (isPlayingPlaylist()) {
							if (m_audioService.getState() == AudioService.State.Paused) {
								if (blinkTimer != null) {
									// Start blink timer
									blinkTimer.start();
								}
							}
						}
					}
				}
			} else if ("com.sampledev.musicplayer.Audio478800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was stored, so the playlist is built from resources. The
				// manager's PLAYLIST_EXPANDED reply returns here.
				expandPlaylist();
			} else if ("com.sampledev.musicplayer.Audio478800.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Only set the player's playlist if the service is bound and has no playlist,
				// or already plays this one.
				boolean setAfterBind = (
						m_audioService != null
								&& (m_audioService.getPlaylist() == null || m_audioService.getPlaylist().isSamePlaylist(m_playlist)));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist p = Audio478800_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					m_playlist = p;
					m_playlist.repeatMode = repeat;
					m_playlist.shuffleMode = shuffle;
					setManagerPlaylist(m_playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// No savePlaylist here: expandPlaylist already asked the manager to save after
					// expanding.
					if (setAfterBind) {
						m_audioService.setPlaylist(m_playlist);
						m_audioService.requestedTrack = 0;
					}
				}
				// Runs even when the manager returned no playlist, so the spinner never stays on.
				stopRefreshAnimation();
			} else if ("com.sampledev.musicplayer.Audio478800.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.sampledev.musicplayer.Audio478800.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.sampledev.musicplayer.PlaylistManager.extra.STATUS");
				if (status != null) {
					final PlaylistManagerStatus managerStatus = PlaylistManagerStatus.valueOf(status);
					// valueOf throws for a status name that is not a constant. Only an expansion
					// error changes the UI.
					switch (managerStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_SAVING:

						case ERROR_LOADING:

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		// Receives broadcasts from the AudioCacheService: a loaded cache is checked against the
		// files, other changes only redraw the rows.
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.example.audioplayer.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
				startCacheTask();
			} else if (m_recyclerView.getAdapter() != null) {
				m_recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		// This receiver receives broadcasts from the AudioService

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// If this activity's playlist isn't playing, ignore broadcasts from the service
			if (!isPlayingPlaylist()) { return; }

			// Ignored unless this activity's playlist is the one playing, per the guard above.
			if ("com.example.audioplayer.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.example.audioplayer.extra.STATE");
				intent.getIntExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
				// The state name in the extra must be one of the service's State constants.
				AudioService.State playerState = AudioService.State.valueOf(state);
				switch (playerState) {
					// Preparing shows pause at once and resets the position, so the controls react
					// before playback begins.
					case Preparing:
						if (m_audioService != null) { setTrackTitle(m_audioService.getNowPlayingText()); }
						updatePlayButtons(true);
						startTimeBlink();
						if (m_seekBar != null) { m_seekBar.setProgress(0); }
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updatePlayButtons(false);
						startTimeBlink();
						// A stopped player blanks the title unless it already reads no_track.
						if (m_statusText != null) {
							if (!m_statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
					case Playing:
						updatePlayerUi();
						updatePlayButtons(true);
						startTimeBlink();
						break;
					// Paused starts the time blink; Playing and Preparing stop it through
					// startTimeBlink.
					case Paused:
						updatePlayButtons(false);
						if (blinkTimer != null) {
							// Start blink timer
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				// After any state change the rows are redrawn and the cache status is checked
				// again, so the row marks for playing, paused and streaming follow the service.
				RecyclerView.Adapter adapter = m_recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				startCacheTask();
			} else if ("com.example.audioplayer.broadcast.POSITION_CHANGED".equals(action)) {
				if (m_seekBar != null) {
					int position = intent.getIntExtra("com.example.audioplayer.extra.SEEK_POSITION", 0);
					m_seekBar.setProgress(position);
					String text = TimeFormatter.format(position);
					setCurrentTimeText(text);
				}
			} else if ("com.example.audioplayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes no_track. While stopped, any other text blanks the title
				// unless it already reads no_track, matching the Stopped case above.
				String np = intent.getStringExtra("com.example.audioplayer.extra.NOW_PLAYING_TEXT");
				if (np == null || np.length() == 0) {
					np = getString(R.string.no_track);
				} else if (m_audioService != null && m_audioService.getState() == AudioService.State.Stopped) {
					if (m_statusText != null) {
						if (!m_statusText.equals(getString(R.string.no_track))) {
							np = "";
						}
					}
				}
				setTrackTitle(np);
			} else if ("com.example.audioplayer.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.example.audioplayer.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");
				if (message != null) { setTrackTitle(message); }
			}
		}
	}

	/**
	 * Cancels the previous task with interruption allowed. The old task checks isCancelled on each
	 * row and skips its redraw, so only the newest run updates the list.
	 */
	private void startCacheTask() {
		if (m_loadTask != null) {
			m_loadTask.cancel(true);
		}
		m_loadTask = new PlaylistCacheTask();
		m_loadTask.activity = this;
		m_loadTask.execute();
	}

	/**
	 * Checks every playlist row's cache entry against the files and, when bound, against the
	 * service's playback. Its result tells onPostExecute whether the list needs redrawing.
	 */
	final class PlaylistCacheTask extends AsyncTask<Object, Void, Boolean> {
		Audio478800 activity;

		@Override
		protected final void onCancelled() {
			return;
		}

		@Override
		protected final Boolean doInBackground(Object... params) {
			// Reads activity fields from the background thread; the activity field is assigned by
			// startCacheTask before execute.
			Playlist playlist = activity.m_playlist;
			boolean showDataChanged = false;
			if (playlist != null && activity.m_cacheService != null) {
				// When the cache is unavailable, every file counts as missing, so complete entries
				// are marked incomplete.
				boolean useCache = NetworkUtils.isCacheAvailable();
				boolean allowCaching = NetworkUtils.isDownloadAllowed();
				if (activity.m_audioService != null) {
					// Iterate through playlist, checking status against AudioService.
					boolean isPlaying = activity.m_playlist.isSamePlaylist(activity.m_audioService.getPlaylist());
					AudioItem playingItem;
					if (isPlaying) {
						playingItem = activity.m_audioService.getCurrentItem();
					} else {
						playingItem = AudioItem.empty();
					}
					int playlistSize = activity.m_playlist.size();
					for (int i = 0; i < playlistSize; ++i) {
						// Checked on each row, so a cancel from startCacheTask or onStop ends the
						// loop early.
						if (isCancelled()) { break; }
						AudioItem item = activity.m_playlist.getItem(i);
						if (item == null) { continue; }
						String itemPath = item.url;
						boolean isItemPlaying = item.isSameAs(playingItem);
						// Entries with the downloaded flag get their files checked. Queued and
						// playing statuses are corrected below.
						if (activity.m_cacheService.isDownloaded(itemPath)) {
							// If the item is known to be downloaded, check if the file actually exists
							// and fix the item if not.
							CacheItem metadata = activity.m_cacheService.getCacheItem(itemPath);
							// Complete but the file is gone: the entry becomes incomplete.
							if (metadata.complete) {
								boolean fileExists = (useCache && activity.isCachedFileAvailable(metadata.fileName));
								if (!fileExists) {
									activity.m_cacheService.setComplete(itemPath, false);
									showDataChanged = true;
								}
							} else {
								// Marked downloaded but not complete: an existing file completes
								// it, and a missing one resets the status to NONE.
								if (metadata.status == CacheItem.Status.DOWNLOADED) {
									boolean fileExists = (useCache && activity.isCachedFileAvailable(metadata.fileName));
									if (fileExists) {
										activity.m_cacheService.setComplete(itemPath, true);
									} else {
										activity.m_cacheService.setStatus(itemPath, CacheItem.Status.NONE);
									}
									showDataChanged = true;
								}
							}
							CacheItem.Status state = metadata.status;
							// Re-enqueue queued items in case they have yet to be downloaded.
							if (allowCaching && state == CacheItem.Status.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.m_cacheService.enqueueDownload(item.url);
								}
							}
							else if (state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING || state == CacheItem.Status.PAUSED) {
								// if the item isn't the same as the one the service is playing, or the service has stopped...
								if (!isPlaying || !isItemPlaying || activity.m_audioService.isStopped()) {
									activity.m_cacheService.setStatus(itemPath, CacheItem.Status.STOPPED);
									showDataChanged = true;
								}
							}
						}
						// The service's current item gets STREAMING or PLAYING while playing, and
						// PAUSED while paused.
						if (isPlaying && isItemPlaying) {
							CacheItem.Status state;
							if (activity.m_audioService.isPlaying()) {
								if (activity.m_audioService.isStreaming()) {
									state = CacheItem.Status.STREAMING;
								} else {
									state = CacheItem.Status.PLAYING;
								}
							} else if (activity.m_audioService.isPaused()) {
								state = CacheItem.Status.PAUSED;
							} else {
								// A preparing item keeps its cache status.
								continue;
							}
							// Written on every pass for the current item, so a redraw is always
							// requested while something of this playlist is playing or paused.
							activity.m_cacheService.setStatus(itemPath, state);
							showDataChanged = true;
						}  // if (isPlaying && isItemPlaying)
					} // for

				} else {  // if (m_audioService != null)
					// Iterate through the playlist and simply make sure everything currently marked
					// 'downloaded' is actually there
					int playlistSize = activity.m_playlist.size();
					// Without a service, only the files are checked. Playback statuses are left as
					// they are.
					for (int i = 0; i < playlistSize; ++i) {
						if (isCancelled()) { break; }
						AudioItem item = activity.m_playlist.getItem(i);
						if (item == null) { continue; }
						String filePath = item.url;
						if (activity.m_cacheService.isDownloaded(filePath)) {
							// If the item is known to be downloaded, check if the file actually exists
							// and fix the item if not.
							CacheItem metadata = activity.m_cacheService.getCacheItem(filePath);
							if (metadata.complete) {
								boolean fileExists = (useCache && activity.isCachedFileAvailable(metadata.fileName));
								if (!fileExists) {
									activity.m_cacheService.setComplete(filePath, false);
									showDataChanged = true;
								}
							} else {
								if (metadata.status == CacheItem.Status.DOWNLOADED) {
									boolean fileExists = (useCache && activity.isCachedFileAvailable(metadata.fileName));
									if (fileExists) {
										activity.m_cacheService.setComplete(filePath, true);
									} else {
										activity.m_cacheService.setStatus(filePath, CacheItem.Status.NONE);
									}
									showDataChanged = true;
								}
							}
						}
					}
				}
			}
			// True when any entry changed.
			return showDataChanged;
		}

		@Override
		protected final void onPostExecute(Boolean showData) {
			// Runs on the UI thread. A cancelled or unchanged run does not redraw.
			if (!isCancelled() && showData) {
				if (activity.m_recyclerView != null) {
					RecyclerView.Adapter fileListAdapter = activity.m_recyclerView.getAdapter();
					if (fileListAdapter != null) {
						fileListAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) { return; }
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses the action's group id and the row position as its item id;
	 * onContextItemSelected reads both back. An invalid row gets no menu at all.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (m_playlist == null || !m_playlist.isValidIndex(position)) {
			return;
		}
		AudioItem trackItem = m_playlist.getItem(position);
		if (trackItem != null) {
			menu.setHeaderTitle(trackItem.title);
			// Track info is offered only when the row has an item. Otherwise a generic title is
			// used.
			menu.add(CTX_GET_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (CAN_SET_RINGTONE) {
			// The ringtone entry appears only on devices with telephony, matching the check in
			// setItemAsSound.
			if (hasTelephony()) {
				menu.add(CTX_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (CAN_CHANGE_NOTIFICATION) {
			menu.add(CTX_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (CAN_SET_ALARM) {
			menu.add(CTX_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (CAN_SHARE_SOUND) {
			menu.add(CTX_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio478800_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return EVENT_TYPE_AUDIO;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return s_parentNavigator.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			// Returning from the settings screen: if writing is now allowed, the
			// storage-permission step follows. Otherwise the pending target is dropped.
			if (canWriteSettings()) {
				if (m_permissionResultCtx != -1 && m_permissionResultIndex != -1) {
					setRingtoneWithPermission(m_permissionResultCtx, m_permissionResultIndex);
				}
			} else {
				m_permissionResultCtx = -1;
				m_permissionResultIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Second permission step, for external storage. The context id is used as the request code so
	 * onRequestPermissionsResult knows which sound type to set.
	 */
	private void setRingtoneWithPermission(int currentContext, int index) {
		m_permissionResultCtx = currentContext;
		m_permissionResultIndex = index;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= android.content.pm.PackageManager.PERMISSION_GRANTED)
		{
			// After an earlier denial, a confirm dialog explains the request. OK asks for the
			// permission, and any other choice or a cancel clears the target.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
										Audio478800.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										m_permissionResultCtx);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// If the user declines, clear permission result target
								m_permissionResultCtx = -1;
								m_permissionResultIndex = -1;
								break;
						}

					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Clear permission result target
						m_permissionResultCtx = -1;
						m_permissionResultIndex = -1;
					}
				});
			} else {
				// The first request goes straight to the system prompt.
				ActivityCompat.requestPermissions(
						this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						currentContext);
			}
		}
		else
		{
			// Permission has already been granted
			switch (currentContext) {
				// Permission is already held, so the sound is set at once and the target is
				// cleared.
				case CTX_RINGTONE:
					setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case CTX_NOTIFICATION:
					setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CTX_ALARM:
					setItemAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			m_permissionResultCtx = -1;
			m_permissionResultIndex = -1;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) { return; }
		int id = view.getId();
		// Play always gives the service this playlist and starts the current index, or 0 when
		// there is no playlist.
		if (id == R.id.play) {
			if (m_audioService != null) {
				m_audioService.setPlaylist(m_playlist);
				m_audioService.requestedTrack = 0;
				Intent intent = new Intent(m_audioService.getPlayAction(), null,
						Audio478800.this, m_audioService.getClass());
				intent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", m_playlist != null ? m_playlist.getCurrentIndex() : 0);
				intent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (m_audioService != null) {
				startService(new Intent(m_audioService.getPauseAction(),
						null,
						Audio478800.this,
						m_audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (m_audioService != null) {
				startService(new Intent(m_audioService.getStopAction(),
						null,
						Audio478800.this,
						m_audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// Previous and next go through the service only while it plays this playlist.
			// Otherwise just the playlist cursor moves and the rows are redrawn, without starting
			// playback.
			boolean playingTrack = isPlayingPlaylist();
			if (playingTrack) {
				startService(new Intent(m_audioService.getPreviousAction(),
						null,
						Audio478800.this,
						m_audioService.getClass()));
			} else {
				if (m_playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} else {
					m_playlist.previous();
					RecyclerView.Adapter adapter = m_recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		} else if (id == R.id.next) {
			boolean playingTrack = isPlayingPlaylist();
			if (playingTrack) {
				startService(new Intent(m_audioService.getNextAction(),
						null,
						Audio478800.this,
						m_audioService.getClass()));
			} else {
				if (m_playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} else {
					m_playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = m_recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button toggles between the two modes and shows a toast.
			Playlist.ShuffleMode currentMode = getShuffleMode();

			if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
			Playlist.RepeatMode currentMode = getRepeatMode();
			switch (currentMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		// An item id of -1 is passed to the superclass untouched.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int ctx = item.getGroupId();
		boolean processed = true;
		switch (ctx) {
			// Setting a sound needs write-settings first, then storage permission, so each sound
			// entry starts with the first check that applies.
			case CTX_RINGTONE:
				// Setting a sound needs WRITE_SETTINGS (API level >= 23) and WRITE_EXTERNAL_STORAGE.
				if (CAN_SET_RINGTONE) {
					if (!canWriteSettings()) {
						requestWriteSettings(CTX_RINGTONE, index);
					} else {
						setRingtoneWithPermission(CTX_RINGTONE, index);
					}
				}
				break;
			case CTX_NOTIFICATION:
				if (CAN_CHANGE_NOTIFICATION) {
					if (!canWriteSettings()) {
						requestWriteSettings(CTX_NOTIFICATION, index);
					} else {
						setRingtoneWithPermission(CTX_NOTIFICATION, index);
					}
				}
				break;
			case CTX_ALARM:
				if (CAN_SET_ALARM) {
					if (!canWriteSettings()) {
						requestWriteSettings(CTX_ALARM, index);
					} else {
						setRingtoneWithPermission(CTX_ALARM, index);
					}
				}
				break;
			case CTX_SHARE:
				if (CAN_SHARE_SOUND) {
					Intent shareIntent = null;
					if (m_playlist != null) {
						AudioItem item2 = m_playlist.getItem(index);
						if (item2 != null) {
							String shareString = formatTrackText(item2);
							// A row without usable text shares the app name instead.
							if (shareString.length() == 0) {
								shareString = getString(R.string.listening_to, AppInfo.getAppName(this, m_defaultColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Both ids play the chosen row.
			case CTX_PLAY:
			case CTX_PREV:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case CTX_PAUSE:
				if (m_audioService != null && m_playlist != null) {
					boolean playingCurrentPlaylist = m_playlist.isSamePlaylist(m_audioService.getPlaylist());
					boolean isItemIndex = m_playlist.isCurrentIndex(index);
					// Pause and stop act only on the current row of the playlist the service is
					// playing, so they cannot pause or stop another screen's playback.
					if (playingCurrentPlaylist && isItemIndex) {
						m_audioService.requestedTrack = 0;
						m_audioService.setAutoPlay(false);
						Intent pauseIntent = new Intent(m_audioService.getPauseAction(), null, this, m_audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case CTX_STOP:
				if (m_audioService != null && m_playlist != null) {
					boolean playingCurrentPlaylist = m_playlist.isSamePlaylist(m_audioService.getPlaylist());
					boolean isItemIndex = m_playlist.isCurrentIndex(index);
					if (playingCurrentPlaylist && isItemIndex) {
						m_audioService.requestedTrack = 0;
						m_audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(m_audioService.getStopAction(), null, this, m_audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			case CTX_SEEK:
				if (m_audioService != null && m_playlist != null) {
					boolean playingCurrentPlaylist = m_playlist.isSamePlaylist(m_audioService.getPlaylist());
					boolean isItemIndex = m_playlist.isCurrentIndex(index);
					boolean updChange = false;
					// For the playing row, the service seeks to 0 and the cache's stored position
					// is reset. For any other row, only the stored position is reset, and only
					// when the cache is bound.
					if (playingCurrentPlaylist && isItemIndex) {
						m_audioService.requestedTrack = 0;
						m_audioService.setAutoPlay(false);
						m_audioService.seekTo(0);
						if (m_cacheService != null) {
							m_cacheService.setPlaybackPosition(m_playlist.getItemUri(index), 0);
						}
						updChange = true;
					} else if (m_cacheService != null) {
						m_cacheService.setPlaybackPosition(m_playlist.getItemUri(index), 0);
						updChange = true;
					}
					if (updChange) {
						RecyclerView.Adapter fileListAdapter = m_recyclerView.getAdapter();
						if (fileListAdapter != null) {
							fileListAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case CTX_GET_INFO:
				if (m_playlist != null) {
					AudioItem item2 = m_playlist.getItem(index);
					if (item2 != null) {
						if (INCLUDE_TRACK_INFO) {
							item2.type.isLiveStream();
							// onPrepareDialog reads m_pendingItem and starts the fetch that
							// belongs to this item.
							m_pendingItem = item2;
							// #showDialog will trigger a call to #onPrepareDialog,
							// which will get the track info for m_pendingItem
							this.showDialog(DIALOG_GET_INFO);
						}

					}
				}
				break;
			// Download, then play: the play request is wrapped in a PendingIntent that the cache
			// service fires when the file is ready.
			case CTX_CACHE:
				// Download the item, then play it
				if (m_playlist != null) {
					AudioItem item2 = m_playlist.getItem(index);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from RequestCodes.next, so
						// the play and load intents are separate entries.
						int playRequestCode = RequestCodes.next();
						Playlist current = m_playlist;
						String title = item2.title;
						Intent playIntent = new Intent("com.example.audioplayer.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
						if (current != null) {
							playIntent.putExtra("com.example.audioplayer.extra.PLAYLIST_ID", current.id);
						}
						playIntent.putExtra("com.example.audioplayer.extra.PLAYLIST_MANAGER_PREFIX", Audio478800_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) { playIntent.putExtra("com.example.audioplayer.extra.TITLE", title); }
						// A PendingIntent that reloads the saved playlist travels with the play
						// request, together with the playlist id and the manager prefix.
						Intent loadIntent = Audio478800_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
						PendingIntent loadPending = PendingIntent.getService(this,
								RequestCodes.next(),
								loadIntent,
								0);
						playIntent.putExtra("com.example.audioplayer.extra.PLAYLIST_LOAD_INTENT", loadPending);

						PendingIntent playPending = PendingIntent.getService(this,
								playRequestCode,
								playIntent,
								0);
						// When the cache service is not bound, a DOWNLOAD action with the autoplay
						// extras is sent instead. A null PendingIntent shows an error toast.
						if (playPending != null) {
							if (m_cacheService != null) {
								m_cacheService.download(item2.url, false, true, playPending);
							} else {
								Intent cacheIntent = new Intent("com.example.audioplayer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.example.audioplayer.extra.FROM_URI", item2.url);
								cacheIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT", playPending);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Downloads without playing: enqueued directly when bound, otherwise sent as a
			// DOWNLOAD intent with autoplay off. Downloadable, non-live items only.
			case CTX_DOWNLOAD:
				// Start downloading the item without playing it
				if (m_playlist != null) {
					AudioItem item2 = m_playlist.getItem(index);
					if (item2 != null) {
						if (item2.isDownloadable() && !item2.type.isLiveStream()) {
							if (m_cacheService != null) {
								m_cacheService.enqueueDownload(item2.url);
							} else {
								Intent cacheIntent = new Intent("com.example.audioplayer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.example.audioplayer.extra.FROM_URI", item2.url);
								cacheIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; there is no intent fallback.
			case CTX_CANCEL_DOWNLOAD:
				if (m_playlist != null && m_cacheService != null) {
					AudioItem item2 = m_playlist.getItem(index);
					if (item2 != null) {
						m_cacheService.cancelDownload(item2.url);
					}
				}
				break;
			// Deletes the cached file, either directly or through a DELETE intent when the service
			// is not bound.
			case CTX_DELETE:
				// Delete the audio file.
				if (m_playlist != null) {
					AudioItem item2 = m_playlist.getItem(index);
					if (item2 != null) {
						if (m_cacheService != null) {
							m_cacheService.deleteCached(item2.url);
						} else {
							Intent deleteIntent = new Intent("com.example.audioplayer.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.example.audioplayer.extra.FROM_URI", item2.url);
							startService(deleteIntent);
						}
					}
				}
				break;
			default:
				processed = false;
				break;
		}
		// Unknown groups fall through to the superclass.
		return processed ? true : super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio478800_activity_title);

		// The controls layout is inflated into the stub before any control lookup, so the
		// findViewById calls below can find the buttons.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID as the inflated id keeps the inflated root's own id.
			int intId = View.NO_ID;
			controlsStub.setInflatedId(intId);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}
		// The recycler and its layout manager exist before any playlist arrives, because
		// refreshPlaylistView and savePlaybackState both use them.
		m_recyclerView = (RecyclerView) findViewById(R.id.recycler);
		m_recyclerView.setHasFixedSize(true);
		m_layoutManager = new LinearLayoutManager(this);
		m_recyclerView.setLayoutManager(m_layoutManager);

		if (m_defaultColor == Color.WHITE) {
			m_defaultColor = AppInfo.getAppNameRes(this);
		}

		// True if track info was showing or being fetched when the state was saved
		boolean trackInfoActive;
		// Restore instance state, if applicable
		if (savedInstanceState != null) {
			// Track info counts as active when the dialog was showing or a fetch was pending when
			// the state was saved.
			boolean showingDialog = savedInstanceState.getBoolean(INSTANCE_STATE_SHOWING_DIALOG);
			trackInfoActive = showingDialog;
			this.m_showingTrackInfo = (INCLUDE_TRACK_INFO && showingDialog);
			m_lastBadHtml = savedInstanceState.getString(INSTANCE_STATE_BAD_HTML);
			m_pendingItem = savedInstanceState.getParcelable(INSTANCE_STATE_GETTING_INFO_ITEM);
			if (m_pendingItem != null) { trackInfoActive = true; }
			m_trackInfoTitle = savedInstanceState.getString(INSTANCE_TRACK_INFO_TITLE);
			m_trackInfoAlbum = savedInstanceState.getString(INSTANCE_TRACK_INFO_ALBUM);
			m_trackInfoArtist = savedInstanceState.getString(INSTANCE_TRACK_INFO_ARTIST);
			m_trackInfoYear = savedInstanceState.getString(INSTANCE_TRACK_INFO_YEAR);
			m_trackInfoShoutcast = savedInstanceState.getString(INSTANCE_TRACK_INFO_SHOUTCAST);
			m_trackInfoDescription = savedInstanceState.getString(INSTANCE_TRACK_INFO_DESCRIPTION);
			m_trackInfoScrollY = savedInstanceState.getInt(INSTANCE_TRACK_INFO_SCROLL_Y, 0);
			m_statusText = savedInstanceState.getString(INSTANCE_STATUS_TEXT);
			// The saved title is put back into the view at once.
			if (m_statusText != null) { setTrackTitle(m_statusText); }
			m_progressRunning = savedInstanceState.getBoolean(INSTANCE_PROGRESS_RUNNING);
			m_needRefreshAction = savedInstanceState.getBoolean(INSTANCE_NEED_REFRESH_ACTION);
			m_playlistExpandable = savedInstanceState.getBoolean(INSTANCE_PLAYLIST_EXPANDABLE);
		} else {
			trackInfoActive = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent, so no row is played on launch.
			m_autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		m_startPlaybackPending = false;

		// Only starts a load when the manager is not already busy with one. Otherwise the pending
		// broadcast will bring the playlist once the receivers are registered in onStart.
		if (!Audio478800_PlaylistManager.isLoading(this)) {
			m_playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio478800_track_types,
					R.array.Audio478800_track_files);
			// If any of the tracks are expandable, load the saved playlist and show the refresh action.
			if (m_playlistExpandable) {
				m_needRefreshAction = true;
				// 86,400,000 ms is 24 hours. With track info active, a max age of 0 is passed
				// instead.
				long twentyFourHours = 86400000;
				long maxAgeMillis = twentyFourHours;
				if (m_showingTrackInfo || trackInfoActive) {
					maxAgeMillis = 0;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				// Nothing to expand, so the playlist is built synchronously from the four arrays,
				// given the stored modes, and shown at once without the manager.
				final Playlist.PlaylistExpander info = new Playlist.PlaylistExpander(this);
				info.path = "Audio478800/playlist_909264_495624_478800";
				Playlist.PlaylistExpander loaded = info.addTracks(this,
						R.array.Audio478800_track_files,
						R.array.Audio478800_track_titles,
						R.array.Audio478800_track_descriptions,
						R.array.Audio478800_track_types);
				loaded.updateMode = Playlist.UpdateMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClass = this.getClass().getName();
				m_playlist = loaded.build();
				refreshPlaylistView();
			}

		} else {
			// While recreated during a load, the restored values are kept. Only a fresh start
			// computes the expandable flag again.
			if (savedInstanceState == null) {
				m_playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio478800_track_types,
						R.array.Audio478800_track_files);
				m_needRefreshAction = m_playlistExpandable;
			}

			// If the manager is expanding, the spinner is resumed, or left owed until the menu
			// exists.
			if (Audio478800_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		}
		// The volume keys control the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			m_displayRotation = display.getRotation();
		}
		// White means no swatch yet. onToolbarSwatchReady tints the controls again later.
		applyThemeColors(Color.WHITE);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog progress;
		switch (id) {
			case DIALOG_TRACK_INFO:
				// The dialog's view is kept in a field so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll offset. OK and cancel both clear the
				// showing flag.
				m_trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(m_trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								m_showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								m_showingTrackInfo = false;
							}
						}).create();
			case DIALOG_GET_INFO:
				progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling stops the fetch, forgets the item and removes the dialog so it is
				// built fresh next time. Without a task, cancelling does nothing else.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (m_pendingTask != null) {
							m_pendingTask.cancel(true);
							m_pendingTask = null;
							m_pendingItem = null;
							Audio478800.this.removeDialog(DIALOG_GET_INFO);
						}
					}
				});
				return progress;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is always shown as an action with its own icon.
		if (SHARE_ACTION_DEFAULT) {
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
		// The refresh entry stays only when expandable. If the spinner is owed, it starts now that
		// the item exists.
		if (m_needRefreshAction) {
			m_refreshAction = menu.findItem(R.id.refresh);
			if (m_progressRunning) {
				updateRefreshAction();
			}
		} else {
			m_refreshAction = null;
			menu.removeItem(R.id.refresh);
		}
		// Passes the inflater and the menu to the base activity's own overload.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels the metadata fetch and drops the service reference, so late callbacks find nothing
	 * to act on.
	 */
	@Override
	protected void onDestroy() {
		if (m_pendingTask != null) {
			m_pendingTask.cancel(true);
			m_pendingTask = null;
		}
		m_pendingItem = null;
		m_audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		boolean handled = true;
		switch (itemId) {
			case R.id.goto_current_track:
				// Scrolls only to a valid current index; otherwise it shows no_current_track.
				if (m_playlist != null && m_playlist.isValidIndex(m_playlist.getCurrentIndex()))
					m_layoutManager.scrollToPosition(m_playlist.getCurrentIndex());
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// Saves the scroll position, then rebuilds the playlist. The spinner runs until the
			// EXPANDED broadcast.
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// The shuffle and repeat entries change the mode silently. They return unhandled so
			// the superclass also sees them; for repeat this happens only when there is no
			// playlist.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (m_playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (m_playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (m_playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.share: {
				String shareText = "";
				// Share text prefers the service's now-playing text plus the web URL of its
				// current track, then the playlist's current item, and finally the app name.
				if (m_audioService != null && m_audioService.isPrepared()) {
					String statusText = m_audioService.getNowPlayingText();
					if (statusText != null && statusText.length() > 0 && !statusText.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, statusText);
					}

					AudioItem currentTrack = m_audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.hasWebUrl()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentTrack.url;
					}
				} else if (m_playlist != null && m_playlist.getCurrentIndex() != -1) {
					AudioItem currentTrack = m_playlist.getCurrentItem();
					shareText = formatTrackText(currentTrack);
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, m_defaultColor));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				break;
			}
			case R.id.stop:
				if (m_audioService != null) {
					startService(new Intent(m_audioService.getStopAction(),
							null,
							Audio478800.this,
							m_audioService.getClass()));
				}
				break;
			default:
				// Didn't handle the item selection; try the superclass
				handled = false;
				break;
		}
		return handled ? true : super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Stores the scroll row, state and index each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		m_retaining = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (INCLUDE_TRACK_INFO) {
					// Each field fills its text and shows its heading and divider, or hides all
					// three when the field is null or empty.
					if (m_showingTrackInfo && m_trackInfoView != null) {
						TextView titleTextView = (TextView) m_trackInfoView.findViewById(R.id.title_text);
						if (titleTextView != null) {
							titleTextView.setText((m_trackInfoTitle != null && m_trackInfoTitle.length() > 0) ? m_trackInfoTitle : getString(R.string.track_has_no_title));
						}

						View artistHeading = m_trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = m_trackInfoView.findViewById(R.id.artist_line);
						TextView artistTextView = (TextView) m_trackInfoView.findViewById(R.id.artist_text);
						if (m_trackInfoArtist != null && m_trackInfoArtist.length() > 0) {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.VISIBLE);
							}
							if (artistTextView != null) {
								artistTextView.setText(m_trackInfoArtist);
								artistTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.GONE);
							}
							if (artistLine != null) {
								artistLine.setVisibility(View.GONE);
							}
							if (artistTextView != null) {
								artistTextView.setVisibility(View.GONE);
							}
						}

						View albumHeading = m_trackInfoView.findViewById(R.id.album_heading);
						View albumLine = m_trackInfoView.findViewById(R.id.album_line);
						TextView albumTextView = (TextView) m_trackInfoView.findViewById(R.id.album_text);
						if (m_trackInfoAlbum != null && m_trackInfoAlbum.length() > 0) {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}
							if (albumTextView != null) {
								albumTextView.setText(m_trackInfoAlbum);
								albumTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}
							if (albumLine != null) {
								albumLine.setVisibility(View.GONE);
							}
							if (albumTextView != null) {
								albumTextView.setVisibility(View.GONE);
							}
						}

						View yearHeading = m_trackInfoView.findViewById(R.id.year_heading);
						View yearLine = m_trackInfoView.findViewById(R.id.year_line);
						TextView yearTextView = (TextView) m_trackInfoView.findViewById(R.id.year_text);
						if (m_trackInfoYear != null && m_trackInfoYear.length() > 0) {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}
							if (yearTextView != null) {
								yearTextView.setText(m_trackInfoYear);
								yearTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}
							if (yearLine != null) {
								yearLine.setVisibility(View.GONE);
							}
							if (yearTextView != null) {
								yearTextView.setVisibility(View.GONE);
							}
						}

						View shoutcastHeading = m_trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = m_trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastTextView = (TextView) m_trackInfoView.findViewById(R.id.shoutcast_text);
						if (m_trackInfoShoutcast != null && m_trackInfoShoutcast.length() > 0) {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if (shoutcastTextView != null) {
								shoutcastTextView.setText(m_trackInfoShoutcast);
								shoutcastTextView.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastLine != null) {
								shoutcastLine.setVisibility(View.GONE);
							}
							if (shoutcastTextView != null) {
								shoutcastTextView.setVisibility(View.GONE);
							}
						}

						View descriptionHeading = m_trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = m_trackInfoView.findViewById(R.id.description_line);
						final TextView descriptionTextView = (TextView) m_trackInfoView.findViewById(R.id.description_text);
						if (m_trackInfoDescription != null && m_trackInfoDescription.length() > 0) {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if (descriptionTextView != null) {
								descriptionTextView.setText(m_trackInfoDescription);
								descriptionTextView.setVisibility(View.VISIBLE);
								// Scroll the ScrollView to the saved location, or 0 by default
								final ScrollView scrollView = (ScrollView) m_trackInfoView.findViewById(R.id.scrollview);
								// The scroll is posted so it runs after the dialog is laid out;
								// the saved offset is restored or, by default, 0.
								if (scrollView != null) {
									scrollView.post(new Runnable() {
										public void run() {
											scrollView.scrollTo(0,  m_trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (descriptionHeading != null) {
								descriptionHeading.setVisibility(View.GONE);
							}
							if (descriptionLine != null) {
								descriptionLine.setVisibility(View.GONE);
							}
							if (descriptionTextView != null) {
								descriptionTextView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			case DIALOG_GET_INFO:
				// With no pending item, an error runnable is posted instead.
				if (m_pendingItem == null) {
					if (m_handler != null) {
						m_handler.post(new Audio478800_TrackInfoError(this));
					}
					return;
				}
				if (m_pendingItem.type.isLiveStream()) {
					// A live stream fetches stream metadata unless its URL matches the last bad
					// value. In that case empty metadata is shown right away.
					if (isNewStatus(m_pendingItem.url)) {
						final AudioItem item = m_pendingItem;
						StreamMetadataTask.ItemCallback callback = new Audio478800_StreamMetadataCallback(this, item);
						StreamMetadataTask pendingStreamTask = new StreamMetadataTask(callback);
						this.m_pendingTask = pendingStreamTask;
						String uri = item.url;
						pendingStreamTask.execute(new String[] { uri });
					} else {
						showTrackInfo(m_pendingItem, TrackMetadata.empty());
					}
				} else {
					final AudioItem item = m_pendingItem;
					TrackInfoCallback callback = new Audio478800_TrackInfoCallback(this, item);
					// Asset items are opened from the app's assets, inside the playlist folder
					// when one is set. Example: folder "sounds" and URL "a.mp3" give
					// "sounds/a.mp3".
					if (item.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(callback);
						m_pendingTask = assetTask;
						try {
							String fileName = item.url;
							String folder = m_playlist.folder;
							if (folder != null && !"".equals(folder)) {
								fileName = folder + "/" + fileName;
							}
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName)});
						} catch (IOException e) {
							// A file that cannot be opened still shows the basic info, posted to
							// the UI thread.
							e.printStackTrace();
							// Clear the pending task & item, and go with default track info
							m_pendingTask = null;
							m_pendingItem = null;
							if (m_handler != null) {
								m_handler.post(new Audio478800_ShowItemInfo(this, item));
							}
						}
					} else {
						// Other items have their metadata fetched from their URL.
						MetadataFetchTask networkTask = new MetadataFetchTask(callback);
						m_pendingTask = networkTask;
						String fileName = item.url;
						networkTask.execute(new String[] { fileName });
					}
				}
				break;
			default:
				break;
		}
		return;
	}

	void showTrackInfo(final AudioItem item, final TrackMetadata result) {
		// Clears the pending state at once, so a cancel arriving while the display is queued finds
		// no task.
		m_pendingTask = null;
		m_pendingItem = null;
		if (m_handler != null) {
			m_handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GET_INFO);
					String shoutcast = "";
					// The shared empty instance means there is no stream metadata; then only the
					// item title is shown.
					if (result != null && result != TrackMetadata.empty()) {
						String sep = System.getProperty("line.separator");
						// A stream title is appended after a blank line. Example: "Radio" and
						// "Live" give "Radio", an empty line, then "Live".
						m_trackInfoTitle = (result.getStreamTitle().length() > 0) ? item.title + sep + sep + result.getStreamTitle() : item.title;
						String onlineStatus = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String currentListeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners, result.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners, result.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, result.bitrate);
						// Five lines: online status, current and unique listeners, peak, maximum,
						// bitrate.
						shoutcast = onlineStatus + sep + currentListeners + sep + peakListeners + sep + maxListeners + sep + bitrate;
					} else {
						m_trackInfoTitle = item.title;
					}
					m_trackInfoShoutcast = shoutcast;
					m_trackInfoArtist = "";
					m_trackInfoAlbum = "";
					m_trackInfoYear = "";
					m_trackInfoDescription = item.description;
					m_trackInfoScrollY = 0;
					m_showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewStatus(item.url);
				}
			});
		}
	}

	/**
	 * Shows file metadata. An empty title falls back to the item's title, and no stream block is
	 * shown.
	 */
	private void showFileTrackInfo(AudioItem item, String title, String artist, String album, String year) {
		removeDialog(DIALOG_GET_INFO);
		m_trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
		m_trackInfoArtist = artist;
		m_trackInfoAlbum = album;
		m_trackInfoYear = year;
		m_trackInfoShoutcast = "";
		m_trackInfoDescription = item.description;
		m_trackInfoScrollY = 0;
		m_showingTrackInfo = true;
		showDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * False for null or for the URL last recorded as bad. Otherwise true.
	 */
	private boolean isNewStatus(String message) {
		// True unless this is the status last noted as bad
		return (message != null && !message.equals(m_lastBadHtml));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				// Ticks the entry that matches the stored mode each time the menu is about to be
				// shown.
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The request code is the context group id passed earlier, so each case sets its own sound
		// type for the stored index.
		switch (requestCode) {
			case CTX_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					// Permission granted, continue setting ringtone
					setItemAsSound(m_permissionResultIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case CTX_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					// Permission granted, continue setting notification sound
					setItemAsSound(m_permissionResultIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case CTX_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					// Permission granted, continue setting alarm sound
					setItemAsSound(m_permissionResultIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The target is cleared after every result, granted or not.
		m_permissionResultCtx = -1;
		m_permissionResultIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on return: after EXPANDED the playlist is
		// expanded again, and after SAVED it is loaded with the 24-hour limit.
		if (m_playlistExpandable) {
			AdManager.onActivityRestart();
			final PlaylistManagerStatus state = Audio478800_PlaylistManager.getStatus(this);
			if (state == PlaylistManagerStatus.EXPANDED) {
				expandPlaylist();
			} else if (state == PlaylistManagerStatus.SAVED) {
				loadPlaylist(86400000L);
			}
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
	public Object onRetainCustomNonConfigurationInstance() {
		// Intercept this to be able to set m_retaining directly in the activity
		m_retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outStateBundle) {
		super.onSaveInstanceState(outStateBundle);
		// The pending item is saved only when a fetch is running, and onCreate treats its presence
		// as active track info.
		if (m_pendingItem != null) { outStateBundle.putParcelable(INSTANCE_STATE_GETTING_INFO_ITEM, m_pendingItem); }
		outStateBundle.putString(INSTANCE_STATE_BAD_HTML, m_lastBadHtml);
		outStateBundle.putBoolean(INSTANCE_STATE_SHOWING_DIALOG, this.m_showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing. Otherwise the
		// key is absent and the restore uses 0.
		if (m_showingTrackInfo) {
			if (m_trackInfoView != null) {
				View trackInfoScrollView = m_trackInfoView.findViewById(R.id.scrollview);
				if (trackInfoScrollView != null) {
					m_trackInfoScrollY = trackInfoScrollView.getScrollY();
					outStateBundle.putInt(INSTANCE_TRACK_INFO_SCROLL_Y, m_trackInfoScrollY);
				}
			}
		}
		outStateBundle.putString(INSTANCE_TRACK_INFO_TITLE, m_trackInfoTitle);
		outStateBundle.putString(INSTANCE_TRACK_INFO_ALBUM, m_trackInfoAlbum);
		outStateBundle.putString(INSTANCE_TRACK_INFO_ARTIST, m_trackInfoArtist);
		outStateBundle.putString(INSTANCE_TRACK_INFO_YEAR, m_trackInfoYear);
		outStateBundle.putString(INSTANCE_TRACK_INFO_SHOUTCAST, m_trackInfoShoutcast);
		outStateBundle.putString(INSTANCE_TRACK_INFO_DESCRIPTION, m_trackInfoDescription);
		outStateBundle.putBoolean(INSTANCE_PROGRESS_RUNNING, m_progressRunning);
		outStateBundle.putBoolean(INSTANCE_NEED_REFRESH_ACTION, m_needRefreshAction);
		outStateBundle.putBoolean(INSTANCE_PLAYLIST_EXPANDABLE, m_playlistExpandable);
		outStateBundle.putString(INSTANCE_STATUS_TEXT, m_statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Grab user preference of audio player type.
		m_playerType = PodcastPreferences.getPlayerType(this);

		// Binds once with the START action; onServiceConnected then sets up the playlist and the
		// controls.
		if (!m_serviceBound && !m_serviceBindRequested) {
			m_serviceBindRequested = true;
			// Bind to AudioService to control playback
			Intent intent = new Intent("com.example.audioplayer.audio.action.START", null, Audio478800.this, AudioService.class);
			intent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
			bindService(intent, m_playerConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are registered only when null. onStop unregisters them and resets the fields,
		// so each start registers exactly one of each.
		if (m_audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.example.audioplayer.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.example.audioplayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.example.audioplayer.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.example.audioplayer.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.example.audioplayer.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			m_audioServiceReceiver = new AudioServiceReceiver();
			if (m_audioServiceReceiver != null) {
				m_broadcastManager.registerReceiver(m_audioServiceReceiver, audioServiceFilter);
			}
		}

		if (!m_cacheBound) {
			Intent intent = new Intent("com.example.audioplayer.AudioCache.action.START", null, Audio478800.this, AudioCacheService.class);
			// The cache service is started before it is bound, so it keeps running after onStop
			// unbinds.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (m_cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.example.audioplayer.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.example.audioplayer.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.example.audioplayer.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.example.audioplayer.AudioCache.broadcast.LOADED");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			m_cacheReceiver = new AudioCacheServiceReceiver();
			m_broadcastManager.registerReceiver(m_cacheReceiver, cacheFilter);
		}

		if (m_ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.example.audioplayer.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.example.audioplayer.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			m_ringtoneReceiver = new SetRingtoneReceiver();
			if (m_ringtoneReceiver != null) {
				m_broadcastManager.registerReceiver(m_ringtoneReceiver, ringtoneFilter);
			}
		}

		if (m_playlistReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter(
					"com.sampledev.musicplayer.Audio478800.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction(
					"com.sampledev.musicplayer.Audio478800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction(
					"com.sampledev.musicplayer.Audio478800.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction(
					"com.sampledev.musicplayer.Audio478800.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction(
					"com.sampledev.musicplayer.Audio478800.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			m_playlistReceiver = new PlaylistManagerReceiver();
			if (m_playlistReceiver != null) {
				m_broadcastManager.registerReceiver(m_playlistReceiver, playlistManagerFilter);
			}
		}
		// The controls are redrawn right away, though the service may not be bound yet.
		updatePlayerUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Save playlist if it's not already being saved by PlaylistManager
		if (m_playlistExpandable && !Audio478800_PlaylistManager.isSaving(this)) {
			// Saves the expandable playlist when the screen is hidden, unless the manager is
			// already saving it.
			savePlaylist();
		}
		if (m_loadTask != null) {
			m_loadTask.cancel(true);
			m_loadTask = null;
		}
		// Unbinds when bound or when a bind is still pending, then resets both flags so the next
		// onStart binds again.
		if (m_serviceBound || m_serviceBindRequested) {
			unbindService(m_playerConnection);
			m_serviceBound = false;
			m_serviceBindRequested = false;
		}
		if (m_cacheBound) {
			unbindService(cacheConnection);
			m_cacheBound = false;
		}
		if (m_cacheReceiver != null) {
			m_broadcastManager.unregisterReceiver(m_cacheReceiver);
			m_cacheReceiver = null;
		}
		if (m_audioServiceReceiver != null) {
			m_broadcastManager.unregisterReceiver(m_audioServiceReceiver);
			m_audioServiceReceiver = null;
		}
		if (m_ringtoneReceiver != null) {
			m_broadcastManager.unregisterReceiver(m_ringtoneReceiver);
			m_ringtoneReceiver = null;
		}
		if (m_playlistReceiver != null) {
			m_broadcastManager.unregisterReceiver(m_playlistReceiver);
			m_playlistReceiver = null;
		}
		// Cached views are dropped and looked up again after the next start.
		m_trackTitleTextView = null;
		m_seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int swatchColor) {
		// A non-white primary color becomes the controls' background, and the swatch then decides
		// the tints.
		if (primaryColor != Color.WHITE) {
			this.toolbarColor = primaryColor;
			LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsContainer != null) {
				controlsContainer.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(swatchColor);
	}

	@Override
	protected void onUserLeaveHint() { }

	/**
	 * Supplies the screen's layout to the base activity.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
