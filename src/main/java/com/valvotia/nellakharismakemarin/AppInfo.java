package com.valvotia.nellakharismakemarin;

import android.content.Context;

/**
 * The app's name.
 */
public final class AppInfo {
    private AppInfo() {
    }

    public static int getAppNameRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int res) {
        return res > 0 ? context.getString(res)
                : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
