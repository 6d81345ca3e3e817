/*
 * Exercises Playlist, its builder PlaylistExpander and its file loader PlaylistLoader directly,
 * without any services. Each test builds the second screen's five tracks from its resource arrays.
 * The tests check identity comparisons, how the current index moves under the repeat and shuffle
 * modes, and that a saved file loads back with the same items and settings. They also check that
 * broken files, missing files, and failed or cancelled expansions are reported as such instead of
 * yielding a playlist.
 */
package com.valvotia.nellakharismakemarin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds the five-track list under the given key; isSamePlaylist results depend only on the
     * key passed here.
     */
    private static Playlist playlist(String key) {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        builder.path = key;
        builder.addTracks(RuntimeEnvironment.getApplication(), R.array.Audio478800_track_files,
                R.array.Audio478800_track_titles, R.array.Audio478800_track_descriptions,
                R.array.Audio478800_track_types);
        return builder.build();
    }

    @Test
    public void playlistsAndItemsAreComparedByKeyAndByFields() {
        Playlist one = playlist("Audio478800/list"), again = playlist("Audio478800/list");
        // Lists with the same key count as the same playlist, while another key or null does not;
        // isEqualTo holds for the instance itself but not for a separately built list with equal
        // contents.
        assertTrue(one.isSamePlaylist(again));
        assertFalse(one.isSamePlaylist(playlist("Audio478800/other")));
        assertFalse(one.isSamePlaylist(null));
        assertTrue(one.isEqualTo(one));
        assertFalse(one.isEqualTo(again));

        AudioItem hum = again.getItem(1);
        // isSameAs matches items across two separately built lists, so it compares fields, not
        // instances.
        assertTrue(one.getItem(1).isSameAs(hum));
        assertEquals(1, one.indexOf(hum));
        // An item whose fields changed is still found by its url
        AudioItem changed = new AudioItem("New title", hum.description, hum.url, hum.type);
        // indexOf(item) needs every field to match, so changing only the title gives -1, while
        // indexOf(url) still finds index 1.
        assertEquals(-1, one.indexOf(changed));
        assertEquals(1, one.indexOf(changed.url));
        // An empty item matches nothing, not even another empty item, yet areSame treats two nulls
        // as the same.
        assertFalse(hum.isSameAs(AudioItem.empty()));
        assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
        assertTrue(AudioItem.areSame(null, null));
        assertFalse(AudioItem.areSame(null, hum));
    }

    @Test
    public void theIndexMovesByPlayOrderAndRepeatMode() {
        Playlist p = playlist("Audio478800/list");
        assertEquals(5, p.size());
        // A new playlist has no current track, and getItem returns null for indexes outside 0..4
        // instead of throwing.
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getItem(-1));
        assertNull(p.getItem(5));
        // A manual advance from -1 lands on the first track.
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());

        // Without repeat the ends stay put
        assertFalse(p.previous());
        // At index 4, the last of five, a completed track does not advance under OFF: advance
        // returns false and the index stays.
        p.setCurrentIndex(4);
        assertFalse(p.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(4, p.getCurrentIndex());

        // Repeating all tracks wraps around both ways
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS, advancing from 4 wraps to 0 and going back from 0 wraps to 4.
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(4, p.getCurrentIndex());

        // Repeating one track keeps it after it ends, but a skip moves on
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.setCurrentIndex(2);
        // A completed track is repeated under ONE_TRACK, while a manual skip still moves from 2 to
        // 3.
        assertTrue(p.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(3, p.getCurrentIndex());

        // A shuffled order starts at the current track and visits every track once
        p.repeatMode = Playlist.RepeatMode.OFF;
        // The shuffle starts from index 2, and the loop advances under OFF until advance returns
        // false, collecting each index it visits.
        p.setCurrentIndex(2);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        assertFalse(p.hasSameOrder(playlist("Audio478800/list")));
        Set<Integer> visited = new HashSet<>();
        visited.add(p.getCurrentIndex());
        while (p.advance(Playlist.AdvanceReason.MANUAL)) visited.add(p.getCurrentIndex());
        assertEquals(5, visited.size());
        // Switching back to SEQUENTIAL restores the built order.
        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        assertTrue(p.hasSameOrder(playlist("Audio478800/list")));

        // A playlist made or loaded in shuffle mode plays a shuffled order too
        Playlist loaded = playlist("Audio478800/list");
        // Only the mode and an index are set here, with no shuffle() call, yet the order already
        // differs.
        loaded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        loaded.setCurrentIndex(2);
        assertFalse(loaded.hasSameOrder(playlist("Audio478800/list")));
    }

    @Test
    public void thePlaylistFileRoundTripsAndABrokenOneIsAnError() throws Exception {
        Playlist p = playlist("Audio478800/playlist_909264_495624_478800");
        p.setCurrentIndex(3);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.playerState = AudioService.State.Paused;
        p.getItem(0).artist = "The Evening Band";
        // Timestamp taken before the save, so the loaded timestamp can be checked against it.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(p).save(RuntimeEnvironment.getApplication(), "list.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(RuntimeEnvironment.getApplication(), "list.json");
        assertTrue(loader.timestamp >= before);
        assertFalse(loader.hasFailed());
        // Loading and creating are separate steps: load reads the file and createPlaylist builds
        // the list.
        Playlist back = loader.createPlaylist(RuntimeEnvironment.getApplication());
        assertTrue(back.isSamePlaylist(p));
        assertEquals(3, back.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, back.repeatMode);
        // The player's state is not brought back: by then the player may play another list
        assertEquals(AudioService.State.Stopped, back.playerState);
        // The folder is derived from the key's part before the slash.
        assertEquals("Audio478800", back.folder);
        assertEquals("com.valvotia.nellakharismakemarin.Audio478800", back.ownerClass);
        for (int i = 0; i < p.size(); i++) assertTrue(back.getItem(i).isSameAs(p.getItem(i)));

        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("list.json", 0)) {
            // Truncated JSON: the first catch fails the test if a FileNotFoundException arrives,
            // and it must come before the IOException catch because FileNotFoundException is a
            // subclass of IOException.
            out.write("[1, 2".getBytes("UTF-8"));
        }
        try {
            new Playlist.PlaylistLoader().load(RuntimeEnvironment.getApplication(), "list.json");
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException expected) {
        }
        try {
            // A file that does not exist is expected to raise FileNotFoundException specifically.
            new Playlist.PlaylistLoader().load(RuntimeEnvironment.getApplication(), "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void aFailedOrCancelledExpansionGivesNoPlaylist() {
        String[] one = {"x"};
        Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("Audio478800/list", "Evening");
        // A single entry of type "playlist" pointing at an asset list that is not there makes
        // build return null.
        missing.addTracks(new String[]{"file:///android_asset/Audio478800/none.m3u"}, one, one, new String[]{"playlist"});
        assertNull(missing.build());

        Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("Audio478800/list", "Evening");
        cancelled.addTracks(RuntimeEnvironment.getApplication(), R.array.Audio478800_track_files,
                R.array.Audio478800_track_titles, R.array.Audio478800_track_descriptions,
                R.array.Audio478800_track_types);
        // The arrays include an expandable entry, so the builder is still pending after addTracks;
        // cancelling it makes build return null.
        assertTrue(cancelled.isPending());
        cancelled.cancel();
        assertNull(cancelled.build());
    }
}
