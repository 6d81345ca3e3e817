package com.valvotia.nellakharismakemarin;

/**
 * Fallback when no track info can be fetched: shows dialog 2 with only the title and URL filled
 * in.
 */
final class Audio478809$18 implements Runnable {
	Audio478809$18(Audio478809 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		
		Audio478809.access$5300(this.audio);
		
		Audio478809.access$5500(this.audio);
		
		this.audio.infoTitle = this.item.title;
		
		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";
		this.audio.infoYear = "";
		
		this.audio.infoComment = "";
		
		this.audio.infoUrl = this.item.url;
		
		Audio478809.access$5100(this.audio);
		this.audio.infoDialogPending = true;
		
		this.audio.showDialog(2);
	}

	final Audio478809 audio;
	final AudioItem item;
}
