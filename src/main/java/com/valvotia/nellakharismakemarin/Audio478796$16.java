package com.valvotia.nellakharismakemarin;

/**
 * Forwards stream metadata for the captured item to the owning activity.
 */
final class Audio478796$16 implements StreamMetadataTask.ItemCallback
{
	final Audio478796 this$0;
	final AudioItem item;

	Audio478796$16(final Audio478796 audio478796, final AudioItem item) {
		this.this$0 = audio478796;

		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata trackMetadata) {
		this.this$0.showTrackInfo(this.item, trackMetadata);
	}

	@Override
	public final void onError(final String message, final int statusCode) {
		// Only status codes -3 and -1 store the message as the metadata error; all other codes are
		// ignored.
		switch (statusCode) {
		default: {
			break;
		}
		case -3:
		case -1: {
			this.this$0.lastBadHtml = message;
		}
		}
	}
}
