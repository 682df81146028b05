/*
 * Video sink that hands each incoming frame to an optional NV21 listener, then to a downstream
 * sink, and fires a first-frame callback once. onFrame and the setters share locked state, and
 * release detaches the listener, converter and target.
 */
package com.qiniu.droid.rtc.renderer.sink;

import com.qiniu.droid.rtc.QNVideoFrameListener;
import com.qiniu.droid.rtc.QNVideoFrameType;
import com.qiniu.droid.rtc.util.Logger;

import org.webrtc.NV21Buffer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

public class VideoFrameForwarder implements VideoSink {
    private final String TAG = "RTCVideoSink";
    private boolean forwardEnabled = true;
    private boolean firstFrameNotified = false;
    private boolean frameSinceTarget = false;

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        // The listener is fed before the target check, so it still receives frames while no target
        // is set.
        if (frameListener != null) {
            deliverYuvFrame(frame);
        }

        if (null == target) {
            return;
        }

        // Disabling forwarding still lets the first-frame callback fire below.
        if (forwardEnabled) {
            target.onFrame(frame);
        }

        if (!frameSinceTarget) {
            frameSinceTarget = true;
        }

        // The flag is never cleared, so the callback fires at most once per instance, on the first
        // frame seen with a target present.
        if (!firstFrameNotified) {
            firstFrameNotified = true;
            if (callback != null) {
                callback.onFirstFrame();
            }
        }
    }

    public interface FirstFrameCallback {
        void onFirstFrame();
    }

    private FirstFrameCallback callback;
    private QNVideoFrameListener frameListener;
    private FrameBufferConverter converter;

    public synchronized void setFrameListener(QNVideoFrameListener frameListener) {
        this.frameListener = frameListener;
    }


    private VideoSink target;

    public synchronized void setTarget(VideoSink target) {
        Logger.i(TAG, "setTarget()");
        this.target = target;
        if (target != null) {
            // Only a non-null target resets this flag, and clearing the target leaves it as it
            // was.
            frameSinceTarget = false;
        }
    }


    /**
     * Not synchronized, unlike the other setters, so onFrame may not see the new value
     * immediately.
     */
    public void setForwardEnabled(boolean forwardEnabled) {
        this.forwardEnabled = forwardEnabled;
    }

    public synchronized void release() {
        frameListener = null;
        converter = null;
        target = null;
    }

    private void deliverYuvFrame(VideoFrame frame) {
        // The converter is created lazily on the first delivered frame and recreated here after
        // release nulls it.
        if (converter == null) {
            converter = new FrameBufferConverter();
        }
        NV21Buffer nv21Buffer = converter.convert(frame.getBuffer());
        frameListener.onYUVFrameAvailable(nv21Buffer.getData(), QNVideoFrameType.YUV_NV21,
                nv21Buffer.getWidth(), nv21Buffer.getHeight(),
                frame.getRotation(), frame.getTimestampNs());
    }
}
