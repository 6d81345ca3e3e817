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
        this.owner.m_pendingItem = null;
        this.owner.m_pendingTask = null;
        this.owner.m_trackInfoTitle = this.val$item.title;
        this.owner.m_trackInfoArtist = "";
        this.owner.m_trackInfoAlbum = "";
        this.owner.m_trackInfoYear = "";
        this.owner.m_trackInfoShoutcast = "";
        this.owner.m_trackInfoDescription = this.val$item.description;
        this.owner.m_trackInfoScrollY = 0;
        this.owner.m_showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
