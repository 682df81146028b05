package com.qiniu.pili.droid.shortvideo.core;

/**
 * Device names (DeviceInfo.getDeviceName()) that read with VideoDecoder instead of
 * VideoDecoderCompat. None is known here.
 */
public final class UnsupportedDeviceList {

    public static final String[] DEVICES = {};

    private UnsupportedDeviceList() {
    }
}
