package com.valvotia.nellakharismakemarin;

/**
 * Forwards stream metadata for one item to the activity and keeps the HTML from certain error
 * codes.
 */
final class Audio478806$16
    implements StreamMetadataTask.ItemCallback
{

    Audio478806$16(Audio478806 audio478806, AudioItem audioitem)
    {
        this$0 = audio478806;
        val$item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        this$0.showTrackInfo(val$item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
        // Only codes -1 and -3 keep the HTML; all other codes are ignored.
        case -1: 
        case -3: 
            this$0.lastBadHtml = s;
            break;

        case -2: 
        case -4: 
        default:
            break;
        }
    }

    final Audio478806 this$0;
    final AudioItem val$item;
}
