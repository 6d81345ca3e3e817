package com.valvotia.nellakharismakemarin;

/**
 * Fallback when track info is not fetched: shows the info dialog with only the item's own title
 * and description.
 */
final class Audio478796$18 implements Runnable
{
	final Audio478796 this$0;
	final AudioItem item;

	Audio478796$18(final Audio478796 audio478796, final AudioItem item) {
		this.this$0 = audio478796;

		this.item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.pendingItem = null;
		this.this$0.trackInfoTask = null;
		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
