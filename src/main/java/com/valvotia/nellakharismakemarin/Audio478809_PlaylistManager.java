package com.valvotia.nellakharismakemarin;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio478809_PlaylistManager extends IntentService {

	// ///////////////////////////////////////////////////////////////
	// Constants
	// ///////////////////////////////////////////////////////////////

	// Name of the shared preferences file holding the manager status
	public static final String PREFS_STRING = "com.valvotia.nellakharismakemarin.Audio478809.PlaylistManager";
	// Key of the status value in the shared preferences
	private static final String STATUS_KEY = "STATUS";
	// Actions
	private static final String ACTION_PREFIX = "com.valvotia.nellakharismakemarin.Audio478809.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";
	// Extras
	private static final String EXTRA_PREFIX = "com.valvotia.nellakharismakemarin.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX
			+ "STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PLAYLIST_ID";

	// ///////////////////////////////////////////////////////////////
	// Fields
	// ///////////////////////////////////////////////////////////////

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	private static Playlist currentPlaylist;
	private volatile boolean cancelled;


	// ///////////////////////////////////////////////////////////////
	// Methods
	// ///////////////////////////////////////////////////////////////

	/**
	 * Creates an intent that makes this service load the playlist from the
	 * given file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio478809_PlaylistManager.class);
		intent.putExtra(Audio478809_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio478809_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
				0L);
		return intent;
	}

	/**
	 * Actually loads a new playlist from a saved file. If the playlist was
	 * saved longer ago than the given maximum age, the playlist won't be
	 * loaded.
	 * 
	 * @param filename
	 * @param maxAgeMillisecs
	 *            maximum age of the saved playlist, or 0 for no limit
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Load the playlist
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Remember the current time before loading the file
				long timeBeforeLoad = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled header read leaves playlist null and the status unchanged, so the
				// caller reports the cancellation. An aborted one is an ERROR_LOADING.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					// Don't load the playlist if it was saved too long ago
					long millisSinceSaved = timeBeforeLoad - loader.timestamp;
					// A maximum age of 0 or less disables the check. A negative age (saved time
					// later than now) counts as stale. For example, with 86400000 ms as the limit,
					// a file saved 90000000 ms ago is rejected as STALE.
					if (maxAgeMillisecs <= 0 || millisSinceSaved >= 0
							&& millisSinceSaved <= maxAgeMillisecs) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistManagerStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistManagerStatus.STALE);
					}
				} else if (loader.hasFailed()) {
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

	/**
	 * Returns the status of the playlist manager by checking the relevant
	 * value(s) in the shared prefs.
	 * 
	 * @param context
	 * @return the current status of the playlist manager
	 */
	static PlaylistManagerStatus getStatus(ContextWrapper context) {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences playerState = context.getSharedPreferences(
				PREFS_STRING, Context.MODE_PRIVATE);
		// A missing key yields UNKNOWN. A stored string that matches no enum constant makes
		// valueOf throw IllegalArgumentException.
		if (playerState != null && playerState.contains(STATUS_KEY)) {
			String statusString = playerState.getString(STATUS_KEY,
					PlaylistManagerStatus.UNKNOWN.name());
			status = PlaylistManagerStatus.valueOf(statusString);
		}
		return status;
	}

	/**
	 * A standard way to get the 'action' prefix for all actions in this class.
	 * 
	 * @return The prefix for all actions in this class.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	/**
	 * Allows another class to set the reference to the current playlist when it
	 * has already been loaded or expanded.
	 * 
	 * @param currentPlaylist
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		// Replaces the playlist used by later EXPAND and SAVE requests; it is static, so it
		// outlives service instances.
		Audio478809_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Actually saves a playlist to a file.
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING plus an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			// Get ready to save the playlist
			setStatus(PlaylistManagerStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				// Actually save the playlist
				loader.save(this, filename);
				setStatus(PlaylistManagerStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
				// Returns after a successful save so the error path below runs only on invalid
				// input or an IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistManagerStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Private method for changing the status of the playlist manager. This
	 * ensures that the shared prefs always contain an accurate value for status
	 * when the status variable is changed.
	 * 
	 * @param newStatus
	 *            The new status to be recorded
	 */
	private void setStatus(PlaylistManagerStatus newStatus) {
		// The field and the prefs are kept in step. commit() writes synchronously, so static
		// getStatus readers see the new value as soon as this returns.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_STRING, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The status should always be putString and getString
				editor.putString(STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error with all relevant information appended to the
	 * intent's extra.
	 * 
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status as it stands now, so callers must call setStatus before this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status, so the answer is valid across processes and after the service
	 * has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistManagerStatus status = getStatus(context);
		return status == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistManagerStatus status = getStatus(context);
		// EXPANDING counts as loading too, because an expansion produces a new playlist.
		return status == PlaylistManagerStatus.LOADING
				|| status == PlaylistManagerStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistManagerStatus status = getStatus(context);
		// EXPANDING counts as saving too, because an expansion may be followed by a save.
		return status == PlaylistManagerStatus.SAVING
				|| status == PlaylistManagerStatus.EXPANDING;
	}
	// ///////////////////////////////////////////////////////////////
	// Constructors
	// ///////////////////////////////////////////////////////////////

	/**
	 * Names the worker thread of this IntentService.
	 */
	public Audio478809_PlaylistManager() {
		super("Audio478809_PlaylistManager");
	}

	// ///////////////////////////////////////////////////////////////
	// Overriding base class methods
	// ///////////////////////////////////////////////////////////////
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, not in the field initializer, because a Context is needed and is not ready
		// before onCreate.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A loader busy while the status is SAVING is left running so an in-progress write can
		// finish; any other read or write is cut off immediately.
		if (status != PlaylistManagerStatus.SAVING && loader != null
				&& (loader.isLoading() || loader.isSaving())) {
			loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}
		if (expander != null && (expander.isPending() || expander.isExpanding())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load a playlist from the given file
				setStatus(PlaylistManagerStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms (one day) applies only when the extra is absent;
				// createLoadIntent always sends 0, meaning no limit.
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename != null && !"".equals(filename)) {
					// Load the playlist from the file
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Only report the result if the task hasn't been cancelled
					// while the playlist was being loaded
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent finishedIntent = new Intent();
								finishedIntent
										.setAction(BROADCAST_PLAYLIST_LOADED);
								finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audio478809_PlaylistManager.currentPlaylist = playlist;
								finishedIntent.putExtra(EXTRA_FILENAME,
										filename);
								finishedIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcaster.sendBroadcast(finishedIntent);
							}
						} else {
							Intent errorIntent = new Intent();
							errorIntent
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status set by loadPlaylist (STALE, NOT_FOUND,
							// ERROR_LOADING or LOADING), so receivers can tell why nothing was
							// loaded.
							errorIntent.putExtra(EXTRA_STATUS, status.name());
							errorIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(errorIntent);
						}
					} else {
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistManagerStatus.EXPANDING);
				Playlist playlist = null,
						tempPlaylist = currentPlaylist;
				String playlistId = null;
				int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
				String[] possibleFilesArr = null, titlesArr = null, descriptionsArr = null, trackTypesStringArr = null;
				boolean onComplete = false;
				String filename = null;
				/*
				 * If a playlist is loaded, expand it with the string arrays
				 * whose resource ids are given in the intent.
				 */
				if (tempPlaylist != null) {
					// Try to expand the playlist
					playlistId = tempPlaylist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Save after expanding is requested only when the flag is set and the filename
					// is not empty. A null filename still passes here, but savePlaylist then
					// rejects it.
					onComplete = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, tempPlaylist.id);
						return;
					} else if (tempPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									tempPlaylist.id, tempPlaylist.title);
							if (expander != null) {
								// A resource id of 0 (a missing extra) makes getStringArray throw
								// Resources.NotFoundException, which is not caught here.
								possibleFilesArr = res
										.getStringArray(filesResId);
								titlesArr = res.getStringArray(titlesResId);
								descriptionsArr = res
										.getStringArray(descriptionsResId);
								trackTypesStringArr = res
										.getStringArray(trackTypesResId);
								// The description, image, author and category strings are shared
								// with the source playlist, not copied.
								expander.description = tempPlaylist.description;
								expander.imageUrl = tempPlaylist.imageUrl;
								expander.author = tempPlaylist.author;
								expander.category = tempPlaylist.category;
								playlist = expander.addTracks(possibleFilesArr,
										titlesArr, descriptionsArr,
										trackTypesStringArr).build();
							}
						}
					}
					// Check whether the expansion was cancelled
					if (expander == null || !expander.isCancelled()) {
						if (playlist != null) {
							setStatus(PlaylistManagerStatus.EXPANDED);
							// AudioService, the broadcast and currentPlaylist all get the expanded
							// result.
							AudioService.onPlaylistExpanded(playlist);
							Intent finishedIntent = new Intent();
							finishedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio478809_PlaylistManager.currentPlaylist = playlist;
							finishedIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcaster.sendBroadcast(finishedIntent);
							// The save runs only after the expanded broadcast, so receivers hear
							// EXPANDED first and then SAVED or ERROR.
							if (onComplete) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
							broadcastError(null, tempPlaylist.id);
						}
					} else {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Without a current playlist there is nothing to expand. The filename and id
					// are both still null here.
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(filename, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistManagerStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel requests are handled in onStartCommand
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here, not in onHandleIntent, because onStartCommand runs on the
			// main thread while the worker thread may be busy. Setting the volatile flags lets an
			// in-flight load or expand see the cancel before the queued CANCEL intent would ever
			// be reached.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still passed to the base class, so it is queued for
		// onHandleIntent, where CANCEL does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
