/*
 * Passes stream metadata results for one AudioItem to its Audio478796 owner: metadata goes to
 * showTrackInfo, and messages with status codes -1 or -3 are stored in owner.lastBadHtml.
 */
package com.valvotia.nellakharismakemarin;

final class Audio478796_StreamMetadataCallback implements StreamMetadataTask.ItemCallback
{
	final Audio478796 owner;
	final AudioItem item;

	Audio478796_StreamMetadataCallback(final Audio478796 owner, final AudioItem item) {
		this.owner = owner;

		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata trackMetadata) {
		this.owner.showTrackInfo(this.item, trackMetadata);
	}

	@Override
	public final void onError(final String message, final int statusCode) {
		// Any status code other than -1 and -3 is ignored.
		switch (statusCode) {
		default: {
			break;
		}
		case -3:
		case -1: {
			this.owner.lastBadHtml = message;
		}
		}
	}
}
