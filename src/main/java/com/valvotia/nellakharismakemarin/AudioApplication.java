package com.valvotia.nellakharismakemarin;

import android.app.Application;

/**
 * The application, kept for the static helpers that take no context.
 */
public class AudioApplication extends Application {
    static AudioApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Null until onCreate runs, so static helpers must not run earlier.
        instance = this;
    }
}
