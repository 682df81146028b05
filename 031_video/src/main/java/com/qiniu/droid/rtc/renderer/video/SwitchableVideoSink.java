/*
 * Forwards frames to a replaceable downstream sink, logging and dropping them when no sink is set
 * and skipping them while disabled; onFrame and setTarget share the object lock.
 */
package com.qiniu.droid.rtc.renderer.video;

import org.webrtc.Logging;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

public class SwitchableVideoSink implements VideoSink {

    private VideoSink target;
    private boolean enabled = true;

    @Override
    synchronized public void onFrame(VideoFrame frame) {
        // The null check comes before the enabled check, so frames are logged as dropped even
        // while disabled.
        if (target == null) {
            Logging.e("RTCVideoSink", "Dropping frame in render because mTarget is null.");
            return;
        }

        if (enabled) {
            target.onFrame(frame);
        }
    }

    synchronized public void setTarget(VideoSink target) {
        this.target = target;
    }

    public VideoSink getTarget() {
        return target;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
