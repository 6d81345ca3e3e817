/*
 * Passes stream metadata for one item to showTrackInfo; on error it stores the message only for
 * result codes -3 and -1 and ignores every other code.
 */
package com.valvotia.nellakharismakemarin;

final class Audio478809_StreamMetadataCallback implements StreamMetadataTask.ItemCallback {
	Audio478809_StreamMetadataCallback(Audio478809 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
        this.audio.showTrackInfo(this.item, trackMetadata);
	}

	@Override
	public final void onError(String message, int result) {
		switch (result) {
			case -3:
			case -1:
            	this.audio.metadataMessage = message;
            	break;
		}
	}

	final Audio478809 audio;
	final AudioItem item;
}
