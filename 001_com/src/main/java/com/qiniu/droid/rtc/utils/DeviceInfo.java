/*
 * Static getters for the app and device details that QoS events report, mostly forwarding to
 * SystemUtils, plus an id kept per install and a one-day age check.
 */
package com.qiniu.droid.rtc.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.qiniu.droid.rtc.util.SystemUtils;

import java.util.Random;

/**
 * The device and app facts the QoS events carry.
 */
public final class DeviceInfo {
    /**
     * volatile, so a value set on one thread is seen by readers on another.
     */
    private static volatile boolean audioDeviceAvailable;

    /**
     * Whether the audio device last selected is one the system has.
     */
    public static void setAudioDeviceAvailable(boolean available) {
        audioDeviceAvailable = available;
    }

    public static String getAppVersion(Context context) {
        return SystemUtils.getVersionName(context);
    }

    public static String getBundleId(Context context) {
        // Same value as getPackageName.
        return SystemUtils.getPackageName(context);
    }

    public static String getPackageName(Context context) {
        return SystemUtils.getPackageName(context);
    }

    /**
     * A random id kept in the private "rtc_qos" preferences under SDK_ID, so it stays the same
     * across launches until the app data is cleared.
     */
    public static String getDeviceId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("rtc_qos", Context.MODE_PRIVATE);
        String sdkId = preferences.getString("SDK_ID", null);
        if (sdkId == null) {
            // Current milliseconds joined as text with a random 0–998, not added; apply writes the
            // preference asynchronously.
            sdkId = System.currentTimeMillis() + "" + new Random().nextInt(999);
            preferences.edit().putString("SDK_ID", sdkId).apply();
        }
        return sdkId;
    }

    public static String getDeviceModel() {
        return SystemUtils.getDeviceName();
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * True when the time (ms since the epoch) lies more than a day back, so a saved feature file
     * that old is no longer uploaded.
     */
    public static boolean isExpired(long timeMs) {
        // 24L makes the arithmetic long; exactly one day back is not expired, and neither is a
        // future time.
        return System.currentTimeMillis() - timeMs > 24L * 60 * 60 * 1000;
    }
}
