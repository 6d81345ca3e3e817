package com.valvotia.nellakharismakemarin;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background task that gets the information shown in the track info dialog.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Read the tags of the retriever's data source and release it.
     *
     * @return the tags, or null when there are none
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        // The retriever is always released, so the caller must not use it afterwards.
        try {
            TrackInfo info = new TrackInfo();
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            // Falls back to the album artist when there is no artist tag.
            if (info.artist == null)
                info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            // Without a year tag, the first four characters of a date of at least four characters
            // are taken as the year.
            if (info.year == null && date != null && date.length() >= 4) info.year = date.substring(0, 4);
            // A file with none of the four tags gives null, not an empty TrackInfo.
            if (info.title == null && info.artist == null && info.album == null && info.year == null)
                return null;
            return info;
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    /**
     * Swallows any failure, so cleanup never throws.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignored) {
        }
    }
}
