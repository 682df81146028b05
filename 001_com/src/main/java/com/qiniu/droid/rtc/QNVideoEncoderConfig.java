/*
 * Holds the encoder's width, height, frame rate and bitrate, set once in the constructor and read
 * by native code.
 */
package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

/**
 * Immutable. The bitrate is in kbps.
 */
public class QNVideoEncoderConfig {
    private final int mWidth;
    private final int mHeight;
    private final int mFrameRate;
    private final int mBitrate;

    /**
     * The values are stored as passed, with no range checks.
     */
    public QNVideoEncoderConfig(int width, int height, int frameRate, int bitrate) {
        mWidth = width;
        mHeight = height;
        mFrameRate = frameRate;
        mBitrate = bitrate;
    }

    /**
     * Native code calls these getters by name, so renaming them breaks it.
     */
    @CalledByNative
    public int getWidth() {
        return mWidth;
    }

    @CalledByNative
    public int getHeight() {
        return mHeight;
    }

    @CalledByNative
    public int getFrameRate() {
        return mFrameRate;
    }

    @CalledByNative
    public int getBitrate() {
        return mBitrate;
    }
}
