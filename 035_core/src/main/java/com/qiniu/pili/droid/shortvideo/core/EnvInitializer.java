package com.qiniu.pili.droid.shortvideo.core;

import android.content.Context;

/**
 * Sets up the short-video environment before a reader runs. The reader needs nothing beyond
 * Android's media and GL classes, so there is nothing to set up yet.
 */
public final class EnvInitializer {

    private EnvInitializer() {
    }

    public static void init(Context context) {
    }
}
