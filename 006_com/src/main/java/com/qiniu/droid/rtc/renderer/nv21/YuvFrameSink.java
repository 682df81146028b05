/*
 * Acts as a VideoSink that copies each frame to an optional YUV listener and then forwards the
 * frame to an optional downstream sink. Listener delivery converts the frame through a lazily
 * created Nv21Converter and reports NV21 bytes, the frame size, rotation and timestamp. Forwarding
 * to the target depends on the enabled flag, while listener delivery does not.
 */
package com.qiniu.droid.rtc.renderer.nv21;

import com.qiniu.droid.rtc.QNVideoFrameListener;
import com.qiniu.droid.rtc.QNVideoFrameType;
import com.qiniu.droid.rtc.utils.RtcLogger;

import org.webrtc.NV21Buffer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

public class YuvFrameSink implements VideoSink {

    /**
     * Written by setEnabled without the lock; it gates only forwarding to the target.
     */
    private boolean enabled = true;
    private VideoSink target;
    private Nv21Converter converter;

    private QNVideoFrameListener frameListener;

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        // The listener gets every frame, even when there is no target or forwarding is disabled.
        if (frameListener != null) {
            deliverYuvFrame(frame);
        }
        if (target == null) {
            return;
        }
        if (enabled) {
            target.onFrame(frame);
        }
    }

    public synchronized void setFrameListener(final QNVideoFrameListener callback) {
        this.frameListener = callback;
    }

    public synchronized void setTarget(VideoSink target) {
        RtcLogger.debug("RTCVideoSink", "setTarget()");
        this.target = target;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Dropping the converter frees its cached buffers; a later frame with a listener set creates a
     * new one.
     */
    public synchronized void release() {
        frameListener = null;
        converter = null;
        target = null;
    }

    /**
     * Runs under onFrame's lock, so the converter's shared caches are never used by two frames at
     * once.
     */
    private void deliverYuvFrame(VideoFrame frame) {
        if (converter == null) {
            converter = new Nv21Converter();
        }
        NV21Buffer nv21Buffer = converter.convert(frame.getBuffer());
        frameListener.onYUVFrameAvailable(
                nv21Buffer.getData(),
                QNVideoFrameType.YUV_NV21,
                nv21Buffer.getWidth(),
                nv21Buffer.getHeight(),
                frame.getRotation(),
                frame.getTimestampNs()
        );
    }
}
