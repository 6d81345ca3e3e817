package com.valvotia.nellakharismakemarin;

import android.text.Html;

/**
 * The status of a live stream, as its server's status page (7.html) tells it.
 */
public final class TrackMetadata {
    /**
     * Shared by every empty() call, so a change to its fields shows in all of them.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    /**
     * Stream status: 0 offline, otherwise online
     */
    public int status;
    public int currentListeners, peakListeners, maxListeners, uniqueListeners;
    /**
     * Bitrate in kbit/s
     */
    public int bitrate;
    private String streamTitle = "";

    /**
     * @return the title that the stream plays now, or "" when unknown
     */
    public String getStreamTitle() {
        return streamTitle;
    }

    /**
     * @return the one shared instance that stands for "no metadata"
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * Parse a status page: current listeners, status, peak, max, unique listeners, bitrate and
     * the stream title, separated by commas (the title may hold commas too).
     *
     * @return the metadata, or null when the page is not a status page
     */
    static TrackMetadata parse(String page) {
        // Html.fromHtml removes the page's tags. The limit 7 keeps commas in the title:
        // "12,1,40,100,35,128,Song, Part 2" gives the title "Song, Part 2".
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        // Fewer than six fields cannot be a status page.
        if (fields.length < 6) return null;
        TrackMetadata metadata = new TrackMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            // Any non-number in the first six fields rejects the page.
            return null;
        }
        // With exactly six fields the title stays "".
        if (fields.length == 7) metadata.streamTitle = fields[6].trim();
        return metadata;
    }
}
