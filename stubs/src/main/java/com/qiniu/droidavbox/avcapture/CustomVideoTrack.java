/*
 * Stand-in for the recorder box's CustomVideoTrack (com.qiniu.droidavbox): a track fed by the
 * caller's frames. Between start and stop each pushed frame goes to the packer it is attached to.
 */
package com.qiniu.droidavbox.avcapture;

import java.util.function.Consumer;

public class CustomVideoTrack implements Track {
    private volatile boolean started;
    private volatile Consumer<VideoFrame> sink;

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public void release() {
        started = false;
        sink = null;
    }

    public void pushVideoFrame(VideoFrame frame) {
        Consumer<VideoFrame> s = sink;
        if (started && s != null && frame != null) {
            s.accept(frame);
        }
    }

    /** Set by HapiAVPackerClient.attachTrack: where the pushed frames go. */
    public void setSink(Consumer<VideoFrame> sink) {
        this.sink = sink;
    }
}
