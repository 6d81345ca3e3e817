package com.valvotia.nellakharismakemarin;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it shows no ad and hides the
 * screen's ad container.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) container.setVisibility(View.GONE);
    }

    public static void onActivityRestart() {
    }
}
