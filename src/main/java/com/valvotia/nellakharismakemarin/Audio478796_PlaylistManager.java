/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time. Each step records a status through setStatus, which also persists it so other
 * components can query it through readStatus and the isX helpers without a service instance.
 * Results go out as local broadcasts. The static sharedPlaylist carries the playlist between
 * actions: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it out. CANCEL is
 * intercepted in onStartCommand on the main thread so it can stop work already running.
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

public class Audio478796_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread assigns the loader and expander while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so the playlist outlives a single service instance and is visible to any code in the
	 * process.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Set only in onStartCommand and checked by the LOAD and EXPAND branches.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; broadcastError and the not-loaded broadcast send this
	 * field's name.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

	public Audio478796_PlaylistManager() {
		super("Audio478796_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whose test requires
	 * maxAgeInMillis > 0; an intent without the extra gets 86400000 ms, 24 hours, in
	 * onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent returnIntent = new Intent(
				"com.exampledev.musicapp.Audio478796.PlaylistManager.action.LOAD", null, context,
				Audio478796_PlaylistManager.class);
		returnIntent.putExtra("com.exampledev.musicapp.PlaylistManager.extra.FILENAME", filename);
		returnIntent.putExtra(
				"com.exampledev.musicapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return returnIntent;
	}

	/**
	 * Returns a Playlist only when the load succeeded, was not cancelled and is not stale;
	 * otherwise returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
		Playlist returnInfo = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The clock is read before loading and compared with the loader's timestamp.
				// Example: maxAge 86400000 and a timestamp 90000000 ms old marks STALE; a
				// timestamp in the future, giving negative elapsed time, is stale too.
				long currentTimeSinceEpoch = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				boolean goodLoaded = !playlistLoader.isCancelled()
						&& !playlistLoader.hasFailed();
				if (goodLoaded) {
					long elapsedTime = currentTimeSinceEpoch
							- playlistLoader.timestamp;
					if ((maxAgeInMillis) > 0
							&& (elapsedTime < 0 || elapsedTime > maxAgeInMillis)) {
						setStatus(PlaylistManagerStatus.STALE);
						goodLoaded = false;
					}
				}
				// A cancelled but not failed load changes no status here; the caller's
				// cancellation check handles it.
				if (goodLoaded) {
					returnInfo = playlistLoader.createPlaylist(this);
					setStatus(PlaylistManagerStatus.FRESH);
					AudioService.onPlaylistLoaded(returnInfo);
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		return returnInfo;
	}

	/**
	 * Reads the persisted status name, giving UNKNOWN when none is stored; Enum.valueOf throws
	 * IllegalArgumentException for a stored name that is no constant.
	 */
	static PlaylistManagerStatus readStatus(ContextWrapper context) {
		PlaylistManagerStatus returnInfo = PlaylistManagerStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				"com.exampledev.musicapp.Audio478796.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			String name = preferences.getString(
					"STATUS", PlaylistManagerStatus.UNKNOWN.name());
			returnInfo = PlaylistManagerStatus.valueOf(name);
		}
		return returnInfo;
	}

	public static String getActionPrefix() {
		return "com.exampledev.musicapp.Audio478796.PlaylistManager.";
	}

	static void setSharedPlaylist(Playlist info) {
		sharedPlaylist = info;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from the loader ends in
	 * ERROR_SAVING plus an error broadcast; success sets SAVED and broadcasts PLAYLIST_SAVED with
	 * the filename.
	 */
	private void savePlaylist(Playlist info, String filename) {
		boolean saved = false;
		if (info != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistManagerStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(info);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					saved = true;
					setStatus(PlaylistManagerStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction("com.exampledev.musicapp.Audio478796.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
							"com.exampledev.musicapp.PlaylistManager.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a readStatus call right after sees the new value.
	 */
	private void setStatus(PlaylistManagerStatus status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences(
				"com.exampledev.musicapp.Audio478796.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers set the error status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				"com.exampledev.musicapp.Audio478796.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(
				"com.exampledev.musicapp.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra(
					"com.exampledev.musicapp.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
					"com.exampledev.musicapp.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the instance field, so they work from
	 * any component with a context.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean returnInfo = false;
		PlaylistManagerStatus status = readStatus(context);
		returnInfo = (status == PlaylistManagerStatus.EXPANDING);
		return returnInfo;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean returnInfo = false;
		PlaylistManagerStatus status = readStatus(context);
		returnInfo = (status == PlaylistManagerStatus.LOADING
				|| status == PlaylistManagerStatus.EXPANDING);
		return returnInfo;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean returnInfo = false;
		PlaylistManagerStatus status = readStatus(context);
		returnInfo = (status == PlaylistManagerStatus.SAVING
				|| status == PlaylistManagerStatus.EXPANDING);
		return returnInfo;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be ready before onHandleIntent broadcasts anything; onCreate runs before any intent
		// is handled.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// do not cancel at the end of a save
		if (status != PlaylistManagerStatus.SAVING) {
			// Loader cancellation is requested by setting its cancelMode field.
			if (playlistLoader != null
					&& (playlistLoader.isLoading() || playlistLoader
							.isSaving()))
			{	playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
		}
		if (playlistExpander != null
				&& (playlistExpander.isPending() || playlistExpander
						.isExpanding()))
		{	playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// A null or empty filename skips loading and reports ERROR_LOADING.
			if ("com.exampledev.musicapp.Audio478796.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistManagerStatus.LOADING);
				String filename = intent
						.getStringExtra("com.exampledev.musicapp.PlaylistManager.extra.FILENAME");
				long maxAgeInMillis = intent.getLongExtra(
						"com.exampledev.musicapp.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist loadInfo = loadPlaylist(filename,
							maxAgeInMillis);
					// Checked whatever the load returned, so a cancel turns any result into
					// CANCELLED_LOADING.
					if (cancelled
							|| (playlistLoader != null && playlistLoader
									.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled()))
					{
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename ,null);
						return;
					}
					if (loadInfo != null) {
						if (loadInfo != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.exampledev.musicapp.Audio478796.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// sharedPlaylist is set before the broadcast so receivers can fetch it
							// with getSharedPlaylist.
							sharedPlaylist = loadInfo;
							broadcastIntent
									.putExtra(
											"com.exampledev.musicapp.PlaylistManager.extra.FILENAME",
											filename);
							broadcastIntent.putExtra(
									"com.exampledev.musicapp.PlaylistManager.extra.PLAYLIST_ID",
									loadInfo.id);
							localBroadcastManager
									.sendBroadcast(broadcastIntent);
						}
					} else {
						// The status extra carries the reason, such as NOT_FOUND, STALE or
						// ERROR_LOADING.
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.exampledev.musicapp.Audio478796.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(
								"com.exampledev.musicapp.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent
								.putExtra("com.exampledev.musicapp.PlaylistManager.extra.FILENAME",
										filename);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename ,null);
				}
			} else if ("com.exampledev.musicapp.Audio478796.PlaylistManager.action.EXPAND".equals(action)) {
				// Needs a playlist from an earlier LOAD or from setSharedPlaylist; with none,
				// ERROR_EXPANDING is reported.
				setStatus(PlaylistManagerStatus.EXPANDING);
				Playlist baseInfo = sharedPlaylist;
				Playlist expandedInfo = null;
				if (baseInfo != null) {
					String playlistId = baseInfo.id;
					// All four array IDs default to 0; a missing one is passed as 0 to
					// getStringArray, which throws Resources.NotFoundException.
					int filesResourceId = intent.getIntExtra(
							"com.exampledev.musicapp.PlaylistManager.extra.FILES_RES_ID",
							0);
					int titlesResourceId = intent.getIntExtra(
							"com.exampledev.musicapp.PlaylistManager.extra.TITLES_RES_ID",
							0);
					int descriptionsResourceId = intent
							.getIntExtra(
									"com.exampledev.musicapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int trackTypesResourceId = intent.getIntExtra(
							"com.exampledev.musicapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					String filename = intent.getStringExtra(
							"com.exampledev.musicapp.PlaylistManager.extra.FILENAME");
					// A null filename still passes the empty-string test, so with the flag set
					// savePlaylist runs and reports ERROR_SAVING.
					boolean saveAfterExpanding = (!""
							.equals(filename) && intent
							.getBooleanExtra(
									"com.exampledev.musicapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false));
					if (cancelled) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, baseInfo.id);
						return;
					} else if (baseInfo != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// The expander starts from the base playlist's id and title and copies
							// its other metadata before the tracks are added.
							playlistExpander = new Playlist.PlaylistExpander(baseInfo.id, baseInfo.title);
							if (playlistExpander != null) {
								String[] files = resources
										.getStringArray(filesResourceId);
								String[] titles = resources
										.getStringArray(titlesResourceId);
								String[] descriptions = resources
										.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResourceId);
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.description = baseInfo.description;
								expander.category = baseInfo.category;
								expander.author = baseInfo.author;
								expander.imageUrl = baseInfo.imageUrl;
								expandedInfo = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after building, so a cancel that arrives mid-expansion discards the
					// result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					// EXPANDED is set before the AudioService call and the broadcast; a following
					// save then moves the status on to SAVING and SAVED or ERROR_SAVING.
					if (expandedInfo != null) {
						setStatus(PlaylistManagerStatus.EXPANDED);

						AudioService.onPlaylistExpanded(expandedInfo);
						if (expandedInfo != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction("com.exampledev.musicapp.Audio478796.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							sharedPlaylist = expandedInfo;
							broadcastIntent.putExtra(
									"com.exampledev.musicapp.PlaylistManager.extra.PLAYLIST_ID",
									expandedInfo.id);
							localBroadcastManager
									.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedInfo, filename);
						}
					} else {
						setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.exampledev.musicapp.Audio478796.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever sharedPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistManagerStatus.SAVING);
				Playlist saveInfo = sharedPlaylist;
				String filename = intent.getStringExtra("com.exampledev.musicapp.PlaylistManager.extra.FILENAME");
				savePlaylist(saveInfo, filename);
			} else if ("com.exampledev.musicapp.Audio478796.PlaylistManager.action.CANCEL".equals(action)) {
				// nothing to do here; onStartCommand has already set the
				// cancelled flag
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL can flag and stop a load or
	 * expansion that is already running instead of waiting behind it. The intent is still queued
	 * by super, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// special case for our CANCEL action
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.exampledev.musicapp.Audio478796.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
