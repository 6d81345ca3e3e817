/*
 * Drives AudioService under Robolectric through the intents that a screen or its notification
 * sends, and checks what the service broadcasts and shows. setUp binds to the service and keeps
 * the instance that the binder hands back. Each test then sets a playlist on that instance, sends
 * commands through startService or onStartCommand, and reads the newest STATE_CHANGED broadcast as
 * the player's state. A track's end is reached by advancing the main looper past its duration. The
 * download test sends one PLAY intent twice: first with a saved playlist file present, then with
 * only a manager's expansion to supply the list.
 */
package com.valvotia.nellakharismakemarin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The prefix that these tests put before every action, extra and broadcast name they send to
     * or read from the service.
     */
    private static final String P = "com.example.audioplayer.";
    /**
     * Id of the first screen's playlist; the download test expects the service to end up holding a
     * playlist with exactly this id.
     */
    private static final String KEY = "Audio478796/playlist_909264_495624_478796";
    private final AppHost host = new AppHost();
    private AudioService service;
    /**
     * STATE_CHANGED broadcasts collected from the end of setUp on; lastState reads the newest one.
     */
    private List<Intent> states;

    @Before
    public void setUp() {
        // The START action is built from the shared prefix, and BIND_AUTO_CREATE creates the
        // service if it is not running yet.
        Intent intent = new Intent(P + "audio.action.START", null, host.app, AudioService.class);
        host.bindable(intent.getAction(), AudioService.class);
        host.app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is cast to ServiceBinder and its service field is read through get(),
                // so the tests can call the service's methods directly rather than only through
                // intents.
                service = (AudioService) ((ServiceBinder) binder).service.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        host.idle();
        // Checks that the connection callback has run by the time the host has idled; without this
        // every test would fail later on a null service.
        assertNotNull(service);
        // Listening starts only after binding, so the list holds just the broadcasts caused by the
        // test body.
        states = host.listen(P + "broadcast.STATE_CHANGED");
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** The first screen's playlist, built as the screen builds it. */
    private Playlist playlist() {
        // Builds the list the way the first screen does: KEY as the path, the four parallel
        // resource arrays, and the screen's class name as owner, which the first test later finds
        // as the notification's content target.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(host.app);
        builder.path = KEY;
        builder.addTracks(host.app, R.array.Audio478796_track_files, R.array.Audio478796_track_titles,
                R.array.Audio478796_track_descriptions, R.array.Audio478796_track_types);
        builder.ownerClass = "com.valvotia.nellakharismakemarin.Audio478796";
        return builder.build();
    }

    /**
     * Sends a command the way the notification or a screen does, then idles so that the service
     * has handled it before the caller asserts; -1 is passed for commands that take no track.
     */
    private void command(String action, int index) {
        host.app.startService(new Intent(action, null, host.app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", index));
        host.idle();
    }

    private String lastState() {
        // Returns an empty string when nothing has been broadcast yet, so that an assertion
        // compares against a plain value instead of failing on get(-1).
        return states.isEmpty() ? "" : states.get(states.size() - 1).getStringExtra(P + "extra.STATE");
    }

    /** Lets the current track play to its end. */
    private void playToEnd() {
        // Advances the main looper by the track's duration plus 50 ms so that completion has
        // surely fired; for the 1500 ms track that is 1550 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(service.getDuration() + 50));
        host.idle();
    }

    @Test
    public void playsPausesResumesSkipsSeeksAndStops() {
        Playlist playlist = playlist();
        service.setPlaylist(playlist);
        List<Intent> texts = host.listen(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        // POSITION_CHANGED broadcasts, used to check the target of the seek further down.
        List<Intent> positions = host.listen(P + "broadcast.POSITION_CHANGED");

        // While the track prepares, the notification offers Pause
        service.onStartCommand(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 0), 0, 1);
        // The notification is read before idling, while the track is still preparing, so the
        // action at index 1 is the one shown during preparation.
        assertEquals("Pause", String.valueOf(shadowOf(service).getLastForegroundNotification().actions[1].title));
        host.idle();
        assertEquals("Playing", lastState());
        assertEquals("Morning Chime", service.getNowPlayingText());
        assertEquals(1500, service.getDuration());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification for a playing track carries four actions, and its content intent opens
        // the playlist's owner screen.
        assertEquals(4, notification.actions.length);
        assertEquals("com.valvotia.nellakharismakemarin.Audio478796",
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        command(service.getPauseAction(), -1);
        assertEquals("Paused", lastState());
        // Resuming passes the playlist's own current index, so the paused track continues instead
        // of a different one starting; the index stays 0.
        command(service.getPlayAction(), playlist.getCurrentIndex());
        assertEquals("Playing", lastState());
        assertEquals(0, playlist.getCurrentIndex());

        // Next moves from index 0 to 1, and previous comes back to 0 while still playing.
        command(service.getNextAction(), -1);
        assertEquals("Morning Hum", service.getCurrentItem().title);
        command(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Playing", lastState());

        // The POSITION_CHANGED broadcast carries the seek target of 700; the position is only
        // checked as at least 700 because playback goes on after the seek.
        service.seekTo(700);
        host.idle();
        assertEquals(700, positions.get(positions.size() - 1).getIntExtra(P + "extra.SEEK_POSITION", -1));
        assertTrue(service.getCurrentPosition() >= 700);

        // Play with no track on another screen plays that screen's list, not the paused track
        command(service.getPauseAction(), -1);
        // The second screen's list is built from a path and a name rather than a context, then
        // filled with that screen's arrays.
        Playlist.PlaylistExpander other = new Playlist.PlaylistExpander("Audio478800/playlist", "Evening Tracks");
        service.setPlaylist(other.addTracks(host.app, R.array.Audio478800_track_files, R.array.Audio478800_track_titles,
                R.array.Audio478800_track_descriptions, R.array.Audio478800_track_types).build());
        // With index -1 and a newly set playlist, the test expects the new list's "Evening Chime"
        // rather than a resume of the old list's paused track.
        command(service.getPlayAction(), -1);
        assertEquals("Evening Chime", service.getCurrentItem().title);

        // After stop, the state is Stopped, the now-playing text is broadcast as empty, the
        // service has left the foreground and the duration reads -1.
        command(service.getStopAction(), -1);
        assertEquals("Stopped", lastState());
        assertEquals("", texts.get(texts.size() - 1).getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void theRepeatModeAppliesWhenATrackEnds() {
        Playlist playlist = playlist();
        service.setPlaylist(playlist);

        // ONE_TRACK: after track 1 ends, the index stays at 1 and the player is still playing.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        command(service.getPlayAction(), 1);
        playToEnd();
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Playing", lastState());

        // ALL_TRACKS: index 4 is the last of five tracks, so its end wraps round to index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command(service.getPlayAction(), 4);
        playToEnd();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Playing", lastState());

        // OFF: the end of the last track stops the player instead of wrapping.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        command(service.getPlayAction(), 4);
        playToEnd();
        assertEquals("Stopped", lastState());
    }

    @Test
    public void downloadAndPlayWaitsForTheManagerToLoadThePlaylist() throws Exception {
        // Saves the first screen's playlist under the file name its manager loads from.
        new Playlist.PlaylistLoader(playlist()).save(host.app, "Audio478796_playlist.json");
        // The intent carries the track index, player type, playlist id, manager action prefix,
        // title and a PendingIntent asking the manager to load the saved file; since the service
        // holds no playlist here, it can only play track 1 of KEY after that load.
        Intent play = new Intent(P + "audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYER_TYPE", 0)
                .putExtra(P + "extra.PLAYLIST_ID", KEY)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio478796_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.TITLE", "Morning Hum")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, RequestCodes.next(),
                        Audio478796_PlaylistManager.createLoadIntent(host.app, "Audio478796_playlist.json"),
                        PendingIntent.FLAG_IMMUTABLE));

        // The cache service fires this once the download is in
        PendingIntent.getService(host.app, RequestCodes.next(), play, PendingIntent.FLAG_IMMUTABLE).send();

        // waitFor's result is asserted, so a service that never starts playing fails here instead
        // of hanging.
        assertTrue(host.waitFor(() -> service.isPlaying()));
        assertEquals(KEY, service.getPlaylist().id);
        assertEquals("Morning Hum", service.getCurrentItem().title);

        // With no saved file, the screen's expansion of that playlist serves the request
        command(service.getStopAction(), -1);
        // Clears both the service's playlist and the saved file, so the second send cannot reuse
        // either of them.
        service.setPlaylist(null);
        host.app.deleteFile("Audio478796_playlist.json");
        Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(host.app);
        base.path = KEY;
        // Gives the manager a base playlist with only the path set; the EXPAND request below fills
        // it from the arrays.
        Audio478796_PlaylistManager.setSharedPlaylist(base.build());
        // The manager's extras use their own prefix, not the service's.
        String extra = "com.exampledev.musicapp.PlaylistManager.extra.";
        host.app.startService(new Intent(Audio478796_PlaylistManager.getActionPrefix() + "action.EXPAND", null, host.app,
                Audio478796_PlaylistManager.class).putExtra(extra + "FILES_RES_ID", R.array.Audio478796_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Audio478796_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio478796_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio478796_track_types));
        // The same PLAY intent again; with no file to load, the five-track playlist can only come
        // from the manager's expansion.
        PendingIntent.getService(host.app, RequestCodes.next(), play, PendingIntent.FLAG_IMMUTABLE).send();

        assertTrue(host.waitFor(() -> service.isPlaying()));
        assertEquals("Morning Hum", service.getCurrentItem().title);
        assertEquals(5, service.getPlaylist().size());
    }
}
