/*
 * Lets a component watch when capture starts and stops, and see every frame the camera source
 * produces.
 */
package com.qiniu.droid.rtc.core;

import org.webrtc.VideoFrame;

/**
 * Told by the camera source when capture starts and stops, and handed each captured frame before
 * it goes on to the listener, the preview and the encoder.
 */
public interface VideoCaptureObserver {
    void onCaptureStarted();

    void onCaptureStopped();

    void onFrame(VideoFrame frame);
}
