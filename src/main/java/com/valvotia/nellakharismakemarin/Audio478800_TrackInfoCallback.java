/*
 * Callback that ends a pending track-info request: it removes dialog 3, stores the item's title
 * and description, and shows dialog 2. Artist, album and year come from the TrackInfo when it is
 * non-null and are blank otherwise. The shoutcast field is always cleared and the scroll position
 * reset.
 */
package com.valvotia.nellakharismakemarin;

final class Audio478800_TrackInfoCallback implements TrackInfoCallback {
    final Audio478800 owner;
    final AudioItem item;

    Audio478800_TrackInfoCallback(Audio478800 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.m_pendingItem = null;
        this.owner.m_trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.m_trackInfoArtist = trackInfo.artist;
            this.owner.m_trackInfoAlbum = trackInfo.album;
            this.owner.m_trackInfoYear = trackInfo.year;
        } else {
            this.owner.m_trackInfoArtist = "";
            this.owner.m_trackInfoAlbum = "";
            this.owner.m_trackInfoYear = "";
        }
        this.owner.m_trackInfoShoutcast = "";
        this.owner.m_trackInfoDescription = this.item.description;
        this.owner.m_trackInfoScrollY = 0;
        this.owner.m_showingTrackInfo = true;
        // The pending task is cleared only after every field is set, just before the dialog is
        // shown.
        this.owner.m_pendingTask = null;
        this.owner.showDialog(2);
    }
}
