package com.valvotia.nellakharismakemarin;

final class Audio478804$17 implements TrackInfoCallback {
    final Audio478804 owner;
    final AudioItem val$item;

    Audio478804$17(Audio478804 audio478804, AudioItem audioItem) {
        this.owner = audio478804;
        this.val$item = audioItem;
    }

    /**
     * A null trackInfo still opens the dialog. Artist, album and year are blanked so the view
     * never shows values left over from an earlier track. Title and description always come from
     * the item itself.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.trackInfoItem = null;
        this.owner.trackInfoTitle = this.val$item.title;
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
        this.owner.trackInfoDescription = this.val$item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.infoTask = null;
        this.owner.showDialog(2);
    }
}
