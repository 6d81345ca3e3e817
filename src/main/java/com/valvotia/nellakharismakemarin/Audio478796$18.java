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
		Audio478796.access$5300(this.this$0);
		Audio478796.access$5500(this.this$0);
		this.this$0.infoTitle = this.item.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoDetails = "";
		this.this$0.infoComment = "";
		this.this$0.infoDescription = this.item.description;
		Audio478796.access$5100(this.this$0);
		this.this$0.infoDialogRequested = true;
		this.this$0.showDialog(2);
	}
}
