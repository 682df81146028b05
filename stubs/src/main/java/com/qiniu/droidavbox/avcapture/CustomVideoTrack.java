/*
 * Stands in for the recorder box's custom video track (com.qiniu.droidavbox, the maker's capture,
 * encode and mux library, which can't be had here): video the caller pushes. While started, each
 * pushed frame goes to the packer the track is attached to; otherwise it is dropped.
 */
package com.qiniu.droidavbox.avcapture;

public class CustomVideoTrack extends Track {
    private volatile boolean started;

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public void release() {
        started = false;
    }

    public void pushVideoFrame(VideoFrame frame) {
        if (started && frame != null) {
            deliver(frame);
        }
    }
}
