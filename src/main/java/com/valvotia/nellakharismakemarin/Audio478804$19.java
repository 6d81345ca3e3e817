package com.valvotia.nellakharismakemarin;

import android.widget.Toast;

final class Audio478804$19 implements Runnable {
    final Audio478804 owner;

    Audio478804$19(Audio478804 audio478804) {
        this.owner = audio478804;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
