/*
 * Stands in for the recorder box's logger (com.qiniu.droidavbox, the maker's capture, encode and
 * mux library, which can't be had here).
 */
package com.qiniu.droidavbox.avparam;

import android.util.Log;

public class AVLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
