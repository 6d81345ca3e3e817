/*
 * Clears the pending track request, fills the info fields with only the item's title and URL while
 * blanking artist, album, year and comment, then removes dialog 3 and shows dialog 2.
 */
package com.valvotia.nellakharismakemarin;

final class Audio478809_ShowItemInfo implements Runnable {
	Audio478809_ShowItemInfo(Audio478809 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		
		this.audio.pendingTrackItem = null;
		
		this.audio.pendingTrackTask = null;
		
		this.audio.infoTitle = this.item.title;
		
		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";
		this.audio.infoYear = "";
		
		this.audio.infoComment = "";
		
		this.audio.infoUrl = this.item.url;
		
		this.audio.trackInfoScrollY = 0;
		this.audio.infoDialogPending = true;
		
		this.audio.showDialog(2);
	}

	final Audio478809 audio;
	final AudioItem item;
}
