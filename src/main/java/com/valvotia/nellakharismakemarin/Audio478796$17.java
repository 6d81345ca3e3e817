package com.valvotia.nellakharismakemarin;

/**
 * Fills the info fields from the track lookup, falling back to empty strings when no info came
 * back, then opens dialog 2.
 */
final class Audio478796$17 implements TrackInfoCallback
{
	final Audio478796 this$0;
	final AudioItem item;

	Audio478796$17(final Audio478796 audio478796, final AudioItem item) {
		this.this$0 = audio478796;

		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Removes the progress dialog 3 before dialog 2 is shown, so both are never shown at once.
		this.this$0.removeDialog(3);
		Audio478796.access$5300(this.this$0);
		this.this$0.infoTitle = this.item.title;
		if (trackInfo != null) {
			this.this$0.infoArtist = trackInfo.artist;
			this.this$0.infoAlbum = trackInfo.album;
			this.this$0.infoDetails = trackInfo.details;
		}
		else {
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoDetails = "";
		}
		this.this$0.infoComment = "";
		this.this$0.infoDescription = this.item.description;
		Audio478796.access$5100(this.this$0);
		// The flag is set before showDialog so the dialog setup can tell that it was requested
		// from here.
		this.this$0.infoDialogRequested = true;
		Audio478796.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
