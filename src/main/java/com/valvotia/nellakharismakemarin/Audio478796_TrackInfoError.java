package com.valvotia.nellakharismakemarin;

import android.widget.Toast;

/**
 * Removes the progress dialog and tells the user that track info could not be fetched.
 */
final class Audio478796_TrackInfoError implements Runnable
{
	final Audio478796 owner;

	Audio478796_TrackInfoError(final Audio478796 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
