package com.valvotia.nellakharismakemarin;

import android.content.Context;

/**
 * The player settings of the app.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * @return the stored player type, STREAM when none is stored
     */
    public static PlayerType getPlayerType(Context context) {
        // A missing preference falls back to STREAM, so an unset preference never throws here.
        String name = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name is not a PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
