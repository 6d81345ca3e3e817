package com.valvotia.nellakharismakemarin;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache records of downloaded tracks, keyed by URL, and the file they are kept in.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String from, @NonNull String path, boolean status);
    }

    /**
     * A map that stands for "no cache"
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public AudioCacheControl.StatusListener statusListener;
    public DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Returns the existing record or adds a new one; callers must hold this map's lock.
     */
    private CacheItem put(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Runs outside the lock so the listener can call back into the map. The local copy keeps a
     * concurrent reset from nulling it between check and call.
     */
    private void changed(String key) {
        AudioCacheControl.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, getStatus(key));
    }

    /**
     * Copy every record of another map into this one (the other map's records win)
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map's lock is released before this one is taken, so two maps merging into each
        // other never hold both locks and cannot deadlock.
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new HashMap<>(other.items);
        }
        synchronized (this) {
            // The record objects are shared, not copied, so later field changes show in both maps.
            // No listener is notified.
            items.putAll(copy);
        }
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            put(key).status = status;
        }
        changed(key);
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public void setProgress(String key, int progress) {
        synchronized (this) {
            put(key).progress = progress;
        }
        changed(key);
    }

    public void setComplete(String key, boolean complete) {
        synchronized (this) {
            put(key).complete = complete;
        }
        changed(key);
    }

    public void setPath(String key, String path) {
        synchronized (this) {
            CacheItem item = put(key);
            item.path = path;
            item.fileName = new File(path).getName();
        }
        changed(key);
    }

    /**
     * @return true if the URL has a completely downloaded file
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // Both a completed download and a non-empty path are needed; an unfinished or pathless
        // record is not cached.
        return item != null && item.complete && item.path.length() > 0;
    }

    /**
     * @return true if the map holds a record of the URL
     */
    public synchronized boolean isDownloaded(String key) {
        return items.containsKey(key);
    }

    /**
     * The path of a cached file
     *
     * @param from A URL (cache key) or the file name of a cached file
     * @return the path, or "" when there is none
     */
    @NonNull
    public synchronized String getCachedPath(String from) {
        CacheItem item = items.get(from);
        if (item != null) return item.path;
        // A key with no record that looks like a URL gives "". An absolute path is returned as is,
        // and a bare name is resolved in the download directory, e.g. "a.mp3" gives getDirectory()
        // + "/a.mp3".
        if (from == null || from.length() == 0 || from.contains("://")) return "";
        if (from.startsWith("/")) return from;
        return new File(getDirectory(), from).getPath();
    }

    /**
     * @return the directory that holds the downloaded files
     */
    public String getDirectory() {
        Context context = AudioApplication.instance;
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        // Used when external storage is unavailable.
        if (dir == null) dir = new File(context.getFilesDir(), "audio");
        return dir.getPath();
    }

    /**
     * @return a path in the cache directory for the file of a URL
     */
    public String getDownloadPath(String from) {
        String name = Uri.decode(from);
        int query = name.indexOf('?');
        if (query >= 0) name = name.substring(0, query);
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(from.hashCode()) + "_" + name).getPath();
    }

    /**
     * @return the record of a URL, or an empty record when there is none
     */
    @NonNull
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty record is never added to the map.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Read a map from a file in the app's files folder
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            // The whole file is read into memory before parsing.
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        }
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // A value that is not an object throws, and the whole file is rejected; no partial
                // map is returned.
                JSONObject record = json.getJSONObject(key);
                CacheItem item = new CacheItem();
                item.path = record.optString("path");
                item.fileName = new File(item.path).getName();
                // A missing status gives NONE. An unknown name throws IllegalArgumentException,
                // which is caught below.
                item.status = CacheItem.Status.valueOf(record.optString("status", "NONE"));
                item.complete = record.optBoolean("complete");
                item.progress = record.optInt("progress");
                map.items.put(key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Parse errors become IOException, so callers see one type. A FileNotFoundException
            // from openFileInput passes through unwrapped.
            throw new IOException("Unreadable cache file " + filename, e);
        }
        return map;
    }

    /**
     * Write the map to a file in the app's files folder (through a temporary file)
     */
    public void save(Context context, String filename) throws IOException {
        JSONObject json = new JSONObject();
        try {
            // The JSON is built under the lock and written after it is released, so disk I/O does
            // not block setters.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    json.put(entry.getKey(), new JSONObject()
                            .put("path", item.path)
                            .put("status", item.status.name())
                            .put("complete", item.complete)
                            .put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        File file = new File(context.getFilesDir(), filename);
        // Writing to a temp file, then renaming, keeps an interrupted write from damaging the
        // existing file. If the rename fails, the old file stays as it was.
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(json.toString().getBytes("UTF-8"));
        }
        if (!temp.renameTo(file)) throw new IOException("Unable to write " + file);
    }
}
