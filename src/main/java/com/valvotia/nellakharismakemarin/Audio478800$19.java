package com.valvotia.nellakharismakemarin;

import android.widget.Toast;

final class Audio478800$19 implements Runnable {
    final Audio478800 owner;

    Audio478800$19(Audio478800 audio478800) {
        this.owner = audio478800;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
