package com.valvotia.nellakharismakemarin;

/**
 * Fills the activity's info fields from track info, using empty strings when none was found, then
 * shows dialog 2.
 */
final class Audio478809$17 implements TrackInfoCallback {
	Audio478809$17(Audio478809 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is dismissed before dialog 2 opens.
		this.audio.removeDialog(3);
		
		Audio478809.access$5300(this.audio);
		
		this.audio.infoTitle = this.item.title;
		
		if (trackInfo != null) {
			this.audio.infoArtist = trackInfo.artist;
			this.audio.infoAlbum = trackInfo.album;
			this.audio.infoYear = trackInfo.year;
		} else {
			this.audio.infoArtist = "";
			this.audio.infoAlbum = "";
			this.audio.infoYear = "";
		}
		
		this.audio.infoComment = "";
		
		this.audio.infoUrl = this.item.url;
		
		Audio478809.access$5100(this.audio);
		// The pending flag is set before showDialog so the dialog setup can see that fresh info is
		// waiting.
		this.audio.infoDialogPending = true;
		
		Audio478809.access$5500(this.audio);
		
		this.audio.showDialog(2);
	}

	final Audio478809 audio;
	final AudioItem item;
}
