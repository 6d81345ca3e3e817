/*
 * Runnable that shows dialog 2 in place of dialog 3 using only the item's title and description.
 * The other track fields are blanked, the scroll position is reset, and the pending item and info
 * task are cleared.
 */
package com.valvotia.nellakharismakemarin;

final class Audio478804_ShowItemInfo implements Runnable {
    final Audio478804 owner;
    final AudioItem item;

    Audio478804_ShowItemInfo(Audio478804 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoItem = null;
        this.owner.infoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
