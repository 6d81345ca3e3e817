/*
 * Runs each user-facing job of every screen activity under Robolectric, parameterized over the
 * five screen classes, so that all screens are held to the same behaviour. Helpers act as a user
 * would: open starts the screen and waits for its five rows, row scrolls one row into view, tap
 * and option click a view or menu item and then idle, and choose picks an entry from a row's
 * context menu by group id. openServed first saves a playlist whose third and fourth tracks point
 * at the LocalServer created for each test. That way track info, caching and downloads run over
 * real HTTP.
 */
package com.valvotia.nellakharismakemarin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Every job of a screen, run from the screen's start as a user does it. Each screen runs the
 * same jobs.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
    @SuppressWarnings("unchecked")
    static final List<Class<? extends Activity>> SCREENS = Arrays.asList(Audio478796.class, Audio478800.class, Audio478804.class,
            Audio478806.class, Audio478809.class);

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        // The simple name, such as "Audio478800", is both the test's display name and the prefix
        // of that screen's resource and file names.
        for (Class<?> screen : SCREENS) screens.add(new Object[]{screen.getSimpleName(), screen});
        return screens;
    }

    private static final String P = "com.example.audioplayer.";
    private final AppHost host = new AppHost();
    private final String name;
    private final Class<? extends Activity> screen;
    /**
     * A new LocalServer for each test, closed in tearDown.
     */
    private LocalServer server;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public ScreenJobsTest(String name, Class<? extends Activity> screen) {
        this.name = name;
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    @After
    public void tearDown() {
        host.close();
        server.close();
    }

    // ---- what a user does and sees

    private void open() {
        // Five rows is the number of tracks that every screen's arrays give.
        controller = host.start(screen);
        activity = controller.get();
        assertTrue(host.waitFor(() -> rows().getChildCount() == 5));
    }

    /**
     * Opens the screen with its saved playlist file, whose remote file and live stream are served
     * here: the talk as /talk.mp3, the radio as /live.
     */
    private void openServed() throws Exception {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(host.app);
        // name.substring(5) drops "Audio", so Audio478800 gives the path
        // Audio478800/playlist_909264_495624_478800.
        builder.path = name + "/playlist_909264_495624_" + name.substring(5);
        int files = id("track_files"), titles = id("track_titles"), descriptions = id("track_descriptions"), types = id("track_types");
        builder.addTracks(host.app, files, titles, descriptions, types);
        builder.ownerClass = screen.getName();
        Playlist playlist = builder.build();
        // Track 2 becomes a served mp3 and track 3 points at /live; no page is registered for
        // /live, so the server answers it with 404.
        playlist.getItem(2).url = server.serve("/talk.mp3", "audio/mpeg", "ID3 a talk");
        playlist.getItem(3).url = server.url("/live");
        // The file is saved under the name the screen loads, so opening uses this list.
        new Playlist.PlaylistLoader(playlist).save(host.app, name + "_playlist.json");
        open();
    }

    private int id(String array) {
        // Looks up the screen's own array, such as Audio478800_track_titles; getIdentifier returns
        // 0 if none exists.
        return host.app.getResources().getIdentifier(name + "_" + array, "array", host.app.getPackageName());
    }

    private RecyclerView rows() {
        return activity.findViewById(R.id.recycler);
    }

    private View row(int index) {
        // Scrolls and idles first because findViewHolderForAdapterPosition returns null for a row
        // that is not laid out.
        rows().scrollToPosition(index);
        host.idle();
        return rows().findViewHolderForAdapterPosition(index).itemView;
    }

    private String text(int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        host.idle();
    }

    private void option(int id) {
        // Clicks the options menu item through the activity's shadow, then idles so the screen's
        // reaction has run.
        shadowOf(activity).clickMenuItem(id);
        host.idle();
    }

    /** Long-presses a row and returns its context menu's entries as "group:title". */
    private ContextMenuBuilder contextMenu(int index) {
        // Builds a context menu and lets the row fill it, as a long press would, without needing a
        // real touch.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(index).createContextMenu(menu);
        return menu;
    }

    private List<String> entries(ContextMenuBuilder menu) {
        List<String> entries = new ArrayList<>();
        // Each entry is formatted as group id, colon, title, for example "14:Play".
        for (int i = 0; i < menu.size(); i++) entries.add(menu.getItem(i).getGroupId() + ":" + menu.getItem(i).getTitle());
        return entries;
    }

    private void choose(int index, int group) {
        ContextMenuBuilder menu = contextMenu(index);
        // Selects the first entry of the given group; the screen handles it through
        // onMenuItemSelected with the context-menu feature id.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
                host.idle();
                return;
            }
        }
        // The error lists the entries the menu did have, so a missing group shows what the screen
        // offered instead.
        throw new AssertionError("no entry of group " + group + " in " + entries(menu));
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private boolean shows(int viewId) {
        return activity.findViewById(viewId).getVisibility() == View.VISIBLE;
    }

    private boolean marked(int index) {
        // A row counts as marked when its now-playing view is visible.
        return row(index).findViewById(R.id.row_now_playing).getVisibility() == View.VISIBLE;
    }

    /** A text of the track info dialog, once it shows; null before. */
    private String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null while no dialog shows, so waitFor can poll until the dialog appears and its
        // text arrives.
        TextView view = dialog != null && dialog.isShowing() ? (TextView) dialog.findViewById(id) : null;
        return view != null ? String.valueOf(view.getText()) : null;
    }

    private void closeDialog() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric prepares a managed dialog only when it creates it; a phone prepares it at
        // every show
        activity.removeDialog(2);
        // Idles so that the dismissal and the dialog's removal have taken effect before the next
        // choose.
        host.idle();
    }

    private String shared() {
        // getNextStartedActivity consumes the started intent, so each call reads the next share.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    // ---- the jobs

    @Test
    public void opensWithItsTitleRowsAndAnIdleControlBar() {
        open();
        // The expected title is the screen's own string resource "<name>_activity_title".
        assertEquals(activity.getString(activity.getResources().getIdentifier(name + "_activity_title", "string",
                host.app.getPackageName())), String.valueOf(activity.getTitle()));
        String[] titles = host.app.getResources().getStringArray(id("track_titles"));
        for (int i = 0; i < 4; i++)
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        // Before anything plays, the bar shows no track, a zero total, Play rather than Pause, and
        // no row marked.
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
        assertTrue(shows(R.id.play));
        assertFalse(shows(R.id.pause));
        assertFalse(marked(0));
    }

    private String titleWord() {
        // The first word of the first row's title, which that screen's track titles share; for
        // Audio478796 the tracks are "Morning Chime" and "Morning Hum", so the word is "Morning".
        return ((TextView) row(0).findViewById(R.id.row_title)).getText().toString().split(" ")[0];
    }

    /** The refresh item: the list is expanded anew, saved, and the screen takes the new copy. */
    private void refresh() throws InterruptedException {
        // Records the saved file's time and sleeps 5 ms so that a new save gets a later
        // modification time; the refresh counts as done once the file is newer.
        File file = host.app.getFileStreamPath(name + "_playlist.json");
        assertTrue(host.waitFor(file::exists));
        long saved = file.lastModified();
        Thread.sleep(5);
        option(R.id.refresh);
        assertTrue(host.waitFor(() -> file.lastModified() > saved));
    }

    @Test
    public void playsPausesResumesAndStopsATrack() throws Exception {
        open();
        // Clicking row 1 plays its "Hum" track and enables the seek bar, marks the row, shows
        // Pause and puts up the foreground notification.
        row(1).performClick();
        host.idle();
        assertTrue(player().isPlaying());
        assertEquals(titleWord() + " Hum", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertTrue(((SeekBar) activity.findViewById(R.id.seekbar)).isEnabled());
        assertTrue(marked(1));
        assertTrue(shows(R.id.pause));
        assertNotNull(shadowOf(player()).getLastForegroundNotification());

        // The elapsed time stays steady while playing and blinks while paused
        assertFalse(blinks());
        tap(R.id.pause);
        assertTrue(player().isPaused());
        assertTrue(shows(R.id.play));
        assertTrue(blinks());
        // After a reload the same row goes on where it paused
        refresh();
        row(1).performClick();
        host.idle();
        assertTrue(player().isPlaying());
        // The blink check while playing advanced the looper by four steps of 250 ms, so the track
        // had played at least 1000 ms before the pause, and the resume continues from there.
        assertTrue(player().getCurrentPosition() >= 1000);
        assertEquals(1, player().getPlaylist().getCurrentIndex());

        option(R.id.stop);
        assertTrue(player().isStopped());
        assertTrue(shadowOf(player()).isForegroundStopped());
        assertTrue(shows(R.id.play));
        assertTrue(host.waitFor(() -> !marked(1)));
        // After a stop, the row's menu offers Play (group 14) again.
        assertTrue(entries(contextMenu(1)).contains("14:Play"));

        // Another screen plays: back here, and after the app was closed and opened again, no row is marked
        row(1).performClick();
        // This screen is paused and stopped while the next screen in SCREENS, wrapping from the
        // last to the first, plays its first row.
        controller.pause().stop();
        Activity other = host.start(SCREENS.get((SCREENS.indexOf(screen) + 1) % SCREENS.size())).get();
        RecyclerView otherRows = other.findViewById(R.id.recycler);
        assertTrue(host.waitFor(() -> otherRows.getChildCount() == 5));
        otherRows.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.idle();
        controller.restart().start().resume();
        // Back on this screen, no row may be marked, because the player's track belongs to another
        // screen's list.
        assertTrue(host.waitFor(() -> !marked(1) && !marked(0)));
        // Closing the host and opening again checks the same rule after a fresh start.
        host.close();
        open();
        assertTrue(host.waitFor(() -> !marked(1)));
    }

    /** Whether the elapsed time hides at some point over the next second. */
    private boolean blinks() {
        boolean hidden = false;
        // Four steps of 250 ms cover one second, and any step with the elapsed time hidden counts
        // as a blink.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            hidden |= !shows(R.id.time_current);
        }
        return hidden;
    }

    @Test
    public void playsTheTrackItIsOpenedWith() {
        Bundle extras = new Bundle();
        // The screen is started with an AutoPlayTrack extra of 1 and is expected to play track 1
        // without any click.
        extras.putInt("AutoPlayTrack", 1);
        activity = host.start(screen, extras).get();
        assertTrue(host.waitFor(() -> player().isPlaying()));
        assertEquals(titleWord() + " Hum", player().getCurrentItem().title);
    }

    @Test
    public void nextAndPreviousMoveThroughTheServiceOrTheList() {
        open();
        // Not playing: only the list's current track moves
        tap(R.id.next);
        tap(R.id.next);
        assertTrue(player().isStopped());
        tap(R.id.prev);
        tap(R.id.play);
        assertEquals(titleWord() + " Chime", player().getCurrentItem().title);

        // Paused or playing: the service moves on, and only its track is marked
        tap(R.id.pause);
        // Once the player is paused, next is handled by the service, which moves to "Hum"; only
        // row 1 stays marked, and row 0 offers Play again.
        tap(R.id.next);
        assertEquals(titleWord() + " Hum", player().getCurrentItem().title);
        assertTrue(marked(1));
        assertTrue(host.waitFor(() -> !marked(0)));
        assertTrue(entries(contextMenu(0)).contains("14:Play"));
        tap(R.id.prev);
        assertEquals(titleWord() + " Chime", player().getCurrentItem().title);
    }

    @Test
    public void seeksWithTheBar() {
        open();
        row(1).performClick();
        host.idle();
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // x is the middle of the bar's track between its paddings; half the bar gives about 1000
        // ms, which fits the "0:02" total seen in the play test.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.5f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        host.idle();
        // Both the bar and the player are allowed 100 ms of slack around that middle.
        assertTrue(Math.abs(bar.getProgress() - 1000) < 100);
        assertTrue(Math.abs(player().getCurrentPosition() - bar.getProgress()) < 100);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAndShown() {
        open();
        // One tap on each indicator turns shuffle on and sets repeat to one track, each confirmed
        // by a toast and, for repeat, by the icon.
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        int oneIcon = shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
        assertEquals(R.drawable.ic_repeat_one_black_24dp, oneIcon);
        // The options menu can also set repeat to all tracks, and the indicator icon follows.
        option(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_repeat_black_24dp,
                shadowOf(((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());

        // The modes are kept: a new start shows them checked in the menu and applies them
        host.close();
        // Cleared so that nothing from the closed screen is used after reopening.
        activity = null;
        open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlistOf().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlistOf().repeatMode);
        // Inflates and prepares the options menu by hand to read which items the screen marks as
        // checked.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // Turning shuffle off from the menu sets the player's playlist back to SEQUENTIAL.
        option(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlistOf().shuffleMode);
    }

    /** The screen's playlist, which it hands to the player when it connects. */
    private Playlist playlistOf() {
        return player().getPlaylist();
    }

    @Test
    public void showsTrackInfoOfFilesAndStreams() throws Exception {
        // The status page is served on the same server as the /live stream of track 3.
        server.serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Now On Air</body></html>");
        openServed();

        choose(0, 6);
        assertTrue(host.waitFor(() -> dialogText(R.id.artist_text) != null));
        // Track 0's artist and year are expected to come from the file itself.
        assertEquals("The " + titleWord() + " Band", dialogText(R.id.artist_text));
        assertEquals("2021", dialogText(R.id.year_text));
        closeDialog();

        choose(3, 6);
        // The stream's info comes from the served status page, so the test polls until the
        // listener line appears.
        assertTrue(host.waitFor(() -> String.valueOf(dialogText(R.id.shoutcast_text)).contains("Listeners: 12 (9 unique)")));
        assertTrue(dialogText(R.id.title_text).contains("Now On Air"));
        closeDialog();

        // A stream without a status page shows the track's own details, and is not asked again
        server.serve("/7.html", "text/html", "<html>nothing here</html>");
        // With a page that holds no status, the stream's status text is empty and hidden.
        choose(3, 6);
        assertTrue(host.waitFor(() -> "".equals(dialogText(R.id.shoutcast_text))));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void sharesTheCurrentTrackAndARow() {
        open();
        option(R.id.share);
        // With no current track, the share text names only the app.
        assertEquals("Listening to Audio Player", shared());
        // A row's share text holds the track's title and its remote URL, which the test builds
        // from the title word in lower case.
        choose(2, 4);
        assertEquals("Listening to " + titleWord() + " Talk https://audio.example.org/" + titleWord().toLowerCase()
                + "/" + titleWord().toLowerCase() + "-talk.mp3", shared());
        row(0).performClick();
        host.idle();
        option(R.id.share);
        // Once row 0 plays, the options share names the current track.
        assertEquals("Listening to " + titleWord() + " Chime", shared());
    }

    @Test
    public void setsASoundAfterThePermissionSteps() {
        open();
        AppOpsManager ops = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED means the app may not write system settings, so the screen must send the
        // user to the system screen first.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        // Broadcasts that the ringtone service sends when it has set a sound.
        List<Intent> results = host.listen(P + "SetRingtoneService.RINGTONE_SET");

        choose(0, 3);
        // A dialog comes first and must be closed before the settings screen is started.
        closeDialog();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The user allows it in the system screen and comes back
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // The settings screen returns RESULT_OK after write access has been allowed, and only then
        // is the storage permission requested.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        host.idle();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 0 is PackageManager.PERMISSION_GRANTED, and the test expects the sound to be set as the
        // alarm sound.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        assertTrue(host.waitFor(() -> !results.isEmpty()));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));

        // A refused storage permission sets nothing
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(1, 2);
        // -1 is PackageManager.PERMISSION_DENIED, so no second result arrives and no notification
        // sound is set.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        host.idle();
        assertEquals(1, results.size());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));

        // A live stream can't be a sound
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Track 3 is the live stream, which is refused with a toast.
        choose(3, 1);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("A live stream can't be set"));
    }

    @Test
    public void loadsExpandsSavesAndReloadsItsPlaylist() throws Exception {
        File file = host.app.getFileStreamPath(name + "_playlist.json");
        // First start: no file, so the playlist is expanded and saved
        open();
        // On the first start there is no file, so the screen expands the list and saves it, and
        // its fifth row shows the "Bonus Tone" track.
        assertTrue(host.waitFor(file::exists));
        assertEquals(titleWord() + " Bonus Tone", ((TextView) row(4).findViewById(R.id.row_title)).getText().toString());

        // The refresh item expands again
        refresh();

        // A stale file is expanded anew on the next start
        host.close();
        // Both the file time and the savedAt field are made old, so the next start treats the file
        // as stale.
        assertTrue(file.setLastModified(0));
        String json = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8")
                .replaceFirst("\"savedAt\":\\d+", "\"savedAt\":1000");
        java.nio.file.Files.write(file.toPath(), json.getBytes("UTF-8"));
        open();
        // The screen has expanded and saved anew once savedAt no longer reads 1000.
        assertTrue(host.waitFor(() -> !new String(readFile(file)).contains("\"savedAt\":1000")));
        assertEquals(5, rows().getAdapter().getItemCount());
    }

    private static byte[] readFile(File file) {
        try {
            return java.nio.file.Files.readAllBytes(file.toPath());
        } catch (java.io.IOException e) {
            // Returns no bytes on a read error, so the polling check reads as not done yet and
            // keeps waiting.
            return new byte[0];
        }
    }

    @Test
    public void cachesATrackFromItsRowMenu() throws Exception {
        openServed();
        List<Intent> downloaded = host.listen(P + "AudioCache.broadcast.DOWNLOADED");
        // Only the served file in row 2 offers a download; the stream in row 3 does not.
        assertTrue(entries(contextMenu(2)).contains("12:Download to cache"));
        assertFalse(entries(contextMenu(3)).contains("12:Download to cache"));

        choose(2, 12);
        // After the download broadcast, row 2 shows its cache state and offers deleting the cached
        // file.
        assertTrue(host.waitFor(() -> !downloaded.isEmpty()));
        assertEquals("Saved for offline play",
                ((TextView) row(2).findViewById(R.id.row_cache_state)).getText().toString());
        assertTrue(entries(contextMenu(2)).contains("19:Delete cached file"));

        // Playing it plays the cached file, and start at beginning seeks to 0
        choose(2, 14);
        assertTrue(host.waitFor(() -> player().isPlaying()));
        // Played from the cache, the track is not streamed.
        assertFalse(player().isStreaming());
        // Plays 1500 ms, then the group 18 entry takes the position back to under 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        choose(2, 18);
        assertTrue(player().getCurrentPosition() < 100);
        choose(2, 16);
        assertTrue(player().isPaused());
        choose(2, 17);
        assertTrue(player().isStopped());

        choose(2, 19);
        // Once the cached file is deleted, the row's cache state text becomes empty.
        assertTrue(host.waitFor(() -> ((TextView) row(2).findViewById(R.id.row_cache_state)).getText().length() == 0));

        // Download and play: the track plays once it is in
        choose(2, 11);
        assertTrue(host.waitFor(() -> player().isPlaying()));
        // The track plays once its download is in, and the playlist index is the row's index 2.
        assertEquals(2, player().getPlaylist().getCurrentIndex());
    }

    @Test
    public void cancelsADownload() throws Exception {
        openServed();
        // The served file answers only after 1500 ms, so the cancel arrives while the download is
        // still running.
        server.slow("/talk.mp3");
        choose(2, 12);
        assertTrue(entries(contextMenu(2)).contains("13:Cancel download"));
        choose(2, 13);
        // The cache service reports the item as CANCELLED and the file as not cached.
        assertTrue(host.waitFor(() -> host.service(AudioCacheService.class).getCacheItem(server.url("/talk.mp3")).status
                == CacheItem.Status.CANCELLED));
        assertFalse(host.service(AudioCacheService.class).isCached(server.url("/talk.mp3")));
    }

    @Test
    public void refusesRowsThatAreNotThereAndWorksWithoutAPlaylist() {
        open();
        ((PlaylistAdapter.ItemClickListener) activity).onItemClick(-1);
        ((PlaylistAdapter.ItemClickListener) activity).onItemClick(99);
        // Clicks on rows -1 and 99, which do not exist, leave the player stopped.
        host.idle();
        assertTrue(player().isStopped());
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((PlaylistAdapter.ItemContextMenuListener) activity).onCreateItemContextMenu(menu, 99);
        // A context menu for row 99 gets no entries.
        assertEquals(0, menu.size());

        // A manager that reports a load still running keeps a new start from loading, so the
        // screen has no playlist
        host.close();
        // Writes the STATUS "LOADING" into the manager's preferences, whose file name differs per
        // screen.
        host.app.getSharedPreferences(MANAGER_PREFERENCES.get(name), 0).edit().putString("STATUS", "LOADING").commit();
        activity = host.start(screen).get();
        // The new start then shows no rows, and next only reports that there is no playlist.
        assertEquals(0, rows().getChildCount());
        tap(R.id.next);
        assertEquals("There is no playlist.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Preference file names of each screen's manager, keyed by the screen's simple name.
     */
    private static final java.util.Map<String, String> MANAGER_PREFERENCES = java.util.Map.of(
            "Audio478796", "com.exampledev.musicapp.Audio478796.PlaylistManager",
            "Audio478800", "com.sampledev.musicplayer.Audio478800.PlaylistManager",
            "Audio478804", "com.example.audioplayer.Audio478804.PlaylistManager",
            "Audio478806", "com.example.nellakharismakemarin.Audio478806.PlaylistManager",
            "Audio478809", "com.valvotia.nellakharismakemarin.Audio478809.PlaylistManager");

    @Test
    public void goesToTheCurrentTrack() {
        open();
        option(R.id.goto_current_track);
        // With nothing playing, the item reports that there is no current track.
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

        // With the last row playing in a list that shows one row, the list scrolls to it
        row(4).performClick();
        // Row 4 plays, and the list is shrunk to the height of one row, so row 4 lies out of view.
        rows().setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, row(0).getHeight()));
        host.idle();
        // Toasts are reset so that a count of 0 shows that the jump happened without any message.
        ShadowToast.reset();
        option(R.id.goto_current_track);
        assertEquals(4, ((LinearLayoutManager) rows().getLayoutManager()).findFirstVisibleItemPosition());
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
