/*
 * Loads, expands and saves a Playlist on the IntentService worker thread and reports each outcome
 * through local broadcasts. Each step writes a PlaylistManagerStatus to private SharedPreferences,
 * which the static readStatus, isLoading, isExpanding and isSaving read back. LOAD reads a file
 * through a PlaylistLoader, can reject it by age, stores it in the static currentPlaylist and
 * notifies AudioService. EXPAND builds a new playlist from currentPlaylist's metadata plus four
 * string-array resources, replaces currentPlaylist and can then save it. SAVE writes
 * currentPlaylist to a file. CANCEL is acted on in onStartCommand on the main thread, which flags
 * the loader and expander that the worker thread checks.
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

public class Audio478806_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts use PREFIX while extras use the shorter EXTRA_PREFIX, so each key
	 * must be matched against its own constant.
	 */
	private static final String PREFIX = "com.valvotia.nellakharismakemarin.Audio478806" + ".PlaylistManager.";

	private static final String EXTRA_PREFIX = "com.valvotia.nellakharismakemarin" + ".PlaylistManager.";

	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/**
	 * Ignored when the EXPAND filename is the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * A value of zero or less turns off the age check; a LOAD intent without this extra gets
	 * MAX_PLAYLIST_AGE_MILLISECS.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX	+ "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/**
	 * 24*60*60*1000 = 86,400,000, which fits in int arithmetic before widening to long.
	 */
	public static final long MILLISECONDS_PER_DAY = 24 * 60 * 60 * 1000;
	public static final long NO_EXPIRY = 0;

	public static final long MAX_PLAYLIST_AGE_MILLISECS = MILLISECONDS_PER_DAY;

	private static String PREF_NAME = "com.example.nellakharismakemarin.Audio478806.PlaylistManager";

	private static final String STATUS = "STATUS";

	/**
	 * Static, so it is shared by every service instance and the static accessors; LOAD and EXPAND
	 * write it, EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by CANCEL and never cleared, so any later LOAD or EXPAND handled by this instance
	 * ends as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Uses NO_EXPIRY, so a playlist loaded through this intent is accepted whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,	Audio478806_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);

		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, NO_EXPIRY);

		return intent;
	}

	/**
	 * Returns null on every failure, leaving STALE, NOT_FOUND or ERROR_LOADING in status for the
	 * caller to broadcast; a cancelled loader returns null without changing status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		try {
			if (loader != null) {
				// Taken before loading, so the age is measured against the moment the load began.
				long now = System.currentTimeMillis();

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds
					// maxAge and the result is STALE; a timestamp after now gives a negative age,
					// also STALE.
					long age = now - loader.timestamp;

					// a positive maximum age rejects playlists older than it or dated in the future
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistManagerStatus.STALE);

						return null;
					} else {
						playlist = loader.createPlaylist(this);

						setStatus(PlaylistManagerStatus.FRESH);

						// AudioService is told before the caller broadcasts and before
						// currentPlaylist is set.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException e) {
			// Caught ahead of IOException, its superclass, so a missing file reports NOT_FOUND and
			// not ERROR_LOADING.
			setStatus(PlaylistManagerStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();

			setStatus(PlaylistManagerStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; Enum.valueOf throws IllegalArgumentException
	 * for a stored string that names no constant.
	 */
	static PlaylistManagerStatus readStatus(ContextWrapper context) {
		PlaylistManagerStatus statusToReturn = PlaylistManagerStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

		if (preferences != null && preferences.contains(STATUS))
			statusToReturn = PlaylistManagerStatus.valueOf(preferences.getString(STATUS, PlaylistManagerStatus.UNKNOWN.name()));

		return statusToReturn;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * The do-while(false) lets the argument check break straight to the shared ERROR_SAVING tail,
	 * while success returns early; a null playlist, null or empty filename, or IOException all end
	 * in an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		do {
			if (playlist == null || filename == null || "".equals(filename)) {
				break;
			}

			setStatus(PlaylistManagerStatus.SAVING);

			// Kept in the shared field so CANCEL can reach it, though onDestroy leaves the loader
			// alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.save(this, filename);

				setStatus(PlaylistManagerStatus.SAVED);
				
				Intent intent = new Intent();

				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);

				intent.putExtra(EXTRA_FILENAME, filename);

				localBroadcastManager.sendBroadcast(intent);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} while (false);

		setStatus(PlaylistManagerStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a static reader in another component sees the new status as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistManagerStatus newStatus) {
		status = newStatus;

		SharedPreferences preferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(STATUS, newStatus.name());

				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS carries whatever status is current, so every caller sets the failing status
	 * first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();

		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		errorIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcastManager.sendBroadcast(errorIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio478806_PlaylistManager.currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistManagerStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistManagerStatus status = readStatus(context);

		return (status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistManagerStatus status = readStatus(context);

		return (status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING);
	}	
	
	public Audio478806_PlaylistManager() {
		super("Audio478806_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast goes through this manager, which onHandleIntent relies on onCreate
		// having set.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An in-progress save is left to finish; only loading or another saving loader is
		// cancelled here.
		if (status != PlaylistManagerStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
		}

		if (expander != null && 
			(expander.isPending() || expander.isExpanding())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistManagerStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Falls back to a one-day limit when the intent omits the extra.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation wins even over a loaded playlist, which is then dropped without
					// becoming currentPlaylist.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent loadIntent = new Intent();

								loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadIntent.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = playlist;

								loadIntent.putExtra(EXTRA_FILENAME, filename);
								loadIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								localBroadcastManager.sendBroadcast(loadIntent);
							}
						} else {
							// The status here is STALE, NOT_FOUND or ERROR_LOADING, as set by
							// loadPlaylist.
							Intent loadIntent = new Intent();

							loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							loadIntent.addCategory(Intent.CATEGORY_DEFAULT);

							loadIntent.putExtra(EXTRA_STATUS, status.name());
							
							loadIntent.putExtra(EXTRA_FILENAME, filename);

							localBroadcastManager.sendBroadcast(loadIntent);
						}
					}
				} else {
					// A null filename is left out of the error broadcast; an empty one is
					// included.
					setStatus(PlaylistManagerStatus.ERROR_LOADING);

					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistManagerStatus.EXPANDING);

				Playlist playlist = null;

				// Read once so the whole expansion uses one base playlist even if the static field
				// changes.
				Playlist basePlaylist = currentPlaylist;

				if (basePlaylist != null) {
					String baseId	= basePlaylist.id;

					// A missing id defaults to 0, which is not a valid resource id, so
					// getStringArray would throw; all four extras must be given.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename passes this check because "".equals(null) is false, and
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);

						broadcastError(null, basePlaylist.id);
						return;
					} else {
						if (basePlaylist != null) {
							Resources resources = getResources();

							if (resources != null) {
								// The new playlist keeps the base id and title, and the metadata
								// fields are copied below before the resource arrays are added.
								expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);

								if (expander != null) {
									String[]	filesArray = resources.getStringArray(filesResId),
												titlesArray = resources.getStringArray(titlesResId),
												descriptionsArray = resources.getStringArray(descriptionsResId),
												trackTypesArray = resources.getStringArray(trackTypesResId);

									expander.description = basePlaylist.description;
									expander.author = basePlaylist.author;
									expander.category = basePlaylist.category;
									expander.imageUrl = basePlaylist.imageUrl;

									playlist = expander.addTracks(	
												filesArray, 
												titlesArray, 
												descriptionsArray, 
												trackTypesArray)
												.build();
								}
							}
						}
					}

					// Checked after build so a cancel that arrived during expansion still discards
					// the result.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);

						broadcastError(null, baseId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistManagerStatus.EXPANDED);

							// The service is passed the expanded playlist, and currentPlaylist is
							// replaced with it below.
							AudioService.onPlaylistExpanded(playlist);

							if (playlist != null) {
								Intent expandIntent = new Intent();

								expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandIntent.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = playlist;

								expandIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								localBroadcastManager.sendBroadcast(expandIntent);
							}

							// Runs after the EXPANDED broadcast, so status then moves on to SAVED
							// or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistManagerStatus.ERROR_EXPANDING);

							broadcastError(null, baseId);
						}
					}
				} else {
					// With no current playlist there is neither filename nor id to report.
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistManagerStatus.SAVING);

				Playlist playlist = currentPlaylist;

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while an earlier
	 * intent is still being handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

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

		// The CANCEL intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
