package com.valvotia.nellakharismakemarin;

final class Audio478800$18 implements Runnable {
    final Audio478800 owner;
    final AudioItem val$item;

    Audio478800$18(Audio478800 audio478800, AudioItem audioItem) {
        this.owner = audio478800;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.refreshTrackInfo();
        this.owner.trackInfoTitle = this.val$item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.val$item.description;
        this.owner.updateTrackInfoView();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
