// Stands in for the short-video SDK's internal class com.qiniu.droid.shortvideo.t.Logger: one
// instance a module, writing to Android's log.
package com.qiniu.droid.shortvideo.t;

import android.util.Log;

public final class Logger {
    public static final Logger READER = new Logger("ShortVideo-Reader");

    private final String module;

    private Logger(String module) {
        this.module = module;
    }

    public void info(String tag, String msg) {
        Log.i(module, tag + ": " + msg);
    }

    public void error(String tag, String msg) {
        Log.e(module, tag + ": " + msg);
    }
}
