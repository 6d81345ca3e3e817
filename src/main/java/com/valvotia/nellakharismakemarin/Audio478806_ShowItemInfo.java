package com.valvotia.nellakharismakemarin;

final class Audio478806_ShowItemInfo
    implements Runnable
{

    /**
     * Fallback that shows the item's title and description with the other track-info fields blank.
     */
    Audio478806_ShowItemInfo(Audio478806 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.pendingTrackItem = null;
        // Unlike the callback, the task is cleared before the fields are set here.
        owner.pendingTrackTask = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio478806 owner;
    final AudioItem item;
}
