/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.valvotia.nellakharismakemarin;

import android.widget.Toast;

final class Audio478809_TrackInfoError implements Runnable {
	Audio478809_TrackInfoError(Audio478809 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio478809 audio;
}
