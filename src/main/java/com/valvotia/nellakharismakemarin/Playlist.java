package com.valvotia.nellakharismakemarin;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current track, a play order (shuffled or not) and a repeat mode.
 * A playlist's id is its key, "screen/name": the screen's assets lie in the folder named by the
 * first part.
 */
public class Playlist {
    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum AdvanceReason {
        /** The user skips */
        MANUAL,
        /** The track played to its end */
        TRACK_COMPLETED
    }

    public enum UpdateMode {AUTOMATIC}

    public String id;
    public String title, description, imageUrl, author, category;
    /**
     * The asset folder of the playlist's asset tracks
     */
    public String folder;
    /**
     * Class name of the screen that shows the playlist
     */
    public String ownerClass;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track. setCurrentIndex turns any out-of-range index into -1, so this is
     * either -1 or a valid item index.
     */
    private volatile int currentIndex = -1;
    /**
     * The shuffled play order (item indices), used while shuffleMode is SHUFFLE
     */
    private List<Integer> order;

    /**
     * True as soon as any entry of the types array is a playlist entry, which
     * PlaylistExpander.build would expand.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        for (String type : context.getResources().getStringArray(trackTypesResId))
            if (AudioItem.Type.parse(type) == AudioItem.Type.PLAYLIST) return true;
        return false;
    }

    /**
     * Playlists need no shared setup before they are compared; kept for the screens that call it.
     */
    public static void ensureLoaded() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * @return the index of the current track, -1 when there is none
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any bad index, including every index on an empty playlist, clears the current track
        // instead of throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).isSameAs(item)) return i;
        return -1;
    }

    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++)
            if (url != null && url.equals(items.get(i).url)) return i;
        return -1;
    }

    /**
     * @return true when the other playlist has the same key
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids never count as the same, not even one playlist compared with
        // itself.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * @return true when the other object is this very playlist
     */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        // In SHUFFLE mode this can reshuffle either playlist when its order no longer fits its
        // items.
        return other != null && playOrder().equals(other.playOrder());
    }

    private List<Integer> playOrder() {
        // A missing order, or one made for a different item count, is rebuilt first, so the order
        // holds one entry per item.
        if (shuffleMode == ShuffleMode.SHUFFLE && (order == null || order.size() != items.size())) shuffle();
        if (shuffleMode == ShuffleMode.SHUFFLE) return order;
        // The sequential order is rebuilt on each call: [0, 1, ..., size-1].
        List<Integer> sequence = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) sequence.add(i);
        return sequence;
    }

    /**
     * Make a new random play order, which starts with the current track
     */
    public void shuffle() {
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) shuffled.add(i);
        Collections.shuffle(shuffled);
        // The current track is moved to the front so playback goes on from it. For example,
        // current 2 with [3, 2, 0, 1] gives [2, 3, 0, 1].
        if (isValidIndex(currentIndex)) {
            shuffled.remove(Integer.valueOf(currentIndex));
            shuffled.add(0, currentIndex);
        }
        order = shuffled;
    }

    /**
     * Move to the next track of the play order. After the last track it wraps around only when
     * all tracks repeat; a track that ends with ONE_TRACK repeat stays current.
     *
     * @return false when there is no next track
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) return false;
        // Repeat-one only holds when a track completes; a manual skip still moves on.
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        List<Integer> sequence = playOrder();
        // With no current track, indexOf gives -1, so position 0: the first track of the order.
        int position = sequence.indexOf(currentIndex) + 1;
        // Past the end, only ALL_TRACKS wraps to the start; otherwise the current index stays as
        // it is.
        if (position >= sequence.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            position = 0;
        }
        currentIndex = sequence.get(position);
        return true;
    }

    /**
     * Move to the previous track of the play order, wrapping around only when all tracks repeat.
     *
     * @return false when there is no previous track
     */
    public boolean previous() {
        if (items.isEmpty()) return false;
        List<Integer> sequence = playOrder();
        // For example, a current track at position 0 gives -1, which wraps to the last position
        // only under ALL_TRACKS.
        int position = sequence.indexOf(currentIndex) - 1;
        // With no current track, previous starts at the first track of the order, not the last.
        if (currentIndex < 0) position = 0;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) return false;
            position = sequence.size() - 1;
        }
        currentIndex = sequence.get(position);
        return true;
    }

    /**
     * Builds a playlist from track arrays. An entry of type "playlist" is expanded: the list it
     * names (an M3U file, in the assets as file:///android_asset/... or on the web) is read and
     * its tracks take the entry's place.
     */
    public static class PlaylistExpander {
        public String path;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String ownerClass;
        public String description, imageUrl, author, category;

        private final String id, title;
        private final List<String[]> tracks = new ArrayList<>();
        /**
         * These are volatile so a cancel() from another thread is seen by the loops in build and
         * expand.
         */
        private volatile boolean pending = true, expanding, cancelled;

        public PlaylistExpander(Context context) {
            this(null, null);
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
                                          int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The arrays are joined by index, and files sets the count. Any shorter array throws
            // ArrayIndexOutOfBoundsException. Each entry is {file, title, description, type}.
            for (int i = 0; i < files.length; i++)
                tracks.add(new String[]{files[i], titles[i], descriptions[i], types[i]});
            return this;
        }

        /**
         * @return the playlist, or null when an expansion failed or was cancelled
         */
        public Playlist build() {
            // pending is cleared once and never set again. expanding is true only while build
            // runs, and the finally block clears it on return, failure or cancel.
            pending = false;
            expanding = true;
            try {
                Playlist playlist = new Playlist();
                // An explicit id wins over path.
                playlist.id = id != null ? id : path;
                playlist.title = title;
                playlist.description = description;
                playlist.imageUrl = imageUrl;
                playlist.author = author;
                playlist.category = category;
                playlist.updateMode = updateMode;
                // Null modes keep the playlist defaults SEQUENTIAL and OFF.
                if (shuffleMode != null) playlist.shuffleMode = shuffleMode;
                if (repeatMode != null) playlist.repeatMode = repeatMode;
                playlist.ownerClass = ownerClass;
                // The folder is the part before the first slash. For example, "main/favourites"
                // gives folder "main" and owner class "com.valvotia.nellakharismakemarin.main". An
                // id starting with a slash sets neither.
                int slash = playlist.id != null ? playlist.id.indexOf('/') : -1;
                if (slash > 0) {
                    playlist.folder = playlist.id.substring(0, slash);
                    if (ownerClass == null)
                        playlist.ownerClass = Playlist.class.getPackage().getName() + "." + playlist.folder;
                }
                for (String[] track : tracks) {
                    // Checked before each entry. A cancel during expand cuts the read short, and
                    // the final check still returns null.
                    if (cancelled) return null;
                    AudioItem.Type type = AudioItem.Type.parse(track[3]);
                    if (type == AudioItem.Type.PLAYLIST) playlist.items.addAll(expand(track));
                    else playlist.items.add(new AudioItem(track[1], track[2], track[0], type));
                }
                return cancelled ? null : playlist;
            } catch (IOException | RuntimeException e) {
                return null;
            } finally {
                expanding = false;
            }
        }

        /**
         * Read the M3U list of an expandable entry: "#EXTINF:length,title" lines name the next
         * entry; an entry with a web address is a remote file, any other one an asset.
         */
        private List<AudioItem> expand(String[] track) throws IOException {
            String url = track[0];
            String assetPrefix = "file:///android_asset/";
            // Asset URLs are opened from the app's assets with the prefix stripped; anything else
            // is opened as a URL. A malformed URL throws MalformedURLException, an IOException.
            InputStream in = url.startsWith(assetPrefix)
                    ? AudioApplication.instance.getAssets().open(url.substring(assetPrefix.length()))
                    : new URL(url).openStream();
            List<AudioItem> expanded = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                String entryTitle = null;
                for (String line; (line = reader.readLine()) != null && !cancelled; ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // The title is the text after the first comma: "#EXTINF:123,Song" gives
                        // "Song". Without a comma, indexOf is -1 and the whole line is kept.
                        entryTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        boolean web = line.startsWith("http://") || line.startsWith("https://");
                        // An entry with no #EXTINF before it uses its own path as its title. Every
                        // entry gets the playlist entry's description.
                        expanded.add(new AudioItem(entryTitle != null ? entryTitle : line, track[2], line,
                                web ? AudioItem.Type.FILE : AudioItem.Type.ASSET));
                        // A title applies only to the entry right after it.
                        entryTitle = null;
                    }
                }
            }
            return expanded;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isExpanding() {
            return expanding;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Reads and writes a playlist file (JSON in the app's files folder). Reading has two steps:
     * load reads the file and its saved-at time, createPlaylist makes the playlist.
     */
    public static class PlaylistLoader {
        public enum CancelMode {NONE, CANCEL}

        /**
         * Any value other than NONE counts as cancelled.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /**
         * When the file was saved (ms since epoch)
         */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;
        private volatile boolean loading, saving, failed;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException                   when it can't be read as a playlist file
         */
        public void load(Context context, String filename) throws IOException {
            loading = true;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = context.openFileInput(filename)) {
                    byte[] buffer = new byte[8192];
                    // A cancelled read stops with partial bytes, which are still parsed below.
                    for (int n; !isCancelled() && (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                }
                // Empty or malformed text throws JSONException, which is reported as IOException.
                json = new JSONObject(bytes.toString("UTF-8"));
                // savedAt is required; a file without it can't be read.
                timestamp = json.getLong("savedAt");
                // A file without tracks still loads but is marked failed, and createPlaylist would
                // throw on it.
                failed = !json.has("tracks");
            } catch (JSONException e) {
                throw new IOException("Unreadable playlist file " + filename, e);
            } finally {
                loading = false;
            }
        }

        /**
         * Precondition: load has succeeded; json is not set otherwise.
         */
        public Playlist createPlaylist(Context context) throws IOException {
            loading = true;
            try {
                Playlist p = new Playlist();
                // Keys with null values are never written (org.json's put with null removes the
                // key), so missing keys read back as null here.
                p.id = json.optString("id", null);
                p.title = json.optString("title", null);
                p.description = json.optString("description", null);
                p.imageUrl = json.optString("imageUrl", null);
                p.author = json.optString("author", null);
                p.category = json.optString("category", null);
                p.folder = json.optString("folder", null);
                p.ownerClass = json.optString("ownerClass", null);
                // The mode names must match enum constants. An unknown name throws
                // IllegalArgumentException, which becomes IOException.
                p.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(t.optString("title", null), t.optString("description", null),
                            t.getString("url"), AudioItem.Type.valueOf(t.getString("type")));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    p.items.add(item);
                }
                // A saved index outside the loaded tracks becomes -1.
                p.setCurrentIndex(json.optInt("currentIndex", -1));
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Unreadable playlist", e);
            } finally {
                loading = false;
            }
        }

        /**
         * Write the playlist given to the constructor, with the time of saving
         */
        public void save(Context context, String filename) throws IOException {
            saving = true;
            try {
                JSONObject out = new JSONObject();
                out.put("savedAt", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("description", playlist.description);
                out.put("imageUrl", playlist.imageUrl);
                out.put("author", playlist.author);
                out.put("category", playlist.category);
                out.put("folder", playlist.folder);
                out.put("ownerClass", playlist.ownerClass);
                out.put("updateMode", playlist.updateMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                // The shuffled order is not saved, so a playlist reloaded in SHUFFLE mode makes a
                // new order on first use.
                out.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("url", item.url).put("type", item.type.name()).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year));
                }
                out.put("tracks", tracks);
                File file = new File(context.getFilesDir(), filename);
                // The text goes to a .tmp file first and is then renamed over the target, so a
                // write that fails midway doesn't leave a half-written playlist file.
                File temp = new File(file.getPath() + ".tmp");
                try (FileOutputStream stream = new FileOutputStream(temp)) {
                    stream.write(out.toString().getBytes("UTF-8"));
                }
                // When the rename fails, the .tmp file stays behind and the old file is left as it
                // was.
                if (!temp.renameTo(file)) throw new IOException("Unable to write " + file);
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                saving = false;
            }
        }

        public boolean isCancelled() {
            return cancelMode != CancelMode.NONE;
        }

        /**
         * @return true when the file was read but holds no playlist
         */
        public boolean hasFailed() {
            return failed;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }
    }
}
