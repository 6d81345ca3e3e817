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
		this.this$0.pendingItem = null;
		this.this$0.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		}
		else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.trackInfoScrollY = 0;
		// The flag is set before showDialog so the dialog setup can tell that it was requested
		// from here.
		this.this$0.showingTrackInfo = true;
		this.this$0.trackInfoTask = null;
		this.this$0.showDialog(2);
	}
}
