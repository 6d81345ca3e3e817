package com.valvotia.nellakharismakemarin;

/**
 * The tags of an audio file; any of them may be null.
 */
public final class TrackInfo {
    /**
     * Any field may be null; the class checks nothing.
     */
    public String title, artist, album, year;
}
