/*
 * Shows one playlist of audio tracks, plays them through a bound AudioService and tracks their
 * downloads through a bound AudioCacheService. onCreate either builds the playlist straight from
 * resource arrays or asks Audio478804_PlaylistManager to load or expand it. The manager replies
 * with local broadcasts, and PlaylistManagerReceiver then installs the list, merges the play
 * position with the service's list and rebuilds the adapter. onStart binds both services and
 * registers four receivers, and onStop saves the playlist, unbinds the services and unregisters
 * the receivers, so the two methods must stay paired. Player broadcasts drive the seek bar, the
 * play/pause buttons, the status text and a blink timer, while CacheStateTask brings per-row cache
 * states in line with the files on disk and the player in the background.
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

/**
 * The activity is the click listener for the player buttons, for playlist rows and for their
 * context menus, so all three paths act on the same playlist, audioService and cacheService
 * fields.
 */
public class Audio478804 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
	private static boolean firstLaunch = true;
	/**
	 * A static checker shared by every instance; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	//
	// Activity State
	//
	private int toolbarColor;
	/**
	 * Holds the last text put in the title view, even when the view is missing.
	 * updatePlayerControls replaces it with the service's now-playing text only when it is null or
	 * equals the no_track string. It is saved and restored across configuration changes.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. It stays null until the
	 * first bind completes, so every use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True from cacheConnection's connect until onStop unbinds it or the service disconnects;
	 * onStart binds again only while this is false.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager localBroadcast;
	/**
	 * At most one task is kept here, because startCacheStateTask cancels the previous task before
	 * it starts a new one.
	 */
	private CacheStateTask cacheStateTask;
	private View trackInfoView;

	//
	// Track info
	//
	int trackInfoScrollY;
	/**
	 * trackInfoTitle through trackInfoDescription are filled by fillTrackInfo, drawn into dialog 2
	 * by onPrepareDialog, and carried through onSaveInstanceState and onCreate so the dialog
	 * survives rotation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The row whose information is being fetched behind progress dialog 3. If it is still set when
	 * the state is saved, onCreate treats the track info as being restored.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata lookup. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed, and cleared by showTrackInfo.
	 */
	TrackInfoTask infoTask;
	/**
	 * isNewBadHtml compares a live stream URL against this value; on a match the stream metadata
	 * request is skipped and empty metadata is shown. Being volatile, a write on any thread is
	 * seen by the next read.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources need expanding by the playlist manager. In that case the list
	 * is loaded, saved and refreshed through the manager service and not built in place.
	 */
	private boolean playlistExpandable;
	/**
	 * A one-shot request consumed by the player connection or by setupPlaylistAdapter: when set,
	 * track 0 starts and the flag is cleared.
	 */
	private boolean playFirstTrack;
	/**
	 * Set true when a non-configuration instance is retained and reset in onPause.
	 */
	private boolean retainingInstance;

	//
	// Playlist
	//
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Remembers a request for refresh progress made before the refresh menu item exists;
	 * onCreateOptionsMenu replays it, and it is kept in the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh action in the options menu; when false, onCreateOptionsMenu removes the
	 * item.
	 */
	private boolean needRefreshAction;
	/**
	 * True while track-info dialog 2 is showing. Its OK and cancel handlers clear it, and
	 * onSaveInstanceState uses it to decide whether to read the dialog's scroll offset.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's view of the list. The player connection may swap it for the service's own
	 * instance when both hold the same playlist, so later changes to it are seen by the service as
	 * well.
	 */
	private Playlist playlist;
	private AudioCacheControl cacheControl;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means not yet resolved; onCreate replaces it with the app name resource, which both share
	 * paths use for their fallback text.
	 */
	int defaultTitleRes = -1;
	/**
	 * permRequestCode and permTrackIndex carry a pending ringtone request (1 ringtone, 2
	 * notification, 3 alarm) and its row across permission dialogs and the system settings screen.
	 * -1 means nothing is pending, and every outcome resets both.
	 */
	private int permRequestCode = -1;
	private int permTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * activeColor and inactiveColor start at this value and are recomputed by applyThemeColors.
	 * The active color tints the controls and texts, and the inactive color tints the shuffle and
	 * repeat indicators when they are off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * serviceBound is set on connect, and serviceBinding is set when bindService is called.
	 * onStart binds only when both are false, and onStop unbinds when either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * ringtoneEnabled, notificationEnabled, alarmEnabled and shareEnabled gate both the
	 * context-menu entries and their handlers; shareMenuEnabled gates the share action in the app
	 * bar.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * The current blink phase, flipped on every timer tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Created with the activity, so runnables posted by showTrackInfo and onPrepareDialog run on
	 * the activity's main thread.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * The "AutoPlayTrack" extra from the launching intent; -1 means none. The player connection or
	 * setupPlaylistAdapter consumes it once, and it takes precedence over playFirstTrack.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connect, the activity either adopts the service's playlist (when the service holds a
	 * non-empty list that isSamePlaylist) or pushes its own list to the service. It then runs any
	 * pending autoplay request and refreshes the controls and mode icons.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder carries a reference whose get() yields the service; the null checks below
			// still allow for a null result.
			audioService = (AudioService) ((ServiceBinder) binder).service.get();
			serviceBound = true;

			updatePlayerControls();

			// Reconnecting to a paused player on this list restarts the blinking time display.
			if (audioService != null && isServicePlaylist() && audioService.getState() == AudioService.State.Paused)
				startBlinking();

			// Adjust to the service data
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// From here on the activity and the service share one Playlist object, so
						// the index, order and player state stay in step.
						playlist = servicePlaylist;

						// Every hand-over of a playlist in this class resets requestedTrack to 0;
						// here autoplay is also turned off, so only the explicit playTrack calls
						// below start playback.
						audioService.requestedTrack = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// The service had no playlist or an empty one, so this screen's list becomes
					// the service's list.
					audioService.setPlaylist(playlist);
					audioService.requestedTrack = 0;
					audioService.setAutoPlay(false);
				}

				// Both pending requests are cleared after use, so a later reconnect does not start
				// playback again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstTrack = false;
				}
				else if (playFirstTrack)
				{
					playTrack(0);
					playFirstTrack = false;
				}
			}

			updateModeIcons();
		}

		@Override public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
			cacheBound = true;

			// The shared file is switched to and this screen's file merged before the cache service is used for lookups.
			cacheService.switchCache("audio_cache.dat");
			cacheService.loadAndMerge("Audio478804_cache.dat");
			// Started only after the merge, so the reconciliation sees the merged cache entries.
			startCacheStateTask();
		}

		@Override public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// cacheService keeps its last value here, while cacheControl is dropped.
			cacheControl = null;
		}
	};

	// Toggles the current time view to make it blink while paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		// On each tick the view is shown when blinkOn is true and hidden otherwise, and then the
		// phase flips, so two ticks make one on/off cycle.
		@Override public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);

				blinkOn = !blinkOn;
			}
		}
	});

	/**
	*  Updates the seek bar and the current time while the audio is playing.
	*/
	private Runnable progressRunnable = new Runnable()
	{
		@Override public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					// -1 means the service has no position; the text then reads "0:00".
					int currentTime = audioService.getCurrentPosition();
					if (currentTime != -1)
					{
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter.format(currentTime));
					}
					else
					{
						seekBar.setProgress(currentTime);
						setCurrentTimeText("0:00");
					}

					// The runnable re-posts itself every 1000 ms only while playing. Once playback
					// stops the chain ends, and updatePlayerControls must post it again.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item. A title with metadata gets a parenthesised suffix: title
	 * "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)", and album "A" with
	 * year "2001" gives "Song (A, 2001)". A web URL is appended after a space. With no title only
	 * the URL is used, and a null item yields an empty inner text.
	 */
	private String buildListeningText(AudioItem item)
	{
		String titleString = "";
		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// The parenthesis is added only when at least one of album, artist and year is
				// non-empty, so a bare title gets no empty "()".
				if (hasAlbum || hasArtist || hasYear)
				{
					String infoString = title + " (";

					// The album comes first, then the artist, then the year, all separated by ",
					// ". When there is no album the artist leads, and when only the year is
					// present it stands alone.
					if (hasAlbum)
					{
						infoString += album;

						if (hasArtist)
							infoString += ", " + artist;

						if (hasYear)
							infoString += ", " + year;
					}
					else if (!hasArtist)
					{
						if (hasYear)
							infoString += year;
					}
					else
					{
						infoString += artist;

						if (hasYear)
							infoString += ", " + year;
					}

					title = infoString + ")";
				}

				// Add the url if needed
				if (item.hasWebUrl())
					titleString = (title.length() > 0 ? title + " " : title) + item.url;
				else
					titleString = title;
			}
			else
			{
				String url = item.url;
				if (url != null && url.length() > 0)
					titleString = item.url;
			}
		}

		// The listening_to format string always wraps the result, even when the inner text is
		// empty.
		return getString(R.string.listening_to, titleString);
	}

	/**
	 * If the storage permission is missing, shows a rationale dialog first when the platform asks
	 * for one, or requests the permission directly otherwise; the answer then arrives in
	 * onRequestPermissionsResult under the same code. If the permission is already held, the
	 * ringtone is set at once.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex)
	{
		// Stored before any dialog so the dialog callbacks and onRequestPermissionsResult know
		// which type and row the request belongs to.
		permRequestCode = requestCode;
		permTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// The positive button requests the permission using the stored code. The negative
				// button, any other button and cancelling all drop the pending request.
				showPermissionDialog(getString(R.string.file_save_permission_request),
									 new DialogInterface.OnClickListener()
				{
					@Override public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
								permRequestCode = -1;
								permTrackIndex = -1;
								return;

							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio478804.this,
																  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
																  permRequestCode);
								return;

							default:
								permRequestCode = -1;
								permTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override public final void onCancel(DialogInterface dialog)
					{
						permRequestCode = -1;
						permTrackIndex = -1;
					}
				});
				return;
			}

			// Result is received in onRequestPermissionsResult below
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			return;
		}

		// Codes 1 to 3 match the context-menu group ids; any other code does nothing except clear
		// the pending fields.
		switch (requestCode)
		{
			case 1:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		permRequestCode = -1;
		permTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist. The reply comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver; callers pass
	 * 86400000 ms (24 hours) or 0 as the maximum age.
	 */
	private void loadPlaylistFile(long maxAgeMilliseconds)
	{
		Intent loadIntent = new Intent("com.example.audioplayer.Audio478804.PlaylistManager.action.LOAD", null,
									   this, Audio478804_PlaylistManager.class);
		loadIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", "Audio478804_playlist.json");
		loadIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(loadIntent);
	}

	/**
	 * Fills the track-info fields read by onPrepareDialog. Artist, album and year are always left
	 * empty here, so those sections stay hidden in dialog 2.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		String shoutcastText;
		// TrackMetadata.empty() is compared by identity, so only that exact instance counts as no
		// metadata.
		if (metadata != null && metadata != TrackMetadata.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			// A non-empty stream title is placed under the item title after a blank line, for
			// example "Station", an empty line, then "Artist - Song".
			trackInfoTitle = metadata.getStreamTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getStreamTitle()
															  : item.title;
			// The shoutcast block lists online or offline status, current and unique listeners,
			// peak listeners, maximum listeners and bitrate, one per line.
			shoutcastText = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online
														   : R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							metadata.peakListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							metadata.maxListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							metadata.bitrate)).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called with a lookup's result. It clears the pending lookup at once, and the dialog work is
	 * posted to the handler so it runs on the main thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		infoTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override public final void run()
				{
					// Progress dialog 3 is removed before info dialog 2 is shown, so the two
					// dialogs never overlap.
					Audio478804.this.removeDialog(3);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio478804.this.showDialog(2);
					isNewBadHtml(item.url);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL and any other mode reset the plain shuffle icon with the inactive tint; SHUFFLE
	 * keeps the current drawable and tints it with the active color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode newMode)
	{
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			int color;
			switch (newMode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;

				case SHUFFLE:
					color = activeColor;
					break;

				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's list and to the service's list and stores it under
	 * PLAYLIST_MODE, which getShuffleMode reads back. A toast is shown only for non-empty text, so
	 * the options-menu path, which passes null, is silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String shuffleChangedText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = newMode;

			if (newMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = newMode;

			// When the two lists are one shared object, the shuffle above already changed its
			// order, hasSameOrder holds and it is not shuffled twice. A separate service list is
			// shuffled only when its order differs from the activity's list, or when there is no
			// activity list.
			if (newMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
				servicePlaylist.shuffle();
		}

		updateShuffleIcon(newMode);

		SharedPreferences preferences = getModePreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", newMode.name());
				// commit writes synchronously, so the next getShuffleMode call already sees the
				// new value.
				editor.commit();
			}
		}

		if (shuffleChangedText != null && shuffleChangedText.length() > 0)
			showToast(shuffleChangedText);
	}

	/**
	 * OFF shows the plain repeat icon with the inactive tint, ONE_TRACK shows the repeat-one icon,
	 * and ALL_TRACKS shows the plain icon; both of the last two end tinted with the active color
	 * by the final setColorFilter call.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode newRepeatMode)
	{
		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null)
		{
			int color;
			switch (newRepeatMode)
			{
				case OFF:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;

				case ONE_TRACK:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;

				case ALL_TRACKS:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;

				default:
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service through its setter and on the activity's list directly, stores
	 * it under REPEAT_MODE, and shows a toast only for non-empty text.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String repeatChangedText)
	{
		if (audioService != null)
			audioService.setRepeatMode(newRepeatMode);
		if (playlist != null)
			playlist.repeatMode = newRepeatMode;

		updateRepeatIcon(newRepeatMode);

		SharedPreferences preferences = getModePreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}

		if (repeatChangedText != null && repeatChangedText.length() > 0)
			showToast(repeatChangedText);
	}

	/**
	 * One listener serves both buttons, so callers switch on the button id; pressing outside the
	 * dialog goes to the separate cancel listener.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener onPermissionResult,
									  DialogInterface.OnCancelListener onCanceled)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onPermissionResult)
				.setNegativeButton(android.R.string.cancel, onPermissionResult)
				.setOnCancelListener(onCanceled)
				.create()
				.show();
	}

	/**
	 * Exactly one of the two buttons is visible. Pause is shown only when it is asked for and the
	 * service is playing this screen's list, so another screen's playback always shows Play here.
	 */
	private void updatePlayPauseButtons(boolean showPauseButton)
	{
		boolean showPause = showPauseButton && isServicePlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * A cached file counts as valid only while the cache service is bound, the name is non-empty
	 * and a file exists at the path the service reports for it.
	 */
	private boolean isCachedFileValid(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * True for any non-null URL that differs from lastBadHtml; while lastBadHtml is null, every
	 * non-null URL counts as new.
	 */
	private boolean isNewBadHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * After a confirming dialog, opens the system screen that lets this package modify system
	 * settings, with request code 50. onActivityResult then goes on to the storage step only if
	 * the right was granted.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		permRequestCode = requestCode;
		permTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
							 new DialogInterface.OnClickListener()
		{
			@Override public final void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
						permRequestCode = -1;
						permTrackIndex = -1;
						return;

					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI names this app, so the settings screen opens on its own
						// entry.
						writeSettingsIntent.setData(Uri.parse("package:com.valvotia.nellakharismakemarin"));
						Audio478804.this.startActivityForResult(writeSettingsIntent, 50);
						return;
					}

					default:
						permRequestCode = -1;
						permTrackIndex = -1;
						return;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override public final void onCancel(DialogInterface dialog)
			{
				permRequestCode = -1;
				permTrackIndex = -1;
			}
		});
	}

	// Takes over the position of the service playlist if both lists hold the same tracks
	private void mergePlaylist(Playlist newPlaylist)
	{
		// If the service's list is not equal to this list but is the same playlist as the new one,
		// the new list takes over the service's current track. The service's index is used when it
		// points at the item the service is playing; otherwise the playing item is searched in the
		// new list, first as an item and then by its URL.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// Playlist.ensureLoaded() is called before comparing the lists.
				Playlist.ensureLoaded();
				if (!servicePlaylist.isEqualTo(playlist))
				{
					// A different playlist leaves the service untouched; the early return skips
					// the hand-over below.
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOf(currentItem.url);
						}
						else
						{
							index = -1;
						}
					}

					// An index of -1 or one outside the new list leaves the new list's own
					// position as it was.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The player state is copied so the rows can show what the service is doing.
				newPlaylist.playerState = audioService.getState();
			}

			// Reached whenever the service is bound and the new list is not null, including when
			// the service had no playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.requestedTrack = 0;
		}
	}

	/**
	 * A single Toast is reused, so quick mode changes replace the visible text and do not queue up
	 * several toasts.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * -1 means the primary text color of the toolbar theme is used; if that theme does not
	 * resolve, activeColor keeps its previous value. inactiveColor becomes the theme's secondary
	 * text color derived from activeColor, or equals activeColor when the theme is missing.
	 */
	private void applyThemeColors(int themePrimaryColor)
	{
		if (themePrimaryColor == -1)
		{
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				themePrimaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResId));
				activeColor = themePrimaryColor;
			}
		}
		else
		{
			activeColor = themePrimaryColor;
		}

		inactiveColor = activeColor;

		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeResId), activeColor);

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null)
			playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null)
			pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView trackTitleText = (TextView) findViewById(R.id.track_title);
		if (trackTitleText != null)
			trackTitleText.setTextColor(activeColor);

		TextView timeCurrentText = (TextView) findViewById(R.id.time_current);
		if (timeCurrentText != null)
			timeCurrentText.setTextColor(activeColor);

		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null)
			prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null)
			nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		// Both indicators start with the inactive tint; updateModeIcons later applies the active
		// tint for modes that are on.
		if (shuffleImage != null)
			shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null)
			repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView timeTotalText = (TextView) findViewById(R.id.time_total);
		if (timeTotalText != null)
			timeTotalText.setTextColor(activeColor);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and that a phone is present when a ringtone is requested. The
	 * first failed check shows its own long toast. On success the item, the playlist folder and
	 * the type are sent to SetRingtoneService.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item;
				if (playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);
				else
					item = null;

				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this,
									   getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
									   Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.example.audioplayer.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.example.audioplayer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.example.audioplayer.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this,
					   getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					   Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(String timeString)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(timeString);
	}

	/**
	 * Sets the list position, hands the list to the service and starts playback of that index
	 * through a play intent. If the service is not bound yet, the same intent is used to bind, and
	 * the connection callback then refreshes the controls.
	 */
	private void playTrack(int pos)
	{
		if (playlist != null)
			playlist.setCurrentIndex(pos);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		// The row comes from the adapter; if the adapter has no row at that position nothing is
		// sent, although the list position has already moved.
		AudioItem item = adapter != null ? adapter.getItem(pos) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.requestedTrack = 0;
			audioService.setAutoPlay(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", pos);
			startService(playIntent);

			// Clearing the cached view makes the next setStatusText look up the title view again.
			titleView = null;

			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			// Update the status and play/pause buttons
			updatePlayerControls();
		}
	}

	private void setCurrentTimeText(String currentTimeString)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(currentTimeString);
	}

	private static String getAnalyticsEventName()
	{
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int nameRes;
		if (ringtoneType != RingtoneManager.TYPE_ALARM)
		{
			switch (ringtoneType)
			{
				case RingtoneManager.TYPE_RINGTONE:
					nameRes = R.string.ringtone;
					break;

				case RingtoneManager.TYPE_NOTIFICATION:
					nameRes = R.string.notification_sound;
					break;

				default:
					throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		else
		{
			nameRes = R.string.alarm_sound;
		}
		return getString(nameRes);
	}

	/**
	 * The text is stored even when the view is missing, so it can still be saved and restored.
	 */
	private void setStatusText(String text)
	{
		statusText = text;

		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);

		if (titleView != null)
			titleView.setText(text);
	}

	/**
	 * Stores a freshly built list, with this screen's path, stored modes and owner class, as the
	 * manager's current playlist. It then asks the manager to expand the resource arrays and save
	 * the result, and shows refresh progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * broadcast arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.example.audioplayer.Audio478804.PlaylistManager.action.EXPAND",
								   null,
								   getApplicationContext(),
								   Audio478804_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio478804/playlist_909264_495624_478804";
		builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();
		Audio478804_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio478804_track_files);
		intent.putExtra("com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio478804_track_titles);
		intent.putExtra("com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio478804_track_descriptions);
		intent.putExtra("com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio478804_track_types);
		intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", "Audio478804_playlist.json");
		intent.putExtra("com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshProgress();
	}

	/**
	 * Creates the adapter on first use, or gives the existing adapter the new list, then restarts
	 * cache reconciliation and scrolls back to the saved row. A pending autoplay request starts
	 * only when the service is stopped, or paused on a different playlist; since && binds tighter
	 * than ||, a paused player on this same list is left alone.
	 */
	private void setupPlaylistAdapter()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
														 R.layout.audio_list_row_audio478804));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		startCacheStateTask();

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int index = preferences.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
					playTrack(autoPlayTrack);

				// The request is dropped even when the player condition stops it from playing, so
				// it never fires later.
				autoPlayTrack = -1;
			}
			else
			{
				if (!playFirstTrack)
					return;

				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
					playTrack(0);
			}

			playFirstTrack = false;
		}
	}

	/**
	 * A fixed preferences file, separate from this screen's getPreferences file; it holds the
	 * PLAYLIST_MODE and REPEAT_MODE entries.
	 */
	private SharedPreferences getModePreferences()
	{
		return getSharedPreferences("com.example.audioplayer.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored name, with OFF as the default. valueOf throws IllegalArgumentException on
	 * an unknown name. The playlist, service and OFF fallbacks are reached only when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences preferences = getModePreferences();
		Playlist.RepeatMode newRepeatMode;
		if (preferences != null)
			newRepeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		else
			newRepeatMode = null;

		if (newRepeatMode == null)
		{
			if (playlist != null)
				return playlist.repeatMode;
			if (audioService != null)
				return audioService.getRepeatMode();
			newRepeatMode = Playlist.RepeatMode.OFF;
		}

		return newRepeatMode;
	}

	/**
	 * Works like getRepeatMode with SEQUENTIAL as the default; the playlist and service fallbacks
	 * apply only when there is no preferences object.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences preferences = getModePreferences();
		Playlist.ShuffleMode newShuffleMode;
		if (preferences != null)
			newShuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		else
			newShuffleMode = null;

		if (newShuffleMode == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return newShuffleMode;
	}

	/**
	 * Stores the first fully visible row under "listIndex", using 0 when no row is fully visible,
	 * which setupPlaylistAdapter scrolls back to. It also stores the player state name and the
	 * current track index.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);

					if (playlist != null)
					{
						// Save player state
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The central gate of this class: controls, seeking and service broadcasts act only when the
	 * service's list is the same playlist as this screen's list.
	 */
	private boolean isServicePlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Below Android M no runtime grant is needed to modify system settings, so the result is
	 * always true there.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);

		return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony, while PHONE_TYPE_NONE, as on
	 * Wi-Fi-only devices, does not.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise it records the request
	 * so onCreateOptionsMenu can start the progress later.
	 */
	private void startRefreshProgress()
	{
		boolean startWhenReady;
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			startWhenReady = false;
		}
		else
		{
			startWhenReady = true;
		}
		startProgressWhenReady = startWhenReady;
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTimeText("0:00");
	}

	private void stopRefreshProgress()
	{
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);

		startProgressWhenReady = false;
	}

	/**
	 * When the service plays this list, the seek bar is enabled with the track duration as its
	 * maximum, the times are shown and the progress runnable restarts while playing. Otherwise
	 * everything is reset to "0:00" and the no_track text, blinking is stopped and the rows are
	 * redrawn.
	 */
	private void updatePlayerControls()
	{
		// The seek bar is always looked up again, because onStop drops the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isServicePlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					// Set the title/status text
					if (titleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track)))
					{
						setStatusText(audioService.getNowPlayingText());
					}

					String currentTimeString;
					int currentTime = audioService.getCurrentPosition();
					if (currentTime != -1)
					{
						seekBar.setProgress(currentTime);
						currentTimeString = TimeFormatter.format(currentTime);
					}
					else
					{
						seekBar.setProgress(0);
						currentTimeString = "0:00";
					}
					setCurrentTimeText(currentTimeString);

					int totalTime = audioService.getDuration();
					setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// The listener is installed again on every call. User drags seek only while this
				// list is the service's, but the time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isServicePlaylist())
							{
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override public final void onStartTrackingTouch(SeekBar bar) {}

					@Override public final void onStopTrackingTouch(SeekBar bar) {}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);

			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");

			setStatusText(getString(R.string.no_track));

			stopBlinking();  // make sure the current time field is visible

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Publishes the current list to the manager before the SAVE request, so the manager writes
	 * this exact object to the JSON file.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.example.audioplayer.Audio478804.PlaylistManager.action.SAVE", null,
									   this, Audio478804_PlaylistManager.class);
		saveIntent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", "Audio478804_playlist.json");

		Audio478804_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * Visibility is restored only when the time view has already been found; otherwise the timer
	 * keeps running.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);  // in case it was hidden
		}
	}

	/**
	 * Both icons follow the stored preferences and not the playlist fields.
	 */
	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	@Override public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0)
			return;

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id carries the row position, which onContextItemSelected reads back. The ringtone
	 * entry is also hidden on devices without telephony.
	 */
	@Override public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio478804_activity_title);
	}

	@Override protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override protected boolean isDetailActivity()
	{
		return false;
	}

	@Override protected boolean isParentReachable()
	{
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the code used by requestWriteSettingsPermission. Once the right is granted, the
		// pending request continues into the storage permission step; if it was refused, the
		// request is dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (permRequestCode != -1 && permTrackIndex != -1)
					requestStoragePermission(permRequestCode, permTrackIndex);
			}
			else
			{
				permRequestCode = -1;
				permTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play hands this list to the service and starts at the list's current index, or 0 without a
	 * list. Previous and next go through the service when it plays this list; otherwise they only
	 * move the local cursor and redraw the rows. Shuffle toggles, and repeat cycles OFF,
	 * ONE_TRACK, ALL_TRACKS, then OFF again.
	 */
	@Override public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.requestedTrack = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (id == R.id.prev)
			{
				if (isServicePlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				if (isServicePlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
					return;
				}
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle)
			{
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					return;
				}
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat)
			{
				switch (getRepeatMode())
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						return;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						return;

					default:
						return;
				}
			}
		}
	}

	/**
	 * The item id is the row position and the group id is the action; -1 goes straight to the
	 * superclass. Both switch levels end in returning true except the inner default case.
	 * onCreateItemContextMenu itself adds only groups 1 to 4 and 6, while the inner switch handles
	 * groups 11 to 19.
	 */
	@Override public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId != -1)
		{
			int groupId = item.getGroupId();
			if (groupId != 6)
			{
				Intent shareIntent = null;
				boolean changesMade = false;
				// The label lets inner cases leave both switches and fall through to the final
				// return true; a plain break in the inner switch reaches the analytics calls and
				// returns true instead.
				menuGroups:
				switch (groupId)
				{
					case 1:
						if (ringtoneEnabled)
						{
							// The settings right is checked first; the storage permission is
							// requested either now or after the settings screen returns through
							// onActivityResult.
							if (canWriteSettings())
							{
								requestStoragePermission(1, itemId);
								return true;
							}
							requestWriteSettingsPermission(1, itemId);
							return true;
						}
						break;

					case 2:
						if (notificationEnabled)
						{
							if (canWriteSettings())
							{
								requestStoragePermission(2, itemId);
								return true;
							}
							requestWriteSettingsPermission(2, itemId);
							return true;
						}
						break;

					case 3:
						if (alarmEnabled)
						{
							if (canWriteSettings())
							{
								requestStoragePermission(3, itemId);
								return true;
							}
							requestWriteSettingsPermission(3, itemId);
							return true;
						}
						break;

					case 4:
						if (shareEnabled)
						{
							if (playlist != null)
							{
								AudioItem listItem = playlist.getItem(itemId);
								if (listItem != null)
								{
									// The listening text is never empty, since it is wrapped in a
									// format string, so the app-name fallback applies only if that
									// string itself formats to nothing.
									String metadata = buildListeningText(listItem);
									String shareText = metadata.length() == 0
											? getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleRes))
											: metadata;
									shareIntent = new Intent(Intent.ACTION_SEND);
									shareIntent.setType("text/plain");
									shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
								}
								else
								{
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}

							if (shareIntent != null)
							{
								startActivity(shareIntent);
								return true;
							}
						}
						break;

					default:
					{
						switch (groupId)
						{
							case 11:
								if (playlist != null)
								{
									AudioItem listItem = playlist.getItem(itemId);
									if (listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream())
									{
										// Two separate codes from RequestCodes.next() keep the
										// play intent and the load intent as distinct
										// PendingIntents, because PendingIntents with the same
										// code and an equal intent would be merged.
										int requestCode = RequestCodes.next();
										Playlist currentPlaylist = playlist;
										String itemName = listItem.title;

										Intent playIntent = new Intent("com.example.audioplayer.audio.action.PLAY",
																	   null, this, AudioService.class);
										playIntent.putExtra("com.example.audioplayer.extra.TRACK_INDEX", itemId);
										playIntent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
										if (currentPlaylist != null)
										{
											playIntent.putExtra("com.example.audioplayer.extra.PLAYLIST_ID", currentPlaylist.id);
										}
										playIntent.putExtra("com.example.audioplayer.extra.PLAYLIST_MANAGER_PREFIX",
															Audio478804_PlaylistManager.getPrefix());
										if (itemName != null && !itemName.isEmpty())
										{
											playIntent.putExtra("com.example.audioplayer.extra.TITLE", itemName);
										}

										// The play intent carries a way to reload this screen's
										// saved playlist, since the list may need rebuilding by
										// the time the download finishes.
										Intent loadIntent = Audio478804_PlaylistManager.createLoadIntent(this, "Audio478804_playlist.json");
										playIntent.putExtra("com.example.audioplayer.extra.PLAYLIST_LOAD_INTENT",
															PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

										// Played once the item has been downloaded
										PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
										if (pendingIntent != null)
										{
											// A bound cache service downloads directly with the
											// autoplay intent; otherwise a DOWNLOAD intent with
											// the same autoplay data starts the cache service.
											if (cacheService != null)
											{
												cacheService.download(listItem.url, false, true, pendingIntent);
												break;
											}

											Intent downloadIntent = new Intent("com.example.audioplayer.AudioCache.action.DOWNLOAD",
																			   null, getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.example.audioplayer.extra.FROM_URI", listItem.url);
											downloadIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY", true);
											downloadIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT", pendingIntent);
											startService(downloadIntent);
											break;
										}

										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
										return true;
									}
								}
								break menuGroups;

							// Queues a download with autoplay off, either through the bound
							// service or through a DOWNLOAD intent.
							case 12:
								if (playlist != null)
								{
									AudioItem listItem = playlist.getItem(itemId);
									if (listItem != null && listItem.isDownloadable() && !listItem.type.isLiveStream())
									{
										if (cacheService != null)
										{
											cacheService.enqueueDownload(listItem.url);
											return true;
										}

										Intent downloadIntent = new Intent("com.example.audioplayer.AudioCache.action.DOWNLOAD",
																		   null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.example.audioplayer.extra.FROM_URI", listItem.url);
										downloadIntent.putExtra("com.example.audioplayer.extra.AUTOPLAY", false);
										startService(downloadIntent);
										return true;
									}
								}
								break menuGroups;

							// Cancelling needs the bound cache service; without it the call only
							// falls through to returning true.
							case 13:
								if (playlist != null && cacheService != null)
								{
									AudioItem listItem = playlist.getItem(itemId);
									if (listItem != null)
									{
										cacheService.cancelDownload(listItem.url);
										return true;
									}
								}
								break menuGroups;

							case 14:
							case 15:
								playTrack(itemId);
								break;

							// Groups 16 and 17 pause or stop only when the row is the current
							// track of the list the service is playing, so a pause or stop request
							// for another row does nothing.
							case 16:
								if (audioService != null && playlist != null
										&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
								{
									audioService.requestedTrack = 0;
									audioService.setAutoPlay(false);
									startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
									return true;
								}
								break menuGroups;

							case 17:
								if (audioService != null && playlist != null
										&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
								{
									audioService.requestedTrack = 0;
									audioService.setAutoPlay(false);
									startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
									return true;
								}
								break menuGroups;

							// Resets the stored playback position of the row to 0. If the row is
							// the service's current track, the player also seeks to 0. The rows
							// are redrawn only after a change.
							case 18:
								if (audioService != null && playlist != null)
								{
									if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
									{
										audioService.requestedTrack = 0;
										audioService.setAutoPlay(false);
										audioService.seekTo(0);
										if (cacheService != null)
										{
											cacheService.setPlaybackPosition(playlist.getItemUri(itemId), 0);
										}
										changesMade = true;
									}
									else if (cacheService != null)
									{
										cacheService.setPlaybackPosition(playlist.getItemUri(itemId), 0);
										changesMade = true;
									}

									if (changesMade)
									{
										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null)
										{
											adapter.notifyDataSetChanged();
											return true;
										}
									}
								}
								break menuGroups;

							// Deletes the cached file through the bound service, or through a
							// DELETE intent that starts the cache service.
							case 19:
								if (playlist != null)
								{
									AudioItem listItem = playlist.getItem(itemId);
									if (listItem != null)
									{
										if (cacheService != null)
										{
											cacheService.deleteCached(listItem.url);
											return true;
										}

										Intent deleteIntent = new Intent("com.example.audioplayer.AudioCache.action.DELETE",
																		 null, getApplicationContext(), AudioCacheService.class);
										deleteIntent.putExtra("com.example.audioplayer.extra.FROM_URI", listItem.url);
										startService(deleteIntent);
										return true;
									}
								}
								break menuGroups;

							default:
								return super.onContextItemSelected(item);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
			}
			else if (playlist != null)
			{
				AudioItem listItem = playlist.getItem(itemId);
				if (listItem != null)
				{
					listItem.type.isLiveStream();
					// Group 6 stores the row and shows progress dialog 3; onPrepareDialog then
					// starts the lookup for that row.
					trackInfoItem = listItem;
					showDialog(3);
				}
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Inflates the controls, wires the buttons and the list, restores the saved track-info and
	 * menu state, reads the autoplay extra, and then chooses how the playlist is obtained. Theme
	 * colors are applied last, once the control views exist.
	 */
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio478804_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null)
		{
			viewStub.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 (View.NO_ID) lets the inflated layout keep its own root id,
			// which onToolbarSwatchReady later looks up.
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null)
				viewStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultTitleRes == -1)
			defaultTitleRes = AppInfo.getAppNameRes(this);

		// Used to help maintain state across orientation changes
		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			// These keys must match the ones written in onSaveInstanceState.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup that was still pending also counts as restoring, so the load below asks for
			// a maximum age of 0.
			if (trackInfoItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setStatusText(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		// Get intent in order to handle notifications and other flags
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstTrack = false;

		// Unless the manager is loading or expanding, an expandable list is loaded asynchronously and a
		// fixed list is built straight from the resource arrays.
		if (!Audio478804_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Decided from the track type and file arrays; an expandable list goes through the
			// manager service, while a fixed list is built from the four resource arrays right
			// here.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio478804_track_types, R.array.Audio478804_track_files);

			if (playlistExpandable)
			{
				needRefreshAction = true;

				// Reload the saved playlist if it is less than a day old
				loadPlaylistFile(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// Create the playlist
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio478804/playlist_909264_495624_478804";
				Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Audio478804_track_files,
						R.array.Audio478804_track_titles,
						R.array.Audio478804_track_descriptions,
						R.array.Audio478804_track_types);
				tracksBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClass = getClass().getName();
				playlist = tracksBuilder.build();

				setupPlaylistAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// This is needed to prevent duplicate refresh items appearing in the app bar
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio478804_track_types,
						R.array.Audio478804_track_files);
			}

			// The manager is busy expanding, so refresh progress is shown until its broadcast
			// arrives.
			if (Audio478804_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// Colors from the toolbar theme are used until onToolbarSwatchReady supplies a swatch
		// color.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 is the track-info view. Its inflated layout is kept in trackInfoView for
	 * onPrepareDialog and onSaveInstanceState, and both OK and cancel clear showingTrackInfo.
	 * Dialog 3 is an indeterminate progress dialog whose cancel stops the lookup.
	 */
	@Override protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override public final void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override public final void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();

			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override public final void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;

							// Remove the dialog as it can persist otherwise
							Audio478804.this.removeDialog(3);
						}
					}
				});
				return progressDialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * The share action is pinned to the app bar only when enabled. The refresh item is kept only
	 * while needRefreshAction is set, and a refresh progress requested earlier is started now that
	 * the item exists.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshProgress();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancelling the lookup stops a late result from reaching this activity through its callback.
	 */
	@Override protected void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		trackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Items left unprocessed go to the superclass; the two shuffle entries change the mode and are
	 * then passed on as well.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean processed;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;

			// The visible row is saved first, so the list returns to the same place after
			// expanding.
			case R.id.refresh:
			{
				// Save current state
				saveListState();

				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				processed = true;
				break;
			}

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
					break;
				}
				processed = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
					break;
				}
				processed = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
					break;
				}
				processed = false;
				break;

			// Prefers the service's now-playing text and its current item's web URL, which may
			// belong to another screen's list. Without a prepared player it builds the text from
			// this list's current item, and with nothing at all it falls back to the app name.
			case R.id.share:
			{
				String curListeningTitle = "";

				// Use the currently active service rather than the playlist
				if (audioService != null && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track)))
					{
						curListeningTitle = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasWebUrl())
					{
						if (curListeningTitle.length() > 0)
							curListeningTitle += " ";

						curListeningTitle += currentItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					curListeningTitle = buildListeningText(playlist.getCurrentItem());
				}

				String shareText = curListeningTitle.length() == 0
						? getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleRes))
						: curListeningTitle;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);

				processed = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				processed = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				processed = false;
				break;

			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				processed = true;
				break;

			default:
				processed = false;
				break;
		}

		if (!processed)
			return super.onOptionsItemSelected(item);

		return true;
	}

	@Override protected void onPause()
	{
		super.onPause();

		// The row position and player state are saved on every pause, so setupPlaylistAdapter can
		// scroll back after any return.
		saveListState();

		retainingInstance = false;
	}

	/**
	 * For dialog 2, each section (heading, divider and text) is shown only when its value is
	 * non-empty. For dialog 3, a lookup is started for trackInfoItem: stream metadata for live
	 * streams, asset metadata for bundled files, and a URL fetch otherwise; the results reach this
	 * activity through callback objects.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the dialog has been laid out, when
						// the restored offset can take effect.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
				return;
			}
		}
		else if (id == 3)
		{
			final AudioItem item = trackInfoItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A stream URL equal to lastBadHtml skips the network request and shows empty
					// metadata.
					if (isNewBadHtml(item.url))
					{
						trackInfoItem = item;
						StreamMetadataTask streamInfoTask = new StreamMetadataTask(new Audio478804_StreamMetadataCallback(this, item));
						infoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { item.url });
						return;
					}
					showTrackInfo(item, TrackMetadata.empty());
					return;
				}

				trackInfoItem = item;
				TrackInfoCallback listener = new Audio478804_TrackInfoCallback(this, item);

				if (item.isAsset())
				{
					AssetMetadataTask assetTask = new AssetMetadataTask(listener);
					infoTask = assetTask;
					try
					{
						String url = item.url;
						String folder = playlist.folder;
						// The folder is prefixed when set: folder "music" and url "a.mp3" open
						// "music/a.mp3" from the assets.
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();

						// On failure the lookup state is cleared and the item's info is shown from
						// a posted runnable.
						infoTask = null;
						trackInfoItem = null;

						if (handler != null)
						{
							handler.post(new Audio478804_ShowItemInfo(this, item));
						}
						return;
					}
				}

				MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
				infoTask = metadataTask;
				metadataTask.execute(new String[] { item.url });
				return;
			}

			// A null item still needs the progress dialog removed, hence the posted error
			// runnable.
			if (handler != null)
			{
				// With no item to look up, the progress dialog is removed with a message on the next pass.
				handler.post(new Audio478804_TrackInfoError(this));
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{
			SubMenu shuffleModeSubmenu = shuffleModeItem.getSubMenu();
			if (shuffleModeSubmenu != null)
			{
				MenuItem shuffleModeMenuItem = shuffleModeSubmenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (shuffleModeMenuItem != null)
					shuffleModeMenuItem.setChecked(true);
			}
		}

		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
			if (repeatModeSubmenu != null)
			{
				int repeatModeId = R.id.repeat_mode_off;
				switch (getRepeatMode())
				{
					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem repeatModeMenuItem = repeatModeSubmenu.findItem(repeatModeId);
				if (repeatModeMenuItem != null)
					repeatModeMenuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The row comes from permTrackIndex, because the platform returns only the code and the
		// grant results. An empty result array means the request was cancelled, and both fields
		// are cleared for every code.
		switch (requestCode)
		{
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(permTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(permTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(permTrackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		permRequestCode = -1;
		permTrackIndex = -1;
	}

	@Override protected void onRestart()
	{
		super.onRestart();

		// See if the playlist has been changed
		if (playlistExpandable)
		{
			AdManager.onActivityRestart();

			PlaylistManagerStatus status = Audio478804_PlaylistManager.readStatus(this);
			if (status == PlaylistManagerStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistManagerStatus.SAVED)
			{
				loadPlaylistFile(86400000L);
			}
		}
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that a configuration change is under way; onPause resets the flag.
	 */
	@Override public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. The scroll offset is taken from the live dialog
	 * only while it is showing; otherwise the last stored value is written.
	 */
	@Override public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollViewObj = trackInfoView.findViewById(R.id.scrollview);
			if (scrollViewObj != null)
			{
				trackInfoScrollY = scrollViewObj.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player with a START intent unless a bind is already in progress. The four
	 * receivers are registered only when their fields are null, which onStop restores. The cache
	 * service is started before it is bound, so it keeps running after onStop unbinds it.
	 */
	@Override protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			Intent startIntent = new Intent("com.example.audioplayer.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter broadcastFilter = new IntentFilter("com.example.audioplayer.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.example.audioplayer.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.example.audioplayer.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.example.audioplayer.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.example.audioplayer.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcast.registerReceiver(audioServiceReceiver, broadcastFilter);
		}
		if (!cacheBound)
		{
			Intent cacheIntent = new Intent("com.example.audioplayer.AudioCache.action.START", null, this, AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null)
		{
			IntentFilter cacheFilter = new IntentFilter("com.example.audioplayer.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.example.audioplayer.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.example.audioplayer.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.example.audioplayer.AudioCache.broadcast.LOADED");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcast.registerReceiver(cacheReceiver, cacheFilter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.example.audioplayer.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.example.audioplayer.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcast.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.example.audioplayer.Audio478804.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.example.audioplayer.Audio478804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.example.audioplayer.Audio478804.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.example.audioplayer.Audio478804.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.example.audioplayer.Audio478804.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcast.registerReceiver(playlistReceiver, playlistFilter);
		}

		updatePlayerControls();
	}

	/**
	 * Reverses onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache task, unbinds both services and unregisters all four receivers.
	 */
	@Override protected void onStop()
	{
		super.onStop();

		// Save playlist
		if (playlistExpandable && !Audio478804_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheStateTask != null)
		{
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}

		if (serviceBound || serviceBinding)
		{
			// Unbinding only when bound or binding avoids IllegalArgumentException from unbindService.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (cacheReceiver != null)
		{
			localBroadcast.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached view references are dropped, so the next use looks them up again.
		titleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	@Override protected void onToolbarSwatchReady(int dominantColor, int primaryColor)
	{
		// -1 means the swatch has no dominant color, and the control bar keeps its background.
		if (dominantColor != -1)
		{
			toolbarColor = dominantColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(primaryColor);
	}

	@Override protected void onUserLeaveHint() {}

	@Override protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.example.audioplayer.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.example.audioplayer.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * LOADED and EXPANDED install the manager's current playlist with the stored modes, merge the
	 * play position with the service and rebuild the adapter; LOADED also saves the list and
	 * refreshes the controls. NOT_LOADED falls back to expanding, and an ERROR with
	 * ERROR_EXPANDING stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.example.audioplayer.Audio478804.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// The service receives the new list only when it is bound and either has no list
				// or is already playing this same playlist, so another screen's playback is never
				// replaced.
				boolean playNow = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					playNow = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio478804_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylist(playlist);

					setupPlaylistAdapter();

					updateModeIcons();

					savePlaylist();

					if (playNow)
					{
						audioService.setPlaylist(playlist);
						audioService.requestedTrack = 0;
					}

					updatePlayerControls();

					if (audioService != null && isServicePlaylist()
							&& audioService.getState() == AudioService.State.Paused)
					{
						startBlinking();
					}
				}
				return;
			}

			if ("com.example.audioplayer.Audio478804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}

			if ("com.example.audioplayer.Audio478804.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playNow = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					playNow = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio478804_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					mergePlaylist(playlist);

					setupPlaylistAdapter();

					updateModeIcons();

					if (playNow)
					{
						audioService.setPlaylist(playlist);
						audioService.requestedTrack = 0;
					}
				}

				stopRefreshProgress();  // Stop any animation
				return;
			}

			// Only the ERROR action passes this test; a SAVED broadcast needs no action.
			if (!"com.example.audioplayer.Audio478804.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.example.audioplayer.Audio478804.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					// valueOf throws IllegalArgumentException for a status name outside the enum.
					PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshProgress();  // Stop any animation
							return;

						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		// A loaded cache is checked against the files; other changes only redraw the rows.
		@Override public void onReceive(Context context, Intent intent)
		{
			if ("com.example.audioplayer.AudioCache.broadcast.LOADED".equals(intent.getAction()))
				startCacheStateTask();
			else if (recyclerView.getAdapter() != null)
				recyclerView.getAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * Every event is ignored unless the service's list is this screen's list. State changes set
	 * the buttons, status text and blinking, then redraw the rows and restart cache
	 * reconciliation. Position and now-playing events update the seek bar and the title, and
	 * errors replace the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Ignore other playlists
			if (!isServicePlaylist())
				return;

			if ("com.example.audioplayer.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.example.audioplayer.extra.STATE");
				intent.getIntExtra("com.example.audioplayer.extra.PLAYER_TYPE", 0);

				// Preparing shows Pause and clears the time; Stopped resets the seek bar and
				// blanks a non-default status; Playing refreshes all controls; Paused shows Play
				// and starts blinking.
				switch (AudioService.State.valueOf(stateString))
				{
					case Preparing:
						if (audioService != null)
							setStatusText(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);

						stopBlinking();

						// Clear this in case the track doesn't load properly
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						resetSeekBar();

						updatePlayPauseButtons(false);

						stopBlinking();

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setStatusText("");
						}
						break;

					case Playing:
						updatePlayerControls();

						updatePlayPauseButtons(true);

						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);

						startBlinking();
						break;

					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				startCacheStateTask();
				return;
			}

			if ("com.example.audioplayer.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int progress = intent.getIntExtra("com.example.audioplayer.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				}
				return;
			}

			if ("com.example.audioplayer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String metadata = intent.getStringExtra("com.example.audioplayer.extra.NOW_PLAYING_TEXT");

				// Incoming text is dropped while the player is stopped and the status already
				// holds something other than no_track; empty or null text shows no_track.
				if (metadata != null && metadata.length() != 0)
				{
					if (audioService != null && audioService.getState() == AudioService.State.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						metadata = "";
					}
				}
				else
				{
					metadata = getString(R.string.no_track);
				}

				setStatusText(metadata);
				return;
			}

			if (!"com.example.audioplayer.broadcast.TRACK_CHANGED".equals(action)
					&& "com.example.audioplayer.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					// Display it in the status view
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Cancels any running task before starting a new one, so two tasks never update the same rows
	 * at once.
	 */
	private void startCacheStateTask()
	{
		if (cacheStateTask != null)
			cacheStateTask.cancel(true);
		cacheStateTask = new CacheStateTask();
		cacheStateTask.activity = this;
		cacheStateTask.execute();
	}

	// Brings the cache states of the playlist items in line with the cached files and the player
	final class CacheStateTask extends AsyncTask<Object, Void, Boolean>
	{
		/**
		 * Set before execute; the background loop reads the activity's playlist and services
		 * through this field.
		 */
		Audio478804 activity;

		@Override protected final Boolean doInBackground(Object... params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changesMade = false;

			if (currentPlaylist != null && activity.cacheService != null)
			{
				// useMobileData must be true for any cached file to count as complete;
				// showPlaylistHaves gates the re-queueing of QUEUED items.
				boolean useMobileData = NetworkUtils.isCacheAvailable();
				boolean showPlaylistHaves = NetworkUtils.isDownloadAllowed();

				// With the player bound, each downloaded row has its completeness checked against
				// its file. A DOWNLOADED row with a valid file becomes complete, and without one
				// it is reset to NONE. Playing, streaming or paused marks on rows that are not
				// actually playing become STOPPED, and the playing row gets its live status.
				if (activity.audioService != null)
				{
					boolean isPlayingList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingItem = isPlayingList ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					changesMade = false;
					// The loop checks isCancelled on every row, so a newer task stops this one
					// between rows.
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String itemUrl = item.url;
							boolean isPlayingItem = item.isSameAs(playingItem);

							if (activity.cacheService.isDownloaded(itemUrl))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);
								if (cacheItem.complete)
								{
									// For example, a complete entry whose file has been deleted is
									// marked incomplete.
									if (!(useMobileData && activity.isCachedFileValid(cacheItem.fileName)))
									{
										activity.cacheService.setComplete(itemUrl, false);
										changesMade = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
								{
									if (useMobileData && activity.isCachedFileValid(cacheItem.fileName))
										activity.cacheService.setComplete(itemUrl, true);
									else
										activity.cacheService.setStatus(itemUrl, CacheItem.Status.NONE);

									changesMade = true;
								}

								CacheItem.Status cacheState = cacheItem.status;
								if (showPlaylistHaves && cacheState == CacheItem.Status.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.cacheService.enqueueDownload(item.url);
								}
								else if ((cacheState == CacheItem.Status.PLAYING || cacheState == CacheItem.Status.STREAMING || cacheState == CacheItem.Status.PAUSED)
										&& (!isPlayingList || !isPlayingItem || activity.audioService.isStopped()))
								{
									activity.cacheService.setStatus(itemUrl, CacheItem.Status.STOPPED);
									changesMade = true;
								}
							}

							// The playing row is set to STREAMING or PLAYING while sound plays,
							// and to PAUSED while paused.
							if (isPlayingList && isPlayingItem)
							{
								CacheItem.Status status;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										status = CacheItem.Status.STREAMING;
									else
										status = CacheItem.Status.PLAYING;
								}
								else
								{
									// A preparing player leaves the item's status untouched; a stopped one was marked above.
									if (!activity.audioService.isPaused())
										continue;

									status = CacheItem.Status.PAUSED;
								}
								activity.cacheService.setStatus(itemUrl, status);
								changesMade = true;
							}
						}
					}
				}
				else
				{
					// Without the player only completeness is reconciled; playback statuses are
					// left alone.
					int size = activity.playlist.size();
					changesMade = false;
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String itemUrl = item.url;
							if (activity.cacheService.isDownloaded(itemUrl))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(itemUrl);
								if (cacheItem.complete)
								{
									if (useMobileData && activity.isCachedFileValid(cacheItem.fileName))
										continue;

									activity.cacheService.setComplete(itemUrl, false);
								}
								else
								{
									if (cacheItem.status != CacheItem.Status.DOWNLOADED)
										continue;

									if (useMobileData && activity.isCachedFileValid(cacheItem.fileName))
										activity.cacheService.setComplete(itemUrl, true);
									else
										activity.cacheService.setStatus(itemUrl, CacheItem.Status.NONE);
								}
								changesMade = true;
							}
						}
					}
				}
			}

			return changesMade;
		}

		@Override protected final void onCancelled() {}

		/**
		 * The rows are redrawn only when the task finished uncancelled and changed at least one
		 * entry.
		 */
		@Override protected final void onPostExecute(Boolean changesMade)
		{
			// Only do a final update if task wasn't cancelled
			if (!isCancelled() && changesMade && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
