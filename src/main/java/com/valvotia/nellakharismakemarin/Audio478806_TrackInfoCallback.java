package com.valvotia.nellakharismakemarin;

final class Audio478806_TrackInfoCallback
    implements TrackInfoCallback
{

    /**
     * Callback that fills the track-info fields for one item and opens dialog 2 once the lookup
     * finishes.
     */
    Audio478806_TrackInfoCallback(Audio478806 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is closed before dialog 2 opens.
        owner.removeDialog(3);
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingTrackTask = null;
        owner.showDialog(2);
    }

    final Audio478806 owner;
    final AudioItem item;
}
