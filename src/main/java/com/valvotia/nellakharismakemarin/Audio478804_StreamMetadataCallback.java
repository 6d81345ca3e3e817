package com.valvotia.nellakharismakemarin;

final class Audio478804_StreamMetadataCallback implements StreamMetadataTask.ItemCallback {
    final Audio478804 owner;
    final AudioItem item;

    Audio478804_StreamMetadataCallback(Audio478804 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.owner.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String lastResult, int result) {
        // Only results -3 and -1 store the failing text in lastBadHtml. Every other code is
        // dropped silently, and onMetadata is the only path that shows track info.
        switch (result) {
            case -3:
            case -1:
                this.owner.lastBadHtml = lastResult;
                return;
            default:
                return;
        }
    }
}
