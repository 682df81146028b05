/*
 * A hook that a render view calls with org.webrtc frames.
 */
package com.qiniu.droid.rtc;

import org.webrtc.VideoFrame;

public interface QNRenderVideoCallback {
    /**
     * Called on the render thread with each frame before the view draws it.
     */
    void onRenderingFrame(VideoFrame frame);
}
