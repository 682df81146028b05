/*
 * Forwards each incoming video frame to a replaceable target sink and, when a frame listener is
 * set, also hands that listener an NV21 copy with the frame's size, rotation and timestamp.
 * Listener delivery runs first and does not depend on a target. Sink forwarding needs a non-null
 * target and the enabled flag. The first-frame callback fires once, on the first frame that
 * arrives while a target is set.
 */
package com.qiniu.droid.rtc.renderer.nv21;

import com.qiniu.droid.rtc.logging.Logger;
import com.qiniu.droid.rtc.QNVideoFrameListener;
import com.qiniu.droid.rtc.QNVideoFrameType;

import org.webrtc.NV21Buffer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Forwards frames to a target sink and optionally delivers NV21 copies to a frame listener.
 */
public class VideoFrameForwarder implements VideoSink {

    private QNVideoFrameListener frameListener;
    private VideoSink sink;
    private Nv21Converter nv21Converter;
    private boolean enabled = true;
    private FirstFrameCallback callback;
    private boolean firstFrameNotified = false;
    private boolean hasFrame = false;

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        // This runs before the null-target check, so a listener still receives converted frames
        // while no target is attached.
        if (frameListener != null) {
            deliverFrame(frame);
        }
        if (sink == null) {
            return;
        }
        if (enabled) {
            sink.onFrame(frame);
        }

        if (!hasFrame) {
            hasFrame = true;
        }
        // The flag is never cleared, not even by setTarget, so the callback fires at most once per
        // instance; frames that arrive with a null target never reach this point.
        if (!firstFrameNotified) {
            firstFrameNotified = true;
            if (callback != null) {
                callback.onFirstFrame();
            }
        }
    }

    public synchronized void setFrameListener(QNVideoFrameListener frameListener) {
        this.frameListener = frameListener;
    }

    public synchronized void setTarget(VideoSink target) {
        Logger.i("RTCVideoSink", "setTarget()");
        this.sink = target;
        if (this.sink != null) {
            hasFrame = false;
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setCallback(FirstFrameCallback callback) {
        this.callback = callback;
    }

    private void deliverFrame(VideoFrame frame) {
        // The converter is created on the first listener frame and then reused, so its buffers
        // carry over from one frame to the next.
        if (nv21Converter == null) {
            nv21Converter = new Nv21Converter();
        }
        NV21Buffer nv21 = nv21Converter.convert(frame.getBuffer());
        frameListener.onYUVFrameAvailable(nv21.getData(), QNVideoFrameType.YUV_NV21, nv21.getWidth(), nv21.getHeight(),
            frame.getRotation(), frame.getTimestampNs());
    }

    public interface FirstFrameCallback {
        void onFirstFrame();
    }
}
