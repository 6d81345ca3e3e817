package com.valvotia.nellakharismakemarin;

final class Audio478806$18
    implements Runnable
{

    /**
     * Fallback that shows the item's title and description with the other track-info fields blank.
     */
    Audio478806$18(Audio478806 audio478806, AudioItem audioitem)
    {
        this$0 = audio478806;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.pendingTrackItem = null;
        // Unlike the callback, the task is cleared before the fields are set here.
        this$0.pendingTrackTask = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Audio478806 this$0;
    final AudioItem val$item;
}
