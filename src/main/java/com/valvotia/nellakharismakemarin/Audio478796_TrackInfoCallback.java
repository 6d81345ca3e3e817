package com.valvotia.nellakharismakemarin;

/**
 * Fills the info fields from the track lookup, falling back to empty strings when no info came
 * back, then opens dialog 2.
 */
final class Audio478796_TrackInfoCallback implements TrackInfoCallback
{
	final Audio478796 owner;
	final AudioItem item;

	Audio478796_TrackInfoCallback(final Audio478796 owner, final AudioItem item) {
		this.owner = owner;

		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Removes the progress dialog 3 before dialog 2 is shown, so both are never shown at once.
		this.owner.removeDialog(3);
		this.owner.pendingItem = null;
		this.owner.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		// The flag is set before showDialog so the dialog setup can tell that it was requested
		// from here.
		this.owner.showingTrackInfo = true;
		this.owner.trackInfoTask = null;
		this.owner.showDialog(2);
	}
}
