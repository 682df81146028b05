/*
 * Receives camera capture start, stop and errors, and may choose the capture size and frame rate
 * from the offered lists when the camera opens.
 */
package com.qiniu.droid.rtc;

import org.webrtc.Size;

import java.util.List;

public interface QNCameraEventListener {
    void onCaptureStarted();

    void onCaptureStopped();

    void onError(int errorCode, String errorMessage);

    /**
     * @return {width, height, fps} chosen from the offered sizes and frame rates, or null to keep
     * the configured capture size
     */
    int[] onCameraOpened(List<Size> sizes, List<Integer> frameRates);
}
