package com.valvotia.nellakharismakemarin;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of an audio file given by URL or path.
 */
public class MetadataFetchTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public MetadataFetchTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        // Only the first argument is used, and a call with none throws.
        String url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (url.startsWith("http://") || url.startsWith("https://"))
                retriever.setDataSource(url, new HashMap<String, String>());
            else if (url.startsWith("file://"))
                retriever.setDataSource(Uri.parse(url).getPath());
            else
                retriever.setDataSource(url);
        } catch (RuntimeException e) {
            // The retriever is released here because readTags is not reached on this path.
            release(retriever);
            return null;
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
