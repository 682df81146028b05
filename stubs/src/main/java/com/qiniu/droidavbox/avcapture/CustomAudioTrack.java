/*
 * Stands in for the recorder box's custom audio track (com.qiniu.droidavbox, the maker's capture,
 * encode and mux library, which can't be had here): audio the caller pushes. While started, each
 * pushed frame goes to the packer the track is attached to; otherwise it is dropped.
 */
package com.qiniu.droidavbox.avcapture;

public class CustomAudioTrack extends Track {
    private volatile boolean started;

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    /**
     * Named so in the library, though it takes audio.
     */
    public void pushVideoFrame(AudioFrame frame) {
        if (started && frame != null) {
            deliver(frame);
        }
    }
}
