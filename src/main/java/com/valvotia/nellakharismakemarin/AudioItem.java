package com.valvotia.nellakharismakemarin;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {
    /**
     * The kinds of track, written in the track type arrays as "asset", "file", "stream" and
     * "playlist".
     */
    public enum Type {
        /** A file in the app's assets, under the playlist's folder */
        ASSET,
        /** A remote file, which can be downloaded to the cache */
        FILE,
        /** A live stream */
        STREAM,
        /** A list of tracks that expansion reads and puts in this entry's place */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static Type parse(String name) {
            // Locale.ROOT keeps the uppercasing the same under every device locale. For example, "
            // asset" parses to ASSET. An unknown name throws IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(java.util.Locale.ROOT));
        }
    }

    /**
     * This single shared instance is what empty() returns. isSameAs never matches it, but
     * areSame(EMPTY, EMPTY) is true through ==.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String title, description, url;
    public String artist, album, year;
    public Type type;

    public AudioItem(String title, String description, String url, Type type) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.type = type;
    }

    /**
     * @return the shared item that stands for "no track"; it is the same as no real track
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * @return true when the url is a web address worth sharing
     */
    public boolean hasWebUrl() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public boolean isDownloadable() {
        return type == Type.FILE && hasWebUrl();
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * @return true when the other item is the same track, field by field
     */
    public boolean isSameAs(AudioItem other) {
        // A null other item, or EMPTY on either side, never matches, so "no track" is never the
        // same as a real track.
        if (other == null || other == EMPTY || this == EMPTY) return false;
        return equal(title, other.title) && equal(description, other.description) && equal(url, other.url)
                && equal(artist, other.artist) && equal(album, other.album) && equal(year, other.year)
                && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls, or the same object twice, count as the same.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(url);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // type is written by name and must not be null. Renaming a constant breaks reading items
        // written under the old name.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so title, description and url are read in
            // the order writeToParcel wrote them.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
