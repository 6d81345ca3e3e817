/*
 * Callback that ends a track-info request for Audio478804: it removes dialog 3, copies artist,
 * album and year from a non-null TrackInfo and uses blanks for a null one. It takes title and
 * description from the item and shows dialog 2.
 */
package com.valvotia.nellakharismakemarin;

final class Audio478804_TrackInfoCallback implements TrackInfoCallback {
    final Audio478804 owner;
    final AudioItem item;

    Audio478804_TrackInfoCallback(Audio478804 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.trackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        // infoTask is cleared last, after all fields are set, just before the dialog opens.
        this.owner.infoTask = null;
        this.owner.showDialog(2);
    }
}
