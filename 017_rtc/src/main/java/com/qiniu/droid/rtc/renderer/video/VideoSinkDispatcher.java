/*
 * Passes each incoming video frame to every registered data callback, then to one target sink, and
 * fires a first-frame listener once. onFrame, the callback methods and setTarget share the
 * object's lock. So a callback change or target swap never interleaves with a frame being
 * dispatched. Forwarding to the target can be paused without detaching it.
 */
package com.qiniu.droid.rtc.renderer.video;

import com.qiniu.droid.rtc.QNVideoDataCallback;
import com.qiniu.droid.rtc.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

public class VideoSinkDispatcher implements VideoSink {
    /**
     * Fires on the first frame that arrives while a target is set.
     */
    public static interface FirstFrameListener {
        public void onFirstFrame();
    }

    private VideoSink target;
    private List<QNVideoDataCallback> callbacks = new ArrayList<>();
    /**
     * When false, frames still reach the callbacks and still count for the first-frame notice, but
     * they skip the target.
     */
    private boolean forwardEnabled = true;
    private FirstFrameListener firstFrameListener;
    private boolean firstFrameNotified = false;
    private boolean hasFrameSinceTarget = false;

    @Override
    public synchronized void onFrame(VideoFrame frame) {

        // Callbacks get every frame, even with no target set or forwarding turned off.
        for (QNVideoDataCallback callback : callbacks) {
            callback.onVideoDataAvailable(frame);
        }

        // With no target, processing stops here, so the first-frame listener waits until a target
        // exists.
        if (target == null) {
            return;
        }

        if (forwardEnabled) {
            target.onFrame(frame);
        }

        if (!hasFrameSinceTarget) {
            hasFrameSinceTarget = true;
        }
        // This flag is never reset, so setting a new target does not fire the listener again.
        if (!firstFrameNotified) {
            firstFrameNotified = true;
            if (firstFrameListener != null) {
                firstFrameListener.onFirstFrame();
            }
        }
    }

    public synchronized void addCallback(QNVideoDataCallback callback) {
        callbacks.add(callback);
    }

    public synchronized void removeCallback(QNVideoDataCallback callback) {
        callbacks.remove(callback);
    }

    public synchronized void setTarget(VideoSink target) {
        Logger.info("RTCVideoSink", "setTarget()");
        this.target = target;
        // Only a non-null target resets this flag. Passing null leaves it as it was.
        if (target != null) {
            hasFrameSinceTarget = false;
        }
    }

    public void setForwardEnabled(boolean forwardEnabled) {
        this.forwardEnabled = forwardEnabled;
    }

    public void setFirstFrameListener(FirstFrameListener firstFrameListener) {
        this.firstFrameListener = firstFrameListener;
    }
}
