package com.valvotia.nellakharismakemarin;

import android.widget.Toast;

/**
 * Removes the progress dialog and tells the user that track info could not be fetched.
 */
final class Audio478796$19 implements Runnable
{
	final Audio478796 this$0;

	Audio478796$19(final Audio478796 audio478796) {
		this.this$0 = audio478796;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
