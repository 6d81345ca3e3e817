/*
 * Runs a playlist screen for audio tracks. It binds an audio playback service and a cache service,
 * shows the playlist in a RecyclerView, and keeps the transport controls, seek bar and title in
 * step with local broadcasts. onStart binds both services and registers four receivers; onStop
 * saves, unbinds and unregisters them. Because of that, service fields may be null outside that
 * window, and most methods check them. A playlist comes either from the playlist manager service
 * through its LOADED or EXPANDED broadcasts or is built directly in onCreate. A background
 * CacheSyncTask then reconciles each item's cache record with the files and the player.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio478806 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	private static boolean initialized = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether a parent screen
	 * can be reached for the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Lowercases "Audio" and appends "_event", so the result is always "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio478806_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Set only when onToolbarSwatchReady receives a swatch other than -1; it then becomes the
	 * background of the music controls row.
	 */
	private int toolbarColor;

	/**
	 * These flags gate the per-track context menu: onCreateItemContextMenu adds an entry only when
	 * its flag is true, and onContextItemSelected checks the same flag again before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * When true, onCreateOptionsMenu pins the share item to the toolbar with its icon; when false,
	 * it removes the item from the menu.
	 */
	private boolean showShareAction = true;

	/**
	 * Obtained in onCreate. All four receivers register with it in onStart and unregister in
	 * onStop, so these broadcasts reach the activity only while it is started.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.example.audioplayer.SetRingtoneService.RINGTONE_SET".equals(action)) {

			}
			else if ("com.example.audioplayer.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Registered in onStart for the cache service's status, downloading, downloaded,
	 * already-in-cache, deleted and loaded broadcasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		// A loaded cache is checked against the files; other changes only redraw the rows.
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.example.audioplayer.AudioCache.broadcast.LOADED".equals(intent.getAction()))
				startCacheSync();
			else if (recyclerView.getAdapter() != null)
				recyclerView.getAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * Runs off the UI thread to bring each playlist item's cache record in line with the files on
	 * disk and with what the audio service is doing. The caller must set activity before execute,
	 * as startCacheSync does. It returns true when any record changed, so onPostExecute redraws
	 * the list once rather than once per item.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

		/**
		 * Set by startCacheSync right after construction; doInBackground dereferences it without a
		 * null check.
		 */
		Audio478806 activity;

		@Override
		protected final Boolean doInBackground(Object... params) {
			// Until both the playlist exists and the cache service has connected there is nothing
			// to reconcile, and the task returns false, so no redraw happens.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean itemStatusChanged = false;
				// When the cache is unavailable no file counts as present. Complete records are
				// then demoted, and DOWNLOADED records fall back to NONE.
				boolean cacheEnabled = NetworkUtils.isCacheAvailable();
				// QUEUED items go to enqueueDownload only while downloads are allowed; otherwise
				// they stay queued.
				boolean queueEnabled = NetworkUtils.isDownloadAllowed();

				// With a bound audio service the loop also rewrites play-state marks; the else
				// branch below runs only the completeness checks.
				if (activity.audioService != null) {
					// Starts as the empty item so isSameAs can be called for every row, even when
					// the service is playing another playlist and no real item is fetched.
					AudioItem currentServiceItem = AudioItem.empty();
					boolean isCurrentAudioPlaylist = false;

					// Only when the service holds this same playlist is its current item fetched
					// and compared; otherwise no row counts as the service's item.
					isCurrentAudioPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					if (isCurrentAudioPlaylist) {
						currentServiceItem = activity.audioService.getCurrentItem();
					}

					int n = activity.playlist.size();
					// isCancelled is checked on every pass, so a newer task started by
					// startCacheSync, or the cancel in onStop, ends this loop early.
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String url = item.url;
							boolean isCurrentServiceItem = item.isSameAs(currentServiceItem);

							if (activity.audioCacheService.isDownloaded(url)) {
								CacheItem ci = activity.audioCacheService.getCacheItem(url);
								// A record marked complete whose file is gone is demoted. For
								// example, complete true with the cache unavailable calls
								// setComplete(url, false) and flags a change.
								if (ci.complete) {
									boolean itemInCache = cacheEnabled && activity.cachedFileExists(ci.fileName);
									if (!itemInCache) {
										activity.audioCacheService.setComplete(url, false);
										itemStatusChanged = true;
									}
								} else if (CacheItem.Status.DOWNLOADED == ci.status) {
									boolean itemInCache = cacheEnabled && activity.cachedFileExists(ci.fileName);
									if (itemInCache) {
										activity.audioCacheService.setComplete(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
									}

									itemStatusChanged = true;
								}

								// Status is read from the record fetched above; it decides both
								// re-queueing and the stale play-mark cleanup that follows.
								CacheItem.Status status = ci.status;

								// Items that are not downloadable, and live streams, are never
								// handed to the downloader even when marked QUEUED.
								if (queueEnabled && CacheItem.Status.QUEUED == status) {
									if (item.isDownloadable())
										if (!item.type.isLiveStream())
											activity.audioCacheService.enqueueDownload(item.url);
								} else if (CacheItem.Status.PLAYING == status || CacheItem.Status.STREAMING == status || CacheItem.Status.PAUSED == status) {
									// A PLAYING, STREAMING or PAUSED mark on any item other than the
									// service's current item in this playlist, or on any item once the
									// service has stopped, is stale, so it is reset to STOPPED.
									if (!isCurrentAudioPlaylist || !isCurrentServiceItem || activity.audioService.isStopped()) {
										activity.audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
										itemStatusChanged = true;
									}
								}
							}

							// After the cleanup the service's current item gets its live mark:
							// STREAMING or PLAYING while playing, PAUSED while paused. When the
							// service is stopped, the mark set by the cleanup above stays.
							if (isCurrentAudioPlaylist && isCurrentServiceItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
									else
										activity.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
									itemStatusChanged = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
									itemStatusChanged = true;
								}
							}
						}
					}
				} else {
					// No audio service is bound here, so only file presence is checked and any
					// play-state marks are left as they are.
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String url = item.url;
							if (activity.audioCacheService.isDownloaded(url)) {
								CacheItem ci = activity.audioCacheService.getCacheItem(url);
								if (ci.complete) {
									boolean itemInCache = cacheEnabled && activity.cachedFileExists(ci.fileName);
									if (!itemInCache) {
										activity.audioCacheService.setComplete(url, false);
										itemStatusChanged = true;
									}
								} else if (CacheItem.Status.DOWNLOADED == ci.status) {
									boolean itemInCache = cacheEnabled && activity.cachedFileExists(ci.fileName);
									if (itemInCache) {
										activity.audioCacheService.setComplete(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
									}

									itemStatusChanged = true;
								}
							}
						}
					}
				}

				return itemStatusChanged;
			}

			return false;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean itemStatusChanged) {

			// A task cancelled after its work finished must not redraw, since a newer sync or
			// onStop has already taken over.
			if (isCancelled())
				return;

			// Only a run that changed some record redraws the list, and only while a view and an
			// adapter exist.
			if (itemStatusChanged) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private CacheSyncTask cacheSyncTask;

	/**
	 * Cancels any running sync before starting a new one, so only the latest task can redraw the
	 * list. It is called when the cache loads, when the cache service connects, on each player
	 * state change and from updateRecyclerAdapter.
	 */
	private void startCacheSync() {
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Maps audio service broadcasts onto the player controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is dropped unless the service holds this activity's playlist, so
			// playback started from another screen never changes these views.
			if (!isPlayingCurrentPlaylist())
				return;

			if ("com.example.audioplayer.broadcast.STATE_CHANGED".equals(action)) {
				String stateChange = intent.getStringExtra("com.example.audioplayer.extra.STATE");

				// valueOf throws if the STATE extra is missing or is not the name of a State
				// constant, so the sender must always supply one.
				AudioService.State newState = AudioService.State.valueOf(stateChange);
				switch (newState) {
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						resetTimeBlink();
						break;
					// While paused the current time blinks; every other state calls
					// resetTimeBlink, which stops the blinking and forces the text visible.
					case Paused:
						updatePlayPauseButtons(false);
						if (timeBlinker != null)
							timeBlinker.start();
						break;
					// onStop clears seekBar, so it is looked up again here before being zeroed.
					// The title is blanked only when it does not already show the no-track text.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);

						if (seekBar != null)
							seekBar.setProgress(0);

						setCurrentTimeText("0:00");

						updatePlayPauseButtons(false);
						resetTimeBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					// A new track is about to start: the title takes the service's now-playing
					// text, the pause button shows, and the position resets to 0:00.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						resetTimeBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					default:
						break;
				}
				// Every state change redraws the rows and restarts the cache sync, so per-item
				// play marks follow the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				startCacheSync();
			} else if ("com.example.audioplayer.broadcast.POSITION_CHANGED".equals(action)) {
				// SEEK_POSITION uses the same units as getDuration, which sets the bar's maximum;
				// a missing extra reads as 0 and shows 0:00.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.example.audioplayer.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.example.audioplayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.example.audioplayer.extra.NOW_PLAYING_TEXT");
				// A missing or empty text falls back to the no-track string. A real text is
				// blanked instead when the service has stopped and the title already shows
				// something other than no-track.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					boolean stopped = audioService != null && AudioService.State.Stopped == audioService.getState();

					if (stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
						nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			} else if ("com.example.audioplayer.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.example.audioplayer.broadcast.ERROR".equals(action)) {
				// Errors only replace the title; a null message leaves the current title in place.
				String errorMessage = intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Applies results from the playlist manager service. LOADED and EXPANDED both adopt the
	 * manager's current playlist with the stored modes. LOADED also saves it and refreshes the
	 * playback UI. NOT_LOADED falls back to expanding from resources. EXPANDED, and an
	 * ERROR_EXPANDING status, stop the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.valvotia.nellakharismakemarin.Audio478806.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// the service keeps its playlist unless it is playing this one or none
				boolean playlistChanged = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes are read from preferences before the field is replaced, so the adopted
				// playlist takes the user's last choices rather than whatever it was saved with.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist p = Audio478806_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateRecyclerAdapter();
					updateSoundIndicatorsPlaceholder();

					savePlaylist();

					// playlistChanged was computed against the playlist held before the swap
					// above. A true value means the service held no playlist or held an earlier
					// copy of this one.
					if (playlistChanged) {
						audioService.setPlaylist(playlist);
						audioService.requestedTrack = 0;
					}

					updatePlaybackUi();

					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							if (AudioService.State.Paused == audioService.getState()) {
								if (timeBlinker != null)
									timeBlinker.start();
							}
						}
					}
				}
			} else if ("com.valvotia.nellakharismakemarin.Audio478806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing saved was loadable, so the playlist is rebuilt from the resource arrays
				// through the manager.
				expandPlaylist();
			} else if ("com.valvotia.nellakharismakemarin.Audio478806.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Computed before the field is replaced, for the same reason as in the LOADED
				// branch.
				boolean playlistChanged = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist p = Audio478806_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					updateRecyclerAdapter();

					updateSoundIndicatorsPlaceholder();

					if (playlistChanged) {
						audioService.setPlaylist(playlist);
						audioService.requestedTrack = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.valvotia.nellakharismakemarin.Audio478806.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.valvotia.nellakharismakemarin.Audio478806.PlaylistManager.broadcast.ERROR".equals(action)) {
				// A missing STATUS extra is skipped, but a name that is not a
				// PlaylistManagerStatus constant makes valueOf throw.
				String status = intent.getStringExtra("com.valvotia.nellakharismakemarin.PlaylistManager.extra.STATUS");

				if (status != null) {
					switch (PlaylistManagerStatus.valueOf(status)) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Hands a freshly loaded playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// A null newPlaylist or a missing service changes nothing. When the service holds no
		// playlist, the new one is handed over directly, without copying its state.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				// playlist already equals newPlaylist here, since both callers assign the field
				// before calling. A service copy equal to it needs no index repair, and a
				// different playlist returns early, leaving the service untouched.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					int serviceItemIndex = servicePlaylist.getCurrentIndex();
					AudioItem currentServiceItem = null;

					// The service's index is reused only if it still names the item the service is
					// playing. Otherwise that item is searched for in the new list, first by
					// object and then by URL. Example: index -1 with the current item found at
					// position 2 of the new list gives 2.
					if (serviceItemIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceItemIndex), audioService.getCurrentItem())) {
						currentServiceItem = audioService.getCurrentItem();
						if (currentServiceItem != null) {
							serviceItemIndex = newPlaylist.indexOf(currentServiceItem);

							if (serviceItemIndex == -1) {
								String itemUrl = currentServiceItem.url;

								serviceItemIndex = newPlaylist.indexOf(itemUrl);
							}
						} else {
							serviceItemIndex = -1;
						}
					}

					// A search that found nothing (-1), or an index past the end of the new list,
					// leaves the new playlist's own current index unchanged.
					if (newPlaylist.isValidIndex(serviceItemIndex))
						newPlaylist.setCurrentIndex(serviceItemIndex);
				}

				// The new playlist inherits the service's player state whenever the service
				// already held a playlist.
				newPlaylist.playerState = audioService.getState();
			}

			// The service always receives the new playlist, and requestedTrack is reset to 0 along
			// with it.
			audioService.setPlaylist(newPlaylist);
			audioService.requestedTrack = 0;
		}
	}

	/**
	 * Each tick flips the current-time view between visible and invisible. It is started on Paused
	 * and stopped by resetTimeBlink, which also forces the view visible.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (timeVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				// timeVisible holds the visibility to apply on the next tick, so consecutive ticks
				// alternate.
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * These defaults are used until applyThemeColors replaces them from the toolbar theme or a
	 * swatch text color; active tints controls that are in effect, inactive tints the rest.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	/**
	 * Mirrors the title text even when the view is missing, and is saved across recreation.
	 * Several paths compare it with the no-track string to decide whether a now-playing text may
	 * overwrite the title.
	 */
	private String statusText;

	private TextView trackTitleView;

	private AudioService audioService;

	private AudioCacheService audioCacheService;

	private boolean timeVisible = false;

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private AudioCacheServiceReceiver cacheServiceReceiver;

	private AudioCacheControl cacheControl;

	private static final String GETTING_TRACK_INFO_TAG = "GettingTrackInfo";

	/**
	 * The metadata task and item behind the track-info progress dialog. showTrackInfo, a progress
	 * cancel and onDestroy clear them. The item is saved in the instance state, so a lookup that
	 * was in flight restarts after recreation.
	 */
	TrackInfoTask pendingTrackTask;

	AudioItem pendingTrackItem;

	private static final String LAST_BAD_HTML_TAG = "LastBad7Html";

	/**
	 * Saved and restored with the instance state. hasNewHtml treats a URL equal to this value as
	 * already known, so onPrepareDialog shows empty metadata instead of starting a stream request.
	 */
	volatile String lastBadHtml;

	private static final String SHOWING_TRACK_INFO_TAG = "ShowingTrackInfo";

	/**
	 * Set by showTrackInfo and cleared by the dialog's OK and cancel. It decides whether
	 * onPrepareDialog fills the dialog, whether its scroll offset is saved, and which max age
	 * onCreate passes to loadPlaylist.
	 */
	boolean showingTrackInfo;

	private static final String TRACK_INFO_TITLE_TAG = "TrackInfoTitle";

	private static final String TRACK_INFO_ALBUM_TAG = "TrackInfoAlbum";

	private static final String TRACK_INFO_ARTIST_TAG = "TrackInfoArtist";

	private static final String TRACK_INFO_YEAR_TAG = "TrackInfoYear";

	private static final String TRACK_INFO_SHOUTCAST_TAG = "TrackInfoShoutcast";

	private static final String TRACK_INFO_DESCRIPTION_TAG = "TrackInfoDescription";

	private static final String TRACK_INFO_SCROLL_Y_TAG = "TrackInfoScrollY";

	/**
	 * Content of the track-info dialog, filled by showTrackInfo and kept in the instance state, so
	 * a recreated dialog shows the same text.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Scroll offset of the dialog's description. It is read from the view in onSaveInstanceState
	 * and applied in onPrepareDialog after layout.
	 */
	int trackInfoScrollY;

	private View trackInfoView;

	private static final String START_PROGRESS_WHEN_ACTION_READY_TAG = "StartProgressWhenActionReady";

	private static final String NEED_REFRESH_ACTION_TAG = "NeedRefreshAction";

	private static final String PLAYLIST_EXPANDABLE_TAG = "PlaylistIsExpandable";

	/**
	 * -1 means not yet resolved; onCreate replaces it with the app-name resource that share text
	 * falls back to.
	 */
	int stationNameRes = -1;

	private static final String STATUS_TEXT_TAG = "StatusText";

	private MenuItem refreshMenuItem;

	/**
	 * Remembers a refresh animation requested before the menu existed; onCreateOptionsMenu starts
	 * it once the refresh item is found.
	 */
	private boolean progressWhenReady;

	/**
	 * True only for expandable playlists. When false, onCreateOptionsMenu removes the refresh item
	 * and keeps refreshMenuItem null.
	 */
	private boolean needRefreshAction;

	private boolean playlistExpandable;

	/**
	 * Asks for the first track to start once both the playlist and the service are ready. The
	 * service connection and updateRecyclerAdapter consume it and reset it, whichever comes first.
	 */
	private boolean autoPlayPending;

	/**
	 * These codes double as sound-type codes for setSoundWithPermission and as permission request
	 * codes, so onRequestPermissionsResult maps the code straight back to a ringtone, notification
	 * or alarm type.
	 */
	private static final int RINGTONE_REQCODE = 1;

	private static final int NOTIFICATION_REQCODE = 2;

	private static final int ALARM_REQCODE = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult resumes the pending
	 * sound request when it returns with this code.
	 */
	private static final int WRITE_SETTINGS_REQCODE = 50;

	/**
	 * -1 means nothing is pending. These fields carry the chosen sound type and row across the
	 * permission and settings round trips, and each path that completes or abandons a request
	 * resets both to -1.
	 */
	private int pendingRequestCode = -1;

	private int pendingItemIndex = -1;

	private boolean configChanging;

	/**
	 * serviceBound becomes true only in onServiceConnected, while serviceBinding covers the gap
	 * after bindService. onStart and onStop check both so a bind is neither repeated nor left
	 * behind.
	 */
	private boolean serviceBound;

	private boolean cacheBound;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;

	private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * These keys live in the activity's own preferences from getPreferences, separate from the
	 * named audio preferences that hold the shuffle and repeat modes.
	 */
	private static final String LIST_POSITION_PREF = "listIndex";

	private static final String PLAYER_STATE_KEY = "playerState";

	private static final String CURRENT_TRACK_KEY = "currentTrack";

	/**
	 * Intent extra naming a track index to start; onCreate reads it, with -1 meaning none, into
	 * autoPlayTrack.
	 */
	private static final String AUTO_PLAY_TRACK_INTENT_KEY = "AutoPlayTrack";

	private static final String FROM_NOTIFICATION_INTENT_KEY = "fromNotification";

	private Playlist playlist;

	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * On connect, the activity's playlist goes to the service when the service has none or an
	 * empty one. When the service already plays the same playlist, the activity adopts the
	 * service's instance instead, so both share one current index and the adapter shows it.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.service.get();
			serviceBound = true;

			updatePlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.State.Paused) {
					if (timeBlinker != null)
						timeBlinker.start();
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();

					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.requestedTrack = 0;
						audioService.setAutoPlay(false);
					} else {
						if (playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.requestedTrack = 0;
							audioService.setAutoPlay(false);

							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(servicePlaylist);
						}
					}

					// A track index from the intent takes priority over the generic auto-play
					// flag. Both are cleared once used, so a later reconnection does not restart
					// playback.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else {
						if (autoPlayPending) {
							playTrack(0);
							autoPlayPending = false;
						}
					}
				}
			}

			// The indicators are refreshed last, after any playlist swap above, so they reflect
			// the stored modes.
			updateSoundIndicatorsPlaceholder();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	private int autoPlayTrack = -1;

	/**
	 * On connect, the cache service switches to the shared cache file and merges this screen's own
	 * cache file into it. A sync then runs against the merged records.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.service.get();
			cacheBound = true;

			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Audio478806_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Losing the cache service also drops cacheControl, so nothing keeps a handle into a
			// service that is gone.
			cacheBound = false;
			cacheControl = null;
		}
	};

	/**
	 * Created while the activity is built on the UI thread, so it posts to the main looper.
	 * Metadata callbacks reach showTrackInfo and the error runnables through it, so dialog work
	 * runs on that thread.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * Re-posts itself every 1000 ms on the seek bar while the service reports playing. The bar and
	 * time text therefore tick once a second, and the loop ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();

					// A position of -1 means the service has none; the time text then shows 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * A record counts as cached only with a connected cache service, a non-empty file name and a
	 * file that exists at the path the service resolves for it.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * Builds share text for an item: the title, then whichever of artist, album and year are
	 * present, in parentheses and separated by commas. The URL follows when the item has a web
	 * URL. With no title only the URL is used. Example: title "Song", artist "A" and year "2" give
	 * "Song (A, 2)". The result is always wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String trackDescription = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				String info = title;
				if (hasArtist || hasAlbum || hasYear) {
					info += " (";
					if (hasArtist) {
						info += artist;
						if (hasAlbum)
							info += ", " + album;
						if (hasYear)
							info += ", " + year;
					} else if (hasAlbum) {
						info += album;
						if (hasYear)
							info += ", " + year;
					} else if (hasYear) {
						info += year;
					}
					info += ")";
				}

				// A web URL is appended after a single space, so the shared text reads "title
				// (details) url".
				boolean hasDescription = item.hasWebUrl();
				if (hasDescription) {
					if (info.length() > 0)
						info += " ";
					info += item.url;
				}

				trackDescription = info;
			} else {
				String description = item.url;
				if (description != null && description.length() > 0)
					trackDescription = item.url;
			}
		}

		String listeningTo = getString(R.string.listening_to, trackDescription);
		return listeningTo;
	}

	/**
	 * Needs WRITE_EXTERNAL_STORAGE before handing the track to the ringtone service. Without it,
	 * the permission is requested with the sound-type code as request code, and
	 * onRequestPermissionsResult finishes the job. With it, the sound is set at once and the
	 * pending fields are cleared.
	 */
	private void setSoundWithPermission(int soundType, int itemIndex) {
		pendingRequestCode = soundType;
		pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When Android says a rationale is due, the request waits behind a confirm dialog. OK
			// requests the permission; cancel, back or any other button drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio478806.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
			}
		} else {
			// Codes other than the three sound codes do nothing here, but the pending fields are
			// still cleared below.
			switch (soundType) {
				case RINGTONE_REQCODE:
					setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_REQCODE:
					setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_REQCODE:
					setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON file for this screen. Callers pass
	 * 86400000 ms (24 hours) or 0 through the MAX_AGE_MILLISECS extra. The outcome arrives as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long timeOutMillis) {
		Intent loadPlaylistIntent = new Intent("com.valvotia.nellakharismakemarin.Audio478806.PlaylistManager.action.LOAD", null, this, Audio478806_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.valvotia.nellakharismakemarin.PlaylistManager.extra.FILENAME", "Audio478806_playlist.json");

		loadPlaylistIntent.putExtra("com.valvotia.nellakharismakemarin.PlaylistManager.extra.MAX_AGE_MILLISECS", timeOutMillis);

		startService(loadPlaylistIntent);
	}

	private static final String PLAY_ACTION = "com.example.audioplayer.audio.action.PLAY";

	private static final String DOWNLOAD_ACTION = "com.example.audioplayer.AudioCache.action.DOWNLOAD";

	private static final String DELETE_ACTION = "com.example.audioplayer.AudioCache.action.DELETE";

	private static final String FROM_KEY = "com.example.audioplayer.extra.FROM_URI";

	private static final String autoPlayDownloadTag = "com.example.audioplayer.extra.AUTOPLAY";

	private static final String autoPlayIntentKey = "com.example.audioplayer.extra.AUTOPLAY_INTENT";

	/**
	 * Called with the result of a metadata lookup. It clears the pending task and item, then on
	 * the UI thread swaps the progress dialog for the info dialog. Artist, album and year are
	 * always blank on this path; only the title, the stream block and the description are filled.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		pendingTrackTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {
					removeDialog(TRACK_INFO_PROGRESS_DIALOG);

					String nlstr = System.getProperty("line.separator");
					// With stream metadata, the title gains the stream title after a blank line,
					// and a block of status, listener, peak, maximum and bitrate lines is built.
					// Without metadata only the item title is shown.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						if (metadata.getStreamTitle().length() > 0)
							trackInfoTitle = item.title + nlstr + nlstr + metadata.getStreamTitle();
						else
							trackInfoTitle = item.title;

						// A status of 0 reads as offline and any other value as online.
						boolean live = metadata.status != 0;
						String status = getString(live ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String md = status + nlstr + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nlstr + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nlstr + getString(R.string.metadata_max_listeners, metadata.maxListeners) + nlstr + getString(R.string.metadata_bitrate, metadata.bitrate);

						trackInfoShoutcast = md;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					hasNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * SHUFFLE tints the icon with the active color. SEQUENTIAL and any other value leave it with
	 * the plain shuffle icon in the inactive color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int colorToUse = inactiveColor;

			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;
				case SHUFFLE:
					colorToUse = activeColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's, shuffling each. The
	 * service copy is shuffled only when its order differs from the activity's, or the activity
	 * has none. When both are the same object, it is therefore not shuffled a second time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String modeDescription) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist p = null;
		if (audioService != null)
			p = audioService.getPlaylist();

		if (p != null) {
			p.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !p.hasSameOrder(playlist) : true))
				p.shuffle();
		}

		updateShuffleIndicator(shuffleMode);

		// The mode is stored by name in the named audio preferences, where getShuffleMode reads it
		// back for later loads and menu checks.
		SharedPreferences sp = getAudioPreferences();
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(SHUFFLE_MODE_KEY, shuffleMode.name());
				editor.commit();
			}
		}

		if (modeDescription != null && modeDescription.length() > 0)
			showToast(modeDescription);
	}

	/**
	 * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both finally tinted with
	 * the active color. OFF and any other value show the repeat icon in the inactive color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int colorToUse = inactiveColor;

			switch (repeatMode) {
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorToUse = activeColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					colorToUse = activeColor;
					break;
				case OFF:
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates the service and the activity playlist independently, so the mode takes effect even
	 * when the service holds another playlist. The mode is then stored under REPEAT_MODE for
	 * getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String modeDescription) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		SharedPreferences sp = getAudioPreferences();
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}

		if (modeDescription != null && modeDescription.length() > 0)
			showToast(modeDescription);
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; back or an
	 * outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when playing is requested and the service holds this
		// playlist; otherwise play shows. At most one of the two is visible.
		playing = playing && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (playButton != null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (pauseButton != null) {
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * A null URL never counts as new. Any other URL is new unless it equals lastBadHtml.
	 */
	private boolean hasNewHtml(String theUrl) {
		boolean newHtml = theUrl != null && !theUrl.equals(lastBadHtml);
		return newHtml;
	}

	private void setTotalTimeText(String duration) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(duration);
	}

	/**
	 * Makes itemIndex current, pushes the playlist to the service and sends the play action with
	 * TRACK_INDEX. Nothing happens when the adapter has no item at that index or the service is
	 * not connected.
	 */
	private void playTrack(int itemIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(itemIndex);

		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (playlistAdapter != null)
			item = playlistAdapter.getItem(itemIndex);

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.requestedTrack = 0;
				final boolean isStream = false;
				audioService.setAutoPlay(isStream);

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", itemIndex);

				startService(playIntent);

				// Dropping the cached view makes the next setTrackTitle look the title view up
				// again.
				trackTitleView = null;

				// A first play before binding completes binds here, and the connection callback
				// refreshes the UI. An already bound service refreshes it at once.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int resId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}

	/**
	 * Refuses early, with a toast, when external storage is not mounted, the playlist or item is
	 * missing, or the item is a live stream. Otherwise it passes the item, the playlist folder and
	 * the sound type to SetRingtoneService.
	 */
	private void setTrackAsSound(int itemIndex, int soundType) {
		String externalState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalState)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex))
					item = playlist.getItem(itemIndex);

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else {
						// A ringtone is refused on a device without telephony. hasPhoneService
						// counts a missing TelephonyManager as having phone service.
						if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.example.audioplayer.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.example.audioplayer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.example.audioplayer.SetRingtoneService.RINGTONE_TYPE", soundType);

							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so later comparisons and the saved
	 * state still see the latest text.
	 */
	private void setTrackTitle(String potentialTitle) {
		statusText = potentialTitle;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(potentialTitle);
	}

	/**
	 * Builds a playlist from the path, modes and owner class only, without the addTracks step used
	 * in onCreate, and publishes it as the manager's current playlist. The manager service then
	 * fills it from the four resource arrays and saves it. The result arrives as PLAYLIST_EXPANDED
	 * or ERROR.
	 */
	private void expandPlaylist() {
		Intent expandPlaylistIntent = new Intent("com.valvotia.nellakharismakemarin.Audio478806.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio478806_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio478806/playlist_909264_495624_478806";
		expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();

		expander.ownerClass = getClass().getName();

		Audio478806_PlaylistManager.setCurrentPlaylist(expander.build());

		expandPlaylistIntent.putExtra("com.valvotia.nellakharismakemarin.PlaylistManager.extra.FILES_RES_ID", R.array.Audio478806_track_files);
		expandPlaylistIntent.putExtra("com.valvotia.nellakharismakemarin.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio478806_track_titles);
		expandPlaylistIntent.putExtra("com.valvotia.nellakharismakemarin.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio478806_track_descriptions);
		expandPlaylistIntent.putExtra("com.valvotia.nellakharismakemarin.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio478806_track_types);
		expandPlaylistIntent.putExtra("com.valvotia.nellakharismakemarin.PlaylistManager.extra.FILENAME", "Audio478806_playlist.json");

		expandPlaylistIntent.putExtra("com.valvotia.nellakharismakemarin.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandPlaylistIntent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, so listeners survive
	 * reloads. It then restores the saved list position and, with a connected service, performs
	 * any pending auto-play.
	 */
	void updateRecyclerAdapter() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio478806));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		startCacheSync();

		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		if (sp != null) {
			int startAt = sp.getInt(LIST_POSITION_PREF, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(startAt);
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				int startAt = autoPlayTrack;
				boolean serviceIsInPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// Auto-play starts only if the service is stopped, or paused on another playlist,
				// so a track already playing or paused here is not restarted.
				if (audioService.isStopped() || (audioService.isPaused() && !serviceIsInPlaylist))
					playTrack(startAt);

				autoPlayTrack = -1;
				autoPlayPending = false;
			} else {
				if (autoPlayPending) {
					int startAt = 0;
					boolean serviceIsInPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

					if (audioService.isStopped() || (audioService.isPaused() && !serviceIsInPlaylist))
						playTrack(startAt);

					autoPlayPending = false;
				}
			}
		}
	}

	private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";

	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	private static final String AUDIO_PREFERENCE_NAME = "com.valvotia.nellakharismakemarin.AudioActivity";

	/**
	 * Named preferences file holding the shuffle and repeat mode keys, separate from the
	 * activity's own preferences.
	 */
	private SharedPreferences getAudioPreferences() {
		SharedPreferences sp = getSharedPreferences(AUDIO_PREFERENCE_NAME, MODE_PRIVATE);
		return sp;
	}

	/**
	 * The stored preference wins, defaulting to OFF when no name is stored. The fallback chain
	 * below runs only if no preferences object is returned. valueOf throws if a stored name
	 * matches no RepeatMode constant.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences sp = getAudioPreferences();
		if (sp != null)
			repeatMode = Playlist.RepeatMode.valueOf(sp.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));

		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Same rule as getRepeatMode: the stored name, defaulting to SEQUENTIAL, and the fallbacks
	 * only when preferences are absent.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences sp = getAudioPreferences();
		if (sp != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(sp.getString(SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, so
			// the list is saved as position 0.
			if (listPosition == -1)
				listPosition = 0;

			SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null) {
					editor.putInt(LIST_POSITION_PREF, listPosition);

					// The player state and current index are saved together with the list
					// position, in the same commit.
					if (playlist != null) {
						editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds this same playlist, whatever its play state. Many UI paths
	 * use it to ignore a service that is busy with another list.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean isCurrent = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		return isCurrent;
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so the check always passes
	 * there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Only a device whose phone type is NONE counts as lacking phone service.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Before the options menu exists refreshMenuItem is null, so the request is remembered in
	 * progressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);

			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	/**
	 * progressWhenReady is cleared even without a menu item, so a later menu creation does not
	 * restart a finished refresh.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressWhenReady = false;
	}

	private void updatePlaybackUi() {
		// Looked up on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The title is filled from the service only when it is empty or shows
					// no-track, so an error or status message already on screen is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());

					int currentPosition = audioService.getCurrentPosition();
					String timeString;
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						timeString = TimeFormatter.format(currentPosition);
					} else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTimeText(timeString);

					int duration = audioService.getDuration();
					// A duration of -1 shows 0:00 as the total time.
					timeString = duration != -1 ? TimeFormatter.format(duration) : "0:00";
					setTotalTimeText(timeString);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only while the service holds this playlist.
				// Programmatic setProgress calls report fromUser false, so the updaters never loop
				// back into seekTo.
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								if (fromUser) {
									if (audioService != null) {
										if (isPlayingCurrentPlaylist())
											audioService.seekTo(progress);

										setCurrentTimeText(TimeFormatter.format(progress));
									}
								}
							}

							@Override
							public final void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public final void onStopTrackingTouch(SeekBar seekBar) {
							}
						}
				);

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// With no service, or a service on another playlist, the controls reset to an idle
				// look and the rows are redrawn to clear any play marks.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitle(getString(R.string.no_track));
				resetTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The playlist is published to the manager before the SAVE intent starts, because the intent
	 * carries only the file name.
	 */
	private void savePlaylist() {
		Intent savePlaylistIntent = new Intent("com.valvotia.nellakharismakemarin.Audio478806.PlaylistManager.action.SAVE", null, this, Audio478806_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.valvotia.nellakharismakemarin.PlaylistManager.extra.FILENAME", "Audio478806_playlist.json");

		Audio478806_PlaylistManager.setCurrentPlaylist(playlist);

		startService(savePlaylistIntent);
	}

	private void resetTimeBlink() {
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True from a bindService call until onStop unbinds. It stops onStart and playTrack from
	 * binding a second time while a connection is pending.
	 */
	private boolean serviceBinding = false;

	private void updateSoundIndicatorsPlaceholder() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Wires up the controls and list, restores dialog and title state, then picks the playlist
	 * source. An expandable playlist loads through the manager; otherwise a playlist is built from
	 * resources at once. A manager already busy is left to finish.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio478806_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 (View.NO_ID) leaves the inflated view with the id from its own
			// layout.
			stub.setInflatedId(-1);

			View musicControls = stub.inflate();
			if (musicControls == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		// The layout must contain the recycler view; later code reads it without null checks.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationNameRes == -1)
			stationNameRes = AppInfo.getAppNameRes(this);

		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_TAG);
			showingTrackInfo = restoringTrackInfo;

			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_TAG);

			// A saved pending item means a lookup was in flight, and it is treated like a showing
			// dialog. loadPlaylist then receives a max age of 0 below.
			pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_TAG);
			if (pendingTrackItem != null)
				restoringTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_TAG);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_TAG);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_TAG);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_TAG);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_TAG);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_TAG);

			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_TAG, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT_TAG);
			if (statusText != null)
				setTrackTitle(statusText);

			// These flags are restored so the refresh item and its animation come back as they
			// were after recreation.
			progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_TAG);

			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_TAG);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_TAG);
		}

		Intent incoming = getIntent();
		if (incoming != null) {
			// -1 means no auto-play index was supplied.
			autoPlayTrack = incoming.getIntExtra(AUTO_PLAY_TRACK_INTENT_KEY, -1);
			incoming.getBooleanExtra(FROM_NOTIFICATION_INTENT_KEY, false);
		}

		final boolean fromNotification = false;
		autoPlayPending = fromNotification;

		// While the manager is already loading, no second request starts; this activity waits for
		// its broadcast. Expandability is recomputed here only on a fresh start.
		if (!Audio478806_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio478806_track_types, R.array.Audio478806_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is 86400000 ms normally, and 0 while a track-info dialog is showing
				// or being restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and never goes through the manager.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio478806/playlist_909264_495624_478806";
				Playlist.PlaylistExpander pe = builder.addTracks(this, R.array.Audio478806_track_files, R.array.Audio478806_track_titles, R.array.Audio478806_track_descriptions, R.array.Audio478806_track_types);
				pe.updateMode = Playlist.UpdateMode.AUTOMATIC;
				pe.shuffleMode = getShuffleMode();
				pe.repeatMode = getRepeatMode();

				pe.ownerClass = getClass().getName();

				playlist = pe.build();

				updateRecyclerAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio478806_track_types, R.array.Audio478806_track_files);
				needRefreshAction = playlistExpandable;
			}

			// If the manager is expanding, the refresh animation starts, or waits in
			// progressWhenReady until the menu exists.
			final boolean managerBusy = Audio478806_PlaylistManager.isExpanding(this);
			if (managerBusy) {
				startRefreshAnimation();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 means no swatch color yet, so the colors come from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyThemeColors(-1);
	}

	/**
	 * The info dialog's content view is inflated here once, and onPrepareDialog fills it on each
	 * show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;

		switch (id) {
			case TRACK_INFO_DIALOG:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface alertDialog, int button) {
								showingTrackInfo = false;
							}
						}
				);
				builder.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface arg0) {
								showingTrackInfo = false;
							}
						}
				);
				d = builder.create();
				break;
			// Cancelling the progress dialog cancels the running lookup and removes the dialog.
			// The dialog is returned directly, so it is managed like the info dialog.
			case TRACK_INFO_PROGRESS_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTrackTask != null) {
							pendingTrackTask.cancel(true);
							pendingTrackTask = null;
							pendingTrackItem = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
				});
				return progressDialog;
			default:
				d = super.onCreateDialog(id);
				break;
		}

		return d;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is pinned with its icon when shown as an action, and removed from the
		// menu otherwise.
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists; an animation requested earlier
		// starts as soon as the item is found.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressWhenReady)
				startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean mustWait = false;

		return super.onCreateOptionsMenu(inflater, menu, mustWait);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adLayout);
	}

	@Override
	protected void onDestroy() {
		if (pendingTrackTask != null) {
			pendingTrackTask.cancel(true);
			pendingTrackTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.refresh:
				// The scroll position is saved before expanding, so the reloaded list scrolls back
				// to the same row.
				saveScrollPosition();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			// Scrolls to the current track, or shows a toast when the playlist has no valid
			// current index.
			case R.id.goto_current_track:
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(stopIntent);
				}
				handled = true;
				break;
			// Share text prefers the service's now-playing text plus the current item's web URL
			// while a track is prepared. Otherwise it describes the playlist's current item. It
			// falls back to the app name when empty.
			case R.id.share:
				String potentialDescription = "";
				if (audioService != null && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
						potentialDescription = getString(R.string.listening_to, nowPlaying);
					AudioItem currentItem = audioService.getCurrentItem();
					boolean hasDescription = currentItem != null && currentItem.hasWebUrl();
					if (hasDescription) {
						if (potentialDescription.length() > 0)
							potentialDescription += " ";
						potentialDescription += currentItem.url;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem selectedItem = playlist.getCurrentItem();
						potentialDescription = describeTrack(selectedItem);
					}
				}

				String station = potentialDescription;
				if (station.length() == 0)
					station = getString(R.string.listening_to, AppInfo.getAppName(this, stationNameRes));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, station);
				startActivity(shareIntent);

				handled = true;
				break;
			// Repeat items count as handled only when a playlist exists; without one the call
			// falls through to the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					final Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;

					setRepeatMode(newRepeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					final Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;

					setRepeatMode(newRepeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					final Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;

					setRepeatMode(newRepeatMode, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_on:
				final Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;

				setShuffleMode(newShuffleMode, null);
				break;
			case R.id.shuffle_mode_off:
				final Playlist.ShuffleMode newShuffleMode2 = Playlist.ShuffleMode.SEQUENTIAL;

				setShuffleMode(newShuffleMode2, null);
				break;
		}

		// Items not handled here go to the superclass, and its answer is returned.
		if (handled) {
			return true;
		} else {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The list position and player state are saved each time the screen loses focus, so a fresh
	 * start resumes there.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		saveScrollPosition();

		configChanging = false;
	}

	/**
	 * For the info dialog, artist, album, year, stream info and description each show their
	 * heading, rule and text only when non-empty. For the progress dialog, the lookup that fits
	 * the pending item starts here.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		TextView tv;
		View headingView;
		View lineView;

		switch (id) {
			case TRACK_INFO_DIALOG:
				// Nothing is filled unless showTrackInfo has marked the dialog as showing and its
				// view was inflated.
				if (showingTrackInfo && trackInfoView != null) {
					tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						String titleText = null;
						boolean gotTitle = trackInfoTitle != null && trackInfoTitle.length() > 0;
						if (gotTitle) {
							titleText = trackInfoTitle;
						} else {
							titleText = getString(R.string.track_has_no_title);
						}

						tv.setText(titleText);
					}

					headingView = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					boolean gotArtist = trackInfoArtist != null && trackInfoArtist.length() > 0;
					if (gotArtist) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					boolean gotAlbum = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
					if (gotAlbum) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					boolean gotYear = trackInfoYear != null && trackInfoYear.length() > 0;
					if (gotYear) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					boolean gotInfo = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
					if (gotInfo) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					boolean gotDescription = trackInfoDescription != null && trackInfoDescription.length() > 0;
					if (gotDescription) {
						if (headingView != null)
							headingView.setVisibility(View.VISIBLE);
						if (lineView != null)
							lineView.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the dialog is laid out;
							// scrolling earlier would have no content height to move within.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {

									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingView != null)
							headingView.setVisibility(View.GONE);
						if (lineView != null)
							lineView.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
				}
				break;
			// Each start of the progress dialog starts a lookup for the pending item; with no
			// item, an error runnable is posted instead.
			case TRACK_INFO_PROGRESS_DIALOG:
				if (pendingTrackItem != null) {
					// Live streams fetch stream metadata only for a URL that hasNewHtml accepts. A
					// URL matching lastBadHtml goes straight to showTrackInfo with empty metadata.
					if (pendingTrackItem.type.isLiveStream()) {
						if (hasNewHtml(pendingTrackItem.url)) {
							pendingTrackItem = pendingTrackItem;
							StreamMetadataTask.ItemCallback callback = new Audio478806_StreamMetadataCallback(this, pendingTrackItem);
							StreamMetadataTask streamTask = new StreamMetadataTask(callback);
							pendingTrackTask = streamTask;
							streamTask.execute(new String[]{pendingTrackItem.url});
						} else {
							showTrackInfo(pendingTrackItem, TrackMetadata.empty());
						}
					} else {
						final AudioItem item = pendingTrackItem;
						TrackInfoCallback callback = new Audio478806_TrackInfoCallback(this, item);

						// Bundled files are opened from the assets inside the playlist folder. For
						// example, folder "songs" and url "a.mp3" open "songs/a.mp3"; an empty
						// folder uses the url alone.
						if (pendingTrackItem.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(callback);
							pendingTrackTask = assetTask;
							try {
								String file = pendingTrackItem.url;
								String folder = playlist.folder;
								if (folder != null && !"".equals(folder))
									file = folder + "/" + file;
								AssetFileDescriptor fd = this.getAssets().openFd(file);
								assetTask.execute(new AssetFileDescriptor[]{fd});
							} catch (IOException e) {
								e.printStackTrace();

								pendingTrackTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Audio478806_ShowItemInfo(this, item));
								}
							}
						} else {
							// Any other track has its metadata fetched from its URL.
							MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
							pendingTrackTask = fetchTask;
							fetchTask.execute(new String[]{pendingTrackItem.url});
						}
					}
				} else {
					if (handler != null) {
						handler.post(new Audio478806_TrackInfoError(this));
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The submenu item for the stored mode is checked: the off item for SEQUENTIAL,
				// and the on item for any other shuffle mode.
				MenuItem shuffleModeItem = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleModeItem != null)
					shuffleModeItem.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				// Unknown repeat modes keep the default of the off item.
				switch (repeatMode) {
					case OFF:
						resId = R.id.repeat_mode_off;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				MenuItem repeatModeItem = repeatMenu.findItem(resId);
				if (repeatModeItem != null)
					repeatModeItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The group id picks the action and the item id carries the row's playlist index, matching how
	 * onCreateItemContextMenu adds its entries.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int menuId = item.getItemId();

		if (menuId == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId()) {
			// Track info stores the item and opens the progress dialog; onPrepareDialog starts the
			// actual lookup.
			case 6:
				if (playlist != null) {
					AudioItem theItem = playlist.getItem(menuId);

					if (theItem != null) {
						pendingTrackItem = theItem;
						showDialog(TRACK_INFO_PROGRESS_DIALOG);
					}
				}
				break;
			// Without write-settings access the request first detours through the system settings
			// screen, and onActivityResult resumes it with setSoundWithPermission.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(RINGTONE_REQCODE, menuId);
					} else {
						requestWriteSettings(RINGTONE_REQCODE, menuId);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(NOTIFICATION_REQCODE, menuId);
					} else {
						requestWriteSettings(NOTIFICATION_REQCODE, menuId);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(ALARM_REQCODE, menuId);
					} else {
						requestWriteSettings(ALARM_REQCODE, menuId);
					}
				}
				break;
			// The chosen row's description becomes plain-text share content; a missing playlist or
			// item shows a toast instead.
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(menuId);
						if (item2 != null) {
							String potentialDescription = describeTrack(item2);
							String station = potentialDescription;
							if (station.length() == 0)
								station = getString(R.string.listening_to, AppInfo.getAppName(this, stationNameRes));

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, station);
						} else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Download then play: builds a play intent for this index and playlist, plus a pending
			// load intent for the saved playlist file, and gives both to the cache service with
			// the download. Without a bound cache service, the same request goes out as a DOWNLOAD
			// intent with the AUTOPLAY extras.
			case 11:
				if (playlist != null) {
					AudioItem item3 = playlist.getItem(menuId);

					if (item3 != null && item3.isDownloadable() && !item3.type.isLiveStream()) {
						// Each PendingIntent takes its own code from RequestCodes.next, so the
						// load and play requests stay distinct.
						int requestCode = RequestCodes.next();

						Playlist pl = playlist;

						final String title = item3.title;
						final String url = item3.url;

						Intent playIntent = new Intent(PLAY_ACTION, null, this, AudioService.class);
						playIntent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", menuId);
						playIntent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);

						if (pl != null) {
							playIntent.putExtra("com.example.audioplayer.extra.PLAYLIST_ID", pl.id);
						}

						playIntent.putExtra("com.example.audioplayer.extra.PLAYLIST_MANAGER_PREFIX", Audio478806_PlaylistManager.getPrefix());

						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.example.audioplayer.extra.TITLE", title);

						Intent loadPlaylistIntent = Audio478806_PlaylistManager.createLoadIntent(this, "Audio478806_playlist.json");

						PendingIntent loadPlaylistPending = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
						playIntent.putExtra("com.example.audioplayer.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPending);

						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (pendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(item3.url, false, true, pendingIntent);
							} else {
								Intent downloadIntent = new Intent(DOWNLOAD_ACTION, null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra(FROM_KEY, url);

								downloadIntent.putExtra(autoPlayDownloadTag, true);
								downloadIntent.putExtra(autoPlayIntentKey, pendingIntent);

								startService(downloadIntent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;
			// Queues a download with the bound cache service, or sends a DOWNLOAD intent with
			// auto-play off; live streams and non-downloadable items are skipped.
			case 12:
				if (playlist != null) {
					AudioItem item4 = playlist.getItem(menuId);

					if (item4 != null && item4.isDownloadable() && !item4.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.enqueueDownload(item4.url);
						} else {
							Intent downloadIntent = new Intent(DOWNLOAD_ACTION, null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra(FROM_KEY, item4.url);
							downloadIntent.putExtra(autoPlayDownloadTag, false);

							startService(downloadIntent);
						}
					}
				}
				break;
			// Cancelling a download needs a bound cache service; without one the item is left
			// alone.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem item5 = playlist.getItem(menuId);
					if (item5 != null) {
						audioCacheService.cancelDownload(item5.url);
					}
				}
				break;
			// Deletes the cached file through the bound service, or through a DELETE intent when
			// the service is not bound.
			case 19:
				if (playlist != null) {
					AudioItem item6 = playlist.getItem(menuId);
					if (item6 != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(item6.url);
						} else {
							Intent deleteIntent = new Intent(DELETE_ACTION, null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra(FROM_KEY, item6.url);

							startService(deleteIntent);
						}
					}
				}
				break;
			// Groups 14 and 15 both start playback of the chosen row.
			case 14:
			case 15:
				playTrack(menuId);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop apply only when the chosen row is the current track of the playlist
			// the service holds.
			case 16:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
						audioService.requestedTrack = 0;
						audioService.setAutoPlay(false);

						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
						audioService.requestedTrack = 0;
						audioService.setAutoPlay(false);

						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			// Rewind: for the service's current track this seeks to 0 and resets the stored
			// position. For any other track only the stored position is reset, which needs the
			// cache service. The rows redraw only when something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean anyChange = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)) {
						audioService.requestedTrack = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (audioCacheService != null)
							audioCacheService.setPlaybackPosition(playlist.getItemUri(menuId), 0);
						anyChange = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setPlaybackPosition(playlist.getItemUri(menuId), 0);
							anyChange = true;
						}
					}

					if (anyChange) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * A grant sets the pending row as the sound type named by the request code; a denial does
	 * nothing else.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_REQCODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_REQCODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_REQCODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending fields are cleared for every request code, granted or not.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Only expandable playlists react. An EXPANDED status reruns the expansion, and a SAVED status
	 * reloads the file with a 24-hour max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.onActivityRestart();

			PlaylistManagerStatus pmStatus = Audio478806_PlaylistManager.readStatus(this);

			if (pmStatus == PlaylistManagerStatus.EXPANDED) {
				expandPlaylist();
			} else if (pmStatus == PlaylistManagerStatus.SAVED) {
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

	/**
	 * Marks a configuration change; onPause resets the flag to false.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
			outState.putParcelable(GETTING_TRACK_INFO_TAG, pendingTrackItem);
		outState.putString(LAST_BAD_HTML_TAG, lastBadHtml);

		outState.putBoolean(SHOWING_TRACK_INFO_TAG, showingTrackInfo);

		// The scroll offset is read from the live dialog, so it is saved only while the info
		// dialog is showing.
		if (showingTrackInfo && trackInfoView != null) {
			final View theScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (theScrollView != null) {
				trackInfoScrollY = theScrollView.getScrollY();

				outState.putInt(TRACK_INFO_SCROLL_Y_TAG, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE_TAG, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_TAG, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_TAG, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_TAG, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_TAG, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_TAG, trackInfoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_TAG, progressWhenReady);

		outState.putBoolean(NEED_REFRESH_ACTION_TAG, needRefreshAction);
		outState.putBoolean(PLAYLIST_EXPANDABLE_TAG, playlistExpandable);

		outState.putString(STATUS_TEXT_TAG, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The START intent only binds here; playback begins later through the play action.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent playIntent = new Intent("com.example.audioplayer.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);

			bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.audioplayer.broadcast.STATE_CHANGED");
			filter.addAction("com.example.audioplayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.example.audioplayer.broadcast.POSITION_CHANGED");
			filter.addAction("com.example.audioplayer.broadcast.TRACK_CHANGED");

			filter.addAction("com.example.audioplayer.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// The cache service is started as well as bound, so under Android's service rules it keeps
		// running after onStop unbinds it.
		if (!cacheBound) {
			Intent cacheIntent = new Intent("com.example.audioplayer.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE);
		}

		if (cacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.audioplayer.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.example.audioplayer.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.example.audioplayer.AudioCache.broadcast.DELETED");
			filter.addAction("com.example.audioplayer.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.audioplayer.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.example.audioplayer.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.valvotia.nellakharismakemarin.Audio478806.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.valvotia.nellakharismakemarin.Audio478806.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.valvotia.nellakharismakemarin.Audio478806.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.valvotia.nellakharismakemarin.Audio478806.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.valvotia.nellakharismakemarin.Audio478806.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Runs after the receivers are registered, so the UI first shows whatever service state
		// exists now and then follows the broadcasts.
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless a save is already under way. It then cancels the sync,
	 * unbinds both services, unregisters all receivers and drops cached views so they are looked
	 * up again after a restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio478806_PlaylistManager.isSaving(this))
			savePlaylist();

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// serviceBinding counts as well, because bindService was already called even if
		// onServiceConnected has not run yet.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (cacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A swatch other than -1 colors the music controls background. The text color is passed on,
	 * and applyThemeColors resolves it from the theme when it is -1.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor) {
		if (swatch != -1) {
			toolbarColor = swatch;

			LinearLayout columnLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (columnLayout != null) {
				columnLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * When textColor is -1, the active color comes from the toolbar theme's primary text color, or
	 * stays unchanged if the theme attribute is absent. The inactive color is the theme's
	 * secondary text color, falling back to the active color.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeRes != 0) {
				textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeRes));
				activeColor = textColor;
			}
		} else {
			activeColor = textColor;
		}

		inactiveColor = activeColor;
		int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeRes != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeRes), activeColor);
		}

		ImageView imgView = (ImageView) findViewById(R.id.play);
		if (imgView != null)
			imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imgView = (ImageView) findViewById(R.id.pause);
		if (imgView != null)
			imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView txtView = (TextView) findViewById(R.id.track_title);
		if (txtView != null)
			txtView.setTextColor(activeColor);

		txtView = (TextView) findViewById(R.id.time_current);
		if (txtView != null)
			txtView.setTextColor(activeColor);

		imgView = (ImageView) findViewById(R.id.prev);
		if (imgView != null)
			imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		imgView = (ImageView) findViewById(R.id.next);
		if (imgView != null)
			imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// The shuffle and repeat indicators start in the inactive color; updateShuffleIndicator
		// and updateRepeatIndicator retint them for their mode.
		imgView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imgView != null)
			imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		imgView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imgView != null)
			imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		txtView = (TextView) findViewById(R.id.time_total);
		if (txtView != null)
			txtView.setTextColor(activeColor);
	}

	/**
	 * One toast is reused, so quick toggles replace the shown message instead of queueing several.
	 */
	private Toast toast = null;

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_REQCODE) {
			if (canWriteSettings()) {
				// The sound request resumes only when both a sound type and a row were recorded
				// before leaving for the settings screen.
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					setSoundWithPermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
		if (view == null)
			return;

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.requestedTrack = 0;

				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays the playlist's current index, or index 0 when there is no playlist, after
				// pushing the playlist to the service.
				playIntent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		} else if (id == R.id.stop) {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		} else if (id == R.id.prev) {
			// When the service holds another playlist, prev and next move only this playlist's
			// cursor and redraw the rows, without starting playback.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming each new
			// mode.
			switch (getRepeatMode()) {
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

	/**
	 * Negative indexes are ignored; any other index goes to playTrack, which itself ignores rows
	 * the adapter cannot supply.
	 */
	@Override
	public void onItemClick(int itemIndex) {
		if (itemIndex < 0)
			return;

		playTrack(itemIndex);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Records the sound type and row, then offers the system write-settings screen for this
	 * package. OK opens it with WRITE_SETTINGS_REQCODE, and the result comes back in
	 * onActivityResult; any other choice drops the request.
	 */
	private void requestWriteSettings(int soundType, int itemIndex) {
		pendingRequestCode = soundType;
		pendingItemIndex = itemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.valvotia.nellakharismakemarin"));
								startActivityForResult(intent, WRITE_SETTINGS_REQCODE);

								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				}
		);
	}

	/**
	 * An invalid index adds nothing. Otherwise the track-info entry (group 6) appears only when
	 * the item exists, followed by the ringtone, notification, alarm and share entries in groups 1
	 * to 4, each carrying the row index as item id.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem theItem = playlist.getItem(itemIndex);
			if (theItem != null) {
				String childTitle = theItem.title;
				menu.setHeaderTitle(childTitle);

				menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is also hidden on devices without phone service, matching the
			// refusal in setTrackAsSound.
			if (ringtoneEnabled && hasPhoneService())
				menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
		}
	}
}
