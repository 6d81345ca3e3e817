package com.valvotia.nellakharismakemarin;

import android.widget.Toast;

final class Audio478800_TrackInfoError implements Runnable {
    final Audio478800 owner;

    Audio478800_TrackInfoError(Audio478800 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
