/*
 * Video sink that reports the arrival time of each incoming frame to an optional listener, and
 * passes the frame on to a settable target only while enabled. onFrame and setTarget share the
 * object lock, so the target cannot change while a frame is being delivered; setEnabled and
 * setFrameListener write without that lock.
 */
package com.qiniu.droid.rtc.renderer.sink;

import com.qiniu.droid.rtc.util.Logger;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

public class GatedVideoSink implements VideoSink {

    private boolean enabled = true;
    private VideoSink target;
    private FrameListener frameListener;

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        // The listener is told about the frame before the target and enabled checks, so it sees
        // frames even when nothing is drawn.
        if (frameListener != null) {
            frameListener.onFrameRendered(System.currentTimeMillis());
        }
        if (target == null) {
            return;
        }
        if (enabled) {
            target.onFrame(frame);
        }
    }

    public synchronized void setTarget(VideoSink target) {
        Logger.info("RTCVideoSink", "setTarget()");
        this.target = target;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public interface FrameListener {

        void onFrameRendered(long renderTs);
    }

    public void setFrameListener(FrameListener frameListener) {
        this.frameListener = frameListener;
    }
}
