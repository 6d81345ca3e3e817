/*
 * Forwards per-item stream metadata results to its owner. Metadata goes to showTrackInfo along
 * with the stored item. Error codes -1 and -3 store the message in the owner's lastBadHtml, and
 * all other codes are ignored.
 */
package com.valvotia.nellakharismakemarin;

final class Audio478806_StreamMetadataCallback
    implements StreamMetadataTask.ItemCallback
{

    Audio478806_StreamMetadataCallback(Audio478806 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        owner.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String message, int result)
    {
        switch (result)
        {
        case -1: 
        case -3: 
            owner.lastBadHtml = message;
            break;

        case -2: 
        case -4: 
        default:
            break;
        }
    }

    final Audio478806 owner;
    final AudioItem item;
}
