package com.valvotia.nellakharismakemarin;

final class Audio478806$17
    implements TrackInfoCallback
{

    /**
     * Callback that fills the track-info fields for one item and opens dialog 2 once the lookup
     * finishes.
     */
    Audio478806$17(Audio478806 audio478806, AudioItem audioitem)
    {
        this$0 = audio478806;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is closed before dialog 2 opens.
        this$0.removeDialog(3);
        this$0.pendingTrackItem = null;
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrackTask = null;
        this$0.showDialog(2);
    }

    final Audio478806 this$0;
    final AudioItem val$item;
}
