package com.valvotia.nellakharismakemarin;

import android.widget.Toast;

final class Audio478806$19
    implements Runnable
{

    /**
     * Closes dialog 3 and shows a long toast when track info cannot be fetched.
     */
    Audio478806$19(Audio478806 audio478806)
    {
        this$0 = audio478806;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio478806 this$0;
}
