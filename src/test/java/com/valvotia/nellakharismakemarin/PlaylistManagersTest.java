/*
 * Runs one load, expand, save and cancel scenario against each screen's playlist manager: an
 * IntentService driven by intents whose actions and extras come from that manager's prefix. Each
 * parameter row gives the screen number, the manager class, its action prefix, and the static
 * setter and getter used to seed and read the manager's current playlist. Answers come back as the
 * manager's broadcasts. send starts one or more requests and reduces the first broadcast after
 * them to a single string: the last dot-separated part of its action, plus its STATUS extra when
 * present.
 */
package com.valvotia.nellakharismakemarin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Each screen's playlist manager, driven through its intents as the screen sends them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static Collection<Object[]> managers() {
        // Five rows; the managers name their accessors differently (getActionPrefix or getPrefix,
        // shared or current playlist), so each row passes them as method references.
        return Arrays.asList(new Object[][]{
                {"478796", Audio478796_PlaylistManager.class, Audio478796_PlaylistManager.getActionPrefix(),
                        (Consumer<Playlist>) Audio478796_PlaylistManager::setSharedPlaylist,
                        (Supplier<Playlist>) Audio478796_PlaylistManager::getSharedPlaylist},
                {"478800", Audio478800_PlaylistManager.class, Audio478800_PlaylistManager.getActionPrefix(),
                        (Consumer<Playlist>) Audio478800_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio478800_PlaylistManager::getCurrentPlaylist},
                {"478804", Audio478804_PlaylistManager.class, Audio478804_PlaylistManager.getPrefix(),
                        (Consumer<Playlist>) Audio478804_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio478804_PlaylistManager::getCurrentPlaylist},
                {"478806", Audio478806_PlaylistManager.class, Audio478806_PlaylistManager.getPrefix(),
                        (Consumer<Playlist>) Audio478806_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio478806_PlaylistManager::getCurrentPlaylist},
                {"478809", Audio478809_PlaylistManager.class, Audio478809_PlaylistManager.getActionPrefix(),
                        (Consumer<Playlist>) Audio478809_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audio478809_PlaylistManager::getCurrentPlaylist},
        });
    }

    private final AppHost host = new AppHost();
    private final String screen, prefix, extra, file;
    private final Class<? extends IntentService> manager;
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> getPlaylist;
    private final List<Intent> broadcasts;

    public PlaylistManagersTest(String screen, Class<? extends IntentService> manager, String prefix,
                                Consumer<Playlist> setPlaylist, Supplier<Playlist> getPlaylist) {
        this.screen = screen;
        this.manager = manager;
        this.prefix = prefix;
        // Extras drop the "Audio<screen>." part of the action prefix: a prefix "p.Audio478800.M."
        // would give the extra prefix "p.M.extra.".
        this.extra = prefix.replace("Audio" + screen + ".", "") + "extra.";
        // Matches the file name that each screen saves its playlist under.
        this.file = "Audio" + screen + "_playlist.json";
        this.setPlaylist = setPlaylist;
        this.getPlaylist = getPlaylist;
        // All five kinds of answer go into one list, so their order across kinds is kept for send
        // and for counting.
        broadcasts = host.listen(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Intent request(String action) {
        // Every request carries the file name, CANCEL and SAVE included.
        return new Intent(prefix + "action." + action, null, host.app, manager)
                .putExtra(extra + "FILENAME", file);
    }

    private int array(String kind) {
        // Finds the screen's own track array by name, for example Audio478800_track_titles;
        // getIdentifier returns 0 if no such array exists.
        return host.app.getResources().getIdentifier("Audio" + screen + "_track_" + kind, "array", host.app.getPackageName());
    }

    /** Sends the requests and returns the next broadcast: its action's last part and its STATUS. */
    private String send(Intent... requests) {
        // Index of the first broadcast that these requests can have caused; anything before it is
        // ignored.
        int before = broadcasts.size();
        for (Intent request : requests) host.app.startService(request);
        assertTrue(host.waitFor(() -> broadcasts.size() > before));
        Intent answer = broadcasts.get(before);
        String status = answer.getStringExtra(extra + "STATUS");
        // A PLAYLIST_NOT_LOADED broadcast with STATUS NOT_FOUND becomes "PLAYLIST_NOT_LOADED
        // NOT_FOUND"; with no STATUS only the action's last part is returned.
        return answer.getAction().substring(answer.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : "");
    }

    private Intent load(long maxAge) {
        // The tests use 86400000 (one day) for a fresh file and 1 after a 5 ms wait to make the
        // file stale, and they expect 0 to load regardless of age.
        return request("LOAD").putExtra(extra + "MAX_AGE_MILLISECS", maxAge);
    }

    /** The screen's expansion: an empty base playlist in the manager, then EXPAND with the arrays. */
    private Intent expand() {
        // Seeds the manager with a base playlist that has only its path and owner, as a screen
        // does, then asks for an expansion that is saved afterwards.
        Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(host.app);
        base.path = "Audio" + screen + "/playlist_909264_495624_" + screen;
        base.ownerClass = "com.valvotia.nellakharismakemarin.Audio" + screen;
        setPlaylist.accept(base.build());
        return request("EXPAND").putExtra(extra + "FILES_RES_ID", array("files"))
                .putExtra(extra + "TITLES_RES_ID", array("titles"))
                .putExtra(extra + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(extra + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void loadExpandSaveAndCancel() throws Exception {
        // A new host has no saved file, so the first load is NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", send(load(86400000L)));

        assertEquals("PLAYLIST_EXPANDED", send(expand()));
        Playlist expanded = getPlaylist.get();
        assertEquals("Audio" + screen + "/playlist_909264_495624_" + screen, expanded.id);
        assertEquals(5, expanded.size());
        // The expandable last entry is replaced by the track of its list
        assertEquals("bonus_tone.wav", expanded.getItem(4).url);
        assertTrue(expanded.getItem(4).isAsset());
        // The save follows the expansion as a separate broadcast, so the test waits until
        // PLAYLIST_SAVED is the newest before loading the file.
        assertTrue(host.waitFor(() -> broadcasts.get(broadcasts.size() - 1).getAction().endsWith("PLAYLIST_SAVED")));

        assertEquals("PLAYLIST_LOADED", send(load(86400000L)));
        Playlist loaded = getPlaylist.get();
        assertEquals(expanded.id, loaded.id);
        assertEquals(5, loaded.size());
        // The folder comes back as the path's part before the slash, and the owner class survives
        // the round trip.
        assertEquals("Audio" + screen, loaded.folder);
        assertEquals("com.valvotia.nellakharismakemarin.Audio" + screen, loaded.ownerClass);

        // Waits 5 ms so that the saved file is older than the 1 ms max age below.
        Thread.sleep(5);
        assertEquals("PLAYLIST_NOT_LOADED STALE", send(load(1)));

        assertEquals("PLAYLIST_SAVED", send(request("SAVE")));

        // A cancel stops the load that runs
        assertEquals("ERROR CANCELLED_LOADING", send(load(0), request("CANCEL")));
        // and a new request after it is served again
        assertEquals("PLAYLIST_LOADED", send(load(0)));
        // A cancel stops the expansion that runs, with one error
        int before = broadcasts.size();
        // The cancelled expansion yields exactly one ERROR and no EXPANDED or SAVED, and the
        // following load yields one more, hence before + 2.
        assertEquals("ERROR CANCELLED_EXPANDING", send(expand(), request("CANCEL")));
        assertEquals("PLAYLIST_LOADED", send(load(0)));
        assertEquals(before + 2, broadcasts.size());

        // A broken file is not loaded, so the screen expands anew
        try (FileOutputStream out = host.app.openFileOutput(file, 0)) {
            out.write("{ not a playlist".getBytes("UTF-8"));
        }
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", send(load(0)));
        // After a failed load the manager still holds the playlist it had before.
        assertNotNull(getPlaylist.get());
        // and so is a file that holds no tracks
        try (FileOutputStream out = host.app.openFileOutput(file, 0)) {
            // A valid JSON object with only savedAt parses but has no tracks, and is reported the
            // same way as broken JSON.
            out.write("{\"savedAt\": 1}".getBytes("UTF-8"));
        }
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", send(load(0)));
    }
}
