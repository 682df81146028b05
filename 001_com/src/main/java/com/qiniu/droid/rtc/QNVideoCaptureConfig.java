/*
 * Holds a capture width, height and frame rate that native code reads back through the getters.
 */
package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

/**
 * Immutable camera capture size and frame rate.
 */
public class QNVideoCaptureConfig {
    private final int mWidth;
    private final int mHeight;
    private final int mFrameRate;

    public QNVideoCaptureConfig(int width, int height, int frameRate) {
        // The values are stored as passed, with no range checks.
        mWidth = width;
        mHeight = height;
        mFrameRate = frameRate;
    }

    /**
     * Annotated for native calls, so these getter names must not change.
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
}
