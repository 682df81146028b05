/*
 * Single-method listener the plugin calls when its screen track signals an interrupt.
 */
package com.qiniu.droid.rtclocalrecord;

public interface InterruptCallBack {
    void onInterrupted();
}
