/*
 * Plays the held playlist's tracks through one MediaPlayer at a time. Playback is driven by start
 * commands such as the notification buttons, by calls from bound screens, and by the playlist
 * managers' static hooks. Each new track releases the old player and prepares a fresh one
 * asynchronously, and the player callbacks ignore any player that is no longer current. State and
 * title changes are broadcast locally and refresh the foreground notification. A play request that
 * names a playlist not held is deferred until onPlaylistLoaded reports that playlist.
 */
package com.valvotia.nellakharismakemarin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist it holds: an asset under the playlist's folder, a file that
 * the audio cache holds, a local file, or else the remote url as a stream. It runs in the
 * foreground with a notification while a track is loaded, and tells the screens what it does
 * through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Paused also covers a track that is still preparing but must stay paused once it is ready;
     * see pauseWhenPrepared.
     */
    public enum State {Preparing, Playing, Paused, Stopped}

    private static final String P = "com.example.audioplayer.";
    private static final String CHANNEL = "audio_player";
    /**
     * Set in onCreate and cleared in onDestroy, so the static hooks reach the running service, or
     * do nothing when none runs.
     */
    private static volatile AudioService instance;

    /**
     * The track index of a deferred download-and-play request; the screens reset it to 0
     */
    public int requestedTrack;

    /**
     * The static hooks run on manager worker threads and post their work here, so the
     * pending-request fields are changed on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile State state = State.Stopped;
    private volatile boolean streaming;
    private String nowPlayingText = "";
    /**
     * Used by getRepeatMode only while no playlist is held; setRepeatMode writes both this copy
     * and the playlist's mode.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * pauseWhenPrepared is set when pause arrives during Preparing. The state then shows Paused
     * while the player is still preparing, and onPrepared keeps it paused instead of starting it.
     */
    private boolean autoPlay, pauseWhenPrepared;
    /**
     * A deferred download-and-play request: the playlist it names is loaded by its manager
     */
    private String pendingPlaylistId;
    /**
     * The track to play once the pending playlist arrives. It may be -1, which playIndex treats as
     * an invalid index.
     */
    private int pendingIndex;
    /**
     * Registered in play for the manager's failure broadcasts while a request waits;
     * cancelPendingRequest unregisters it.
     */
    private BroadcastReceiver managerReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        cancelPendingRequest();
        // The static reference is cleared only if it still points at this service.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches none of the actions, so nothing runs.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            move(false);
        } else if (getNextAction().equals(action)) {
            move(true);
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return P + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return P + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return P + "audio.action.STOP";
    }

    public String getPreviousAction() {
        return P + "audio.action.PREVIOUS";
    }

    public String getNextAction() {
        return P + "audio.action.NEXT";
    }

    // Hooks of the playlist managers, called on their worker threads

    /**
     * A manager loaded a playlist: a download-and-play request that waits for it plays now
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // This is checked when the post runs on the main thread. If the request was
                    // cancelled, replaced or autoPlay turned off in between, the load changes
                    // nothing. Example: a request for playlist "rock" at index 3 is still pending,
                    // a manager reports "rock", so that playlist is held and track 3 plays.
                    if (service.autoPlay && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        int index = service.pendingIndex;
                        // Unregistering the failure receiver here keeps a later manager failure
                        // from reporting an error for a request that has already played.
                        service.cancelPendingRequest();
                        service.playlist = loaded;
                        service.playIndex(index);
                    }
                }
            });
        }
    }

    /**
     * A manager expanded a playlist: a download-and-play request that waits for it plays now
     */
    public static void onPlaylistExpanded(Playlist expanded) {
        // An expanded playlist is matched against the pending id exactly as a loaded one is.
        onPlaylistLoaded(expanded);
    }

    // The bound screens' calls

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hold a playlist; playback is not started or stopped by this.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Clearing the playlist, or holding one with another id, drops a waiting request, so a
        // later load of the old id no longer starts playback.
        if (playlist == null || (pendingPlaylistId != null && !pendingPlaylistId.equals(playlist.id)))
            cancelPendingRequest();
    }

    /**
     * false cancels a waiting download-and-play request
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        if (!autoPlay) cancelPendingRequest();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPreparing() {
        return state == State.Preparing;
    }

    /**
     * @return true when a track is ready, so its duration and position are known
     */
    public boolean isPrepared() {
        // Paused with pauseWhenPrepared set means the player is still preparing, so its duration
        // and position are not yet valid.
        return (state == State.Playing || state == State.Paused) && !pauseWhenPrepared;
    }

    /**
     * @return true when the current track plays from the network
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * @return the playback position in ms, -1 when unknown
     */
    public int getCurrentPosition() {
        try {
            // MediaPlayer throws an IllegalStateException when it is queried in a wrong state;
            // that is caught and reported as unknown.
            return isPrepared() ? player.getCurrentPosition() : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * @return the track's length in ms, -1 when unknown
     */
    public int getDuration() {
        try {
            return isPrepared() ? player.getDuration() : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    public void seekTo(int position) {
        // A seek before the track is prepared is dropped without a POSITION_CHANGED broadcast.
        if (!isPrepared()) return;
        player.seekTo(position);
        Intent intent = broadcast("POSITION_CHANGED");
        intent.putExtra(P + "extra.SEEK_POSITION", position);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return the title of the track, or no_track when none is loaded
     */
    public String getNowPlayingText() {
        return nowPlayingText.length() > 0 ? nowPlayingText : getString(R.string.no_track);
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    // Commands

    private void play(Intent intent) {
        // The index is -1 when the intent carries no TRACK_INDEX; playIndex then resumes a paused
        // track or lets the playlist pick one.
        int index = intent.getIntExtra(P + "extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(P + "extra.PLAYLIST_ID");
        // A request with no playlist id, or with the held playlist's id, plays at once; only a
        // different id defers.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Download and play for a playlist that is not held: its manager loads it first
            PendingIntent load = intent.getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT");
            // Without a load intent, a request for another playlist is dropped without an error
            // broadcast.
            if (load == null) return;
            // Any earlier waiting request, and its failure receiver, is replaced by this one.
            cancelPendingRequest();
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            requestedTrack = index;
            // autoPlay is forced on because onPlaylistLoaded plays only while it is set.
            autoPlay = true;
            String title = intent.getStringExtra(P + "extra.TITLE");
            // The requested title is shown while the playlist loads. While the state is Stopped,
            // no notification is shown for it.
            setNowPlayingText(title != null ? title : "");
            String prefix = intent.getStringExtra(P + "extra.PLAYLIST_MANAGER_PREFIX");
            // Without a prefix no failure receiver is registered, so a manager failure leaves the
            // request waiting until something cancels it.
            if (prefix != null) {
                managerReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent failure) {
                        // Either failure broadcast of the manager ends the wait and reports that
                        // there is no playlist.
                        cancelPendingRequest();
                        setNowPlayingText("");
                        sendError(getString(R.string.error_no_playlist));
                    }
                };
                IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
                filter.addAction(prefix + "broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastManager.registerReceiver(managerReceiver, filter);
            }
            try {
                load.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent drops the request at once, without an error broadcast.
                cancelPendingRequest();
            }
            return;
        }
        playIndex(index);
    }

    private void playIndex(int index) {
        Playlist list = playlist;
        if (list == null || list.size() == 0) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        // An invalid index such as -1 means "play". A paused track still in the playlist resumes.
        // Otherwise the index is reset to -1 and advance is asked for a track, and whatever index
        // it leaves is started.
        if (!list.isValidIndex(index)) {
            if (state == State.Paused && list.indexOf(currentItem) >= 0) {
                resume();
                return;
            }
            list.setCurrentIndex(-1);
            list.advance(Playlist.AdvanceReason.MANUAL);
            index = list.getCurrentIndex();
        } else if (list.isCurrentIndex(index) && AudioItem.areSame(currentItem, list.getItem(index)) && state != State.Stopped) {
            if (state == State.Paused) resume();
            return;
        }
        list.setCurrentIndex(index);
        startItem();
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        } else if (state == State.Preparing) {
            // A player that is still preparing cannot be paused, so the request is remembered and
            // Paused is shown at once; onPrepared then leaves it paused.
            pauseWhenPrepared = true;
            setState(State.Paused);
        }
    }

    private void resume() {
        // Resuming a track that is still preparing only clears the flag and returns to Preparing;
        // onPrepared will start it.
        if (state == State.Paused && pauseWhenPrepared) {
            pauseWhenPrepared = false;
            setState(State.Preparing);
        } else if (state == State.Paused) {
            player.start();
            setState(State.Playing);
        }
    }

    private void stop() {
        releasePlayer();
        setNowPlayingText("");
        setState(State.Stopped);
    }

    /**
     * Move to the next or previous track; it plays unless the player is stopped
     */
    private void move(boolean forward) {
        Playlist list = playlist;
        if (list == null) return;
        // advance and previous report whether the index moved. While stopped, only the playlist's
        // current index changes and nothing is loaded.
        if ((forward ? list.advance(Playlist.AdvanceReason.MANUAL) : list.previous()) && state != State.Stopped)
            startItem();
    }

    /**
     * Load the playlist's current track into a new player and prepare it
     */
    private void startItem() {
        final AudioItem item = playlist.getCurrentItem();
        releasePlayer();
        // If the playlist has no current item, playback stops instead of creating a player.
        if (item == null) {
            stop();
            return;
        }
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // A completely downloaded file recorded in the audio_cache.dat map wins over every
            // other source for the track's url.
            AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
            String cachedPath = cache != null && cache.isCached(item.url) ? cache.getCachedPath(item.url) : "";
            streaming = false;
            // A record can outlive its file, so the file's existence is checked first; if the file
            // is gone, the track falls through to its other sources.
            if (cachedPath.length() > 0 && new File(cachedPath).exists()) {
                player.setDataSource(cachedPath);
            } else if (item.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if (item.url.startsWith("/") || item.url.startsWith("file://")) {
                player.setDataSource(Uri.parse(item.url).getPath());
            } else {
                // Anything else is handed to MediaPlayer as a network url, and isStreaming reports
                // it to the screens.
                streaming = true;
                player.setDataSource(item.url);
            }
            setNowPlayingText(item.title);
            broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A failure in any data source step stops playback and broadcasts an error naming the
            // track.
            failed(item);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that startItem has already replaced are ignored.
        if (mp != player) return;
        if (pauseWhenPrepared) {
            pauseWhenPrepared = false;
            setState(State.Paused);
        } else {
            mp.start();
            setState(State.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) return;
        // advance with TRACK_COMPLETED decides whether another track follows; when it returns
        // false, playback stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED)) startItem();
        else stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) failed(currentItem);
        // Returning true tells MediaPlayer the error was handled, so it does not also call
        // onCompletion.
        return true;
    }

    private void failed(AudioItem item) {
        stop();
        sendError(getString(R.string.error_unable_to_play, item != null ? item.title : ""));
    }

    // State, broadcasts and the notification

    private void releasePlayer() {
        // Clearing the flag keeps a pause meant for the old track from applying to the next one.
        pauseWhenPrepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void cancelPendingRequest() {
        // pendingIndex is left as it is; it is read only while pendingPlaylistId is set.
        pendingPlaylistId = null;
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(P + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void sendError(String message) {
        Intent intent = broadcast("ERROR");
        intent.putExtra(P + "extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(P + "extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcastManager.sendBroadcast(intent);
        if (state != State.Stopped) showNotification();
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) playlist.playerState = newState;
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(P + "extra.STATE", newState.name());
        intent.putExtra(P + "extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
        broadcastManager.sendBroadcast(intent);
        // Stopped removes the foreground notification; every other state shows or refreshes it.
        if (newState == State.Stopped) stopForeground(true);
        else showNotification();
    }

    private PendingIntent command(String action) {
        // The action's hash serves as the request code, which keeps each button's PendingIntent
        // apart from the others.
        return PendingIntent.getService(this, action.hashCode(), new Intent(action, null, this, AudioService.class),
                PendingIntent.FLAG_IMMUTABLE);
    }

    private void showNotification() {
        // Preparing counts as playing, so the middle button offers pause while a track loads.
        boolean playing = state == State.Playing || state == State.Preparing;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(playlist != null && playlist.title != null ? playlist.title : "")
                .setOngoing(true)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.control_prev), command(getPreviousAction()))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        getString(playing ? R.string.control_pause : R.string.control_play),
                        command(playing ? getPauseAction() : getPlayAction()))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.control_next), command(getNextAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.menu_stop), command(getStopAction()));
        if (playlist != null && playlist.ownerClass != null) {
            // Tapping the notification opens the playlist's owner activity with fromNotification
            // set, and SINGLE_TOP reuses that activity when it is already on top.
            Intent open = new Intent().setClassName(this, playlist.ownerClass).putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        Notification notification = builder.build();
        // startForeground runs on every refresh, which both keeps the service in the foreground
        // and replaces the shown notification.
        startForeground(R.id.audio_player_notification, notification);
    }
}
