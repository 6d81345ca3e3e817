package com.valvotia.nellakharismakemarin;

final class Audio478804$18 implements Runnable {
    final Audio478804 owner;
    final AudioItem val$item;

    Audio478804$18(Audio478804 audio478804, AudioItem audioItem) {
        this.owner = audio478804;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoItem = null;
        this.owner.infoTask = null;
        this.owner.trackInfoTitle = this.val$item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.val$item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
