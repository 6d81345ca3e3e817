package com.valvotia.nellakharismakemarin;

/**
 * Fallback when track info is not fetched: shows the info dialog with only the item's own title
 * and description.
 */
final class Audio478796_ShowItemInfo implements Runnable
{
	final Audio478796 owner;
	final AudioItem item;

	Audio478796_ShowItemInfo(final Audio478796 owner, final AudioItem item) {
		this.owner = owner;

		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.pendingItem = null;
		this.owner.trackInfoTask = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
