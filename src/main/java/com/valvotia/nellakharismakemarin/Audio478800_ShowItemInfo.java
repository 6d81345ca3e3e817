/*
 * Runnable that fills the owner's track-info fields from the item alone and shows dialog 2 in
 * place of dialog 3. Artist, album, year and shoutcast are blanked, and the pending item and task
 * are cleared.
 */
package com.valvotia.nellakharismakemarin;

final class Audio478800_ShowItemInfo implements Runnable {
    final Audio478800 owner;
    final AudioItem item;

    Audio478800_ShowItemInfo(Audio478800 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.m_pendingItem = null;
        this.owner.m_pendingTask = null;
        this.owner.m_trackInfoTitle = this.item.title;
        // Empty strings rather than null, the same values Audio478800_TrackInfoCallback uses when
        // it receives no TrackInfo.
        this.owner.m_trackInfoArtist = "";
        this.owner.m_trackInfoAlbum = "";
        this.owner.m_trackInfoYear = "";
        this.owner.m_trackInfoShoutcast = "";
        this.owner.m_trackInfoDescription = this.item.description;
        this.owner.m_trackInfoScrollY = 0;
        this.owner.m_showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
