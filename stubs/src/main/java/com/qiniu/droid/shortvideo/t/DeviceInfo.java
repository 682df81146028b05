// Stands in for the short-video SDK's internal class com.qiniu.droid.shortvideo.t.DeviceInfo.
package com.qiniu.droid.shortvideo.t;

import android.os.Build;

public final class DeviceInfo {

    public static String getDeviceName() {
        return Build.MODEL;
    }
}
