/*
 * Fills the info fields from a TrackInfo for one item, removes dialog 3 and shows dialog 2. A null
 * TrackInfo leaves artist, album and year empty, and either way the pending item and task are
 * cleared and the comment is blanked.
 */
package com.valvotia.nellakharismakemarin;

final class Audio478809_TrackInfoCallback implements TrackInfoCallback {
	Audio478809_TrackInfoCallback(Audio478809 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		
		this.audio.pendingTrackItem = null;
		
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
		
		this.audio.trackInfoScrollY = 0;
		this.audio.infoDialogPending = true;
		
		this.audio.pendingTrackTask = null;
		
		this.audio.showDialog(2);
	}

	final Audio478809 audio;
	final AudioItem item;
}
