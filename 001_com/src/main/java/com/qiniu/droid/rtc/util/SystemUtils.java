/*
 * Static helpers for device and app information, log-ready text, DNS setup and bitmap loading.
 * getDeviceName joins manufacturer or brand with the model through validModelName and sanitize;
 * the bitmap decoders read image bounds first, get a sample size from calculateSampleSize, then
 * decode again, and bitmapToBuffer copies ARGB pixels into a direct buffer.
 */
package com.qiniu.droid.rtc.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import com.qiniu.android.dns.DnsManager;
import com.qiniu.android.dns.IResolver;
import com.qiniu.android.dns.NetworkInfo;
import com.qiniu.android.dns.http.DnspodFree;
import com.qiniu.android.dns.local.Resolver;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * 一些系统信息获取方法
 */
public final class SystemUtils {
    /**
     * 检测是否为真
     *
     * @param condition
     */
    public static void checkCondition(boolean condition) {
        // Throws AssertionError, an Error, so catch blocks for Exception do not stop it.
        if (!condition) {
            throw new AssertionError("Expected condition to be true");
        }
    }

    /**
     * 格式化成可以输出到log的String
     *
     * @param unsanitizedText
     * @return String
     */
    private static String sanitize(String unsanitizedText) {
        StringBuilder sb = new StringBuilder();
        int len = unsanitizedText.length();
        for (int i = 0; i < len; i++) {
            char c = unsanitizedText.charAt(i);
            // Keeps only printable ASCII 32 to 126, dropping control and non-ASCII characters:
            // "Café\n" becomes "Caf".
            if (c <= 31 || c >= 127) {
                continue;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Returns null when the lower-cased name starts with any listed prefix or the lower-cased
     * model already contains it, so the device name does not repeat it; otherwise returns the name
     * in its original case.
     */
    private static String validModelName(String brandOrManufacturer, String model) {
        String brandOrManufacturer2 = brandOrManufacturer.toLowerCase(Locale.ENGLISH);
        return (brandOrManufacturer2.startsWith("unknown")
                || brandOrManufacturer2.startsWith("alps")
                || brandOrManufacturer2.startsWith("android")
                || brandOrManufacturer2.startsWith("sprd")
                || brandOrManufacturer2.startsWith("spreadtrum")
                || brandOrManufacturer2.startsWith("rockchip")
                || brandOrManufacturer2.startsWith("wondermedia")
                || brandOrManufacturer2.startsWith("mtk")
                || brandOrManufacturer2.startsWith("mt65")
                || brandOrManufacturer2.startsWith("nvidia")
                || brandOrManufacturer2.startsWith("brcm")
                || brandOrManufacturer2.startsWith("marvell")
                || model.toLowerCase(Locale.ENGLISH).contains(brandOrManufacturer2))
                ? null
                : brandOrManufacturer;
    }

    /**
     * 获取当前系统信息
     *
     * @return String
     */
    public static String getSystemInfo() {
        String systemInfo = "os version:" + Build.VERSION.RELEASE
                + ", Android SDK_INT:" + Build.VERSION.SDK_INT
                + ", SoC Hardware:" + Build.HARDWARE;
        // trim runs before sanitize, so inner control characters are removed while spaces stay.
        return sanitize(systemInfo.trim());
    }

    /**
     * 获取当前Android设备名称
     *
     * @return String
     */
    public static String getDeviceName() {
        String model = android.os.Build.MODEL.trim();
        String manufacturer = validModelName(android.os.Build.MANUFACTURER.trim(), model);
        // isEmpty covers both the null from validModelName and an empty MANUFACTURER, falling back
        // to BRAND.
        if (TextUtils.isEmpty(manufacturer)) {
            manufacturer = validModelName(android.os.Build.BRAND.trim(), model);
        }
        if (manufacturer == null) {
            manufacturer = "";
        } else {
            manufacturer += " ";
        }

        // Example: MANUFACTURER Xiaomi with MODEL MI 8 gives "Xiaomi MI 8", then "Xiaomi_MI_8";
        // MODEL Xiaomi Mi 8 rejects the manufacturer, and BRAND too if it is xiaomi, giving
        // "Xiaomi_Mi_8".
        model = sanitize(manufacturer + model);
        model = model.replace(" ", "_");

        return model;
    }

    public static String getPackageName(Context context) {
        try {
            // A missing package yields an empty string instead of an exception; getVersionName
            // does the same.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * 获取DnsManager对象
     *
     * @return DnsManager
     */
    public static DnsManager createDnsManager() {
        // Declared outside the try so the resolver array below can reference it after the try
        // ends.
        Resolver resolver = null;

        try {
            resolver = new Resolver(InetAddress.getByName("223.5.5.5"), 3);
        } catch (IOException e) {
            e.printStackTrace();
        }

        DnspodFree free = new DnspodFree("119.29.29.29", 3);

        IResolver[] resolvers = new IResolver[]{resolver, free};
        return new DnsManager(NetworkInfo.normal, resolvers);
    }

    /**
     * 计算静态图采样
     *
     * @param width
     * @param height
     * @param reqWidth
     * @param reqHeight
     * @return int
     */
    private static int calculateSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int sampleSize;

        // Compares aspect ratios and divides along the relatively wider side: 1920x1080 to 640x480
        // has 1.78 > 1.33, so 1920 / 640 = 3; integer division truncates, and a source smaller
        // than the request gives 0.
        if ((float) width / (float) height > (float) reqWidth / (float) reqHeight) {
            sampleSize = width / reqWidth;
        } else {
            sampleSize = height / reqHeight;
        }

        return sampleSize;
    }

    /**
     * 获取资源解码图像
     *
     * @param res
     * @param resId
     * @param reqWidth
     * @param reqHeight
     * @return Bitmap
     */
    public static Bitmap decodeSampledResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options op = null;

        // Non-positive requested sizes leave op null, so the resource decodes at full size.
        if (reqWidth > 0 && reqHeight > 0) {
            op = new BitmapFactory.Options();
            // The first pass fills only outWidth and outHeight without allocating pixels; the
            // second decodes with the computed sample size.
            op.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(res, resId, op);

            op.inScaled = true;
            op.inJustDecodeBounds = false;
            op.inSampleSize = calculateSampleSize(op.outWidth, op.outHeight, reqWidth, reqHeight);
        }

        return BitmapFactory.decodeResource(res, resId, op);
    }

    /**
     * 获取File解码图像
     *
     * @param path
     * @param reqWidth
     * @param reqHeight
     * @return Bitmap
     */
    public static Bitmap decodeSampledFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options op = null;
        if (reqWidth > 0 && reqHeight > 0) {
            op = new BitmapFactory.Options();
            op.inJustDecodeBounds = true;
            // Same two-pass decode as for resources, reading the file twice.
            BitmapFactory.decodeFile(path, op);

            op.inJustDecodeBounds = false;
            op.inScaled = true;
            op.inSampleSize = calculateSampleSize(op.outWidth, op.outHeight, reqWidth, reqHeight);
        }

        return BitmapFactory.decodeFile(path, op);
    }

    /**
     * Scale bitmap
     *
     * @param src
     * @param width
     * @param height
     * @return src
     */
    public static Bitmap scaleBitmap(Bitmap src, int width, int height) {
        // Non-positive sizes return the source bitmap itself, not a copy.
        return (width > 0 && height > 0) ?
                Bitmap.createScaledBitmap(src, width, height, true) : src;
    }

    /**
     * 解码成Buffer对象
     *
     * @param bmp Bitmap
     * @return ByteBuffer
     */
    public static ByteBuffer bitmapToBuffer(Bitmap bmp) {
        // Four bytes per pixel, sized for ARGB_8888; other configs get a zero-filled buffer of the
        // same size at position 0.
        ByteBuffer buffer = ByteBuffer.allocateDirect(bmp.getWidth() * bmp.getHeight() * 4);

        buffer.order(ByteOrder.LITTLE_ENDIAN);

        if (bmp.getConfig() == Bitmap.Config.ARGB_8888) {
            bmp.copyPixelsToBuffer(buffer);
            // copyPixelsToBuffer advances the position, so it is reset for readers starting at
            // byte 0.
            buffer.position(0);
        }

        return buffer;
    }
}
