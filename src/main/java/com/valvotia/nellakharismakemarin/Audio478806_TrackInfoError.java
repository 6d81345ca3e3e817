package com.valvotia.nellakharismakemarin;

import android.widget.Toast;

final class Audio478806_TrackInfoError
    implements Runnable
{

    /**
     * Closes dialog 3 and shows a long toast when track info cannot be fetched.
     */
    Audio478806_TrackInfoError(Audio478806 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio478806 owner;
}
