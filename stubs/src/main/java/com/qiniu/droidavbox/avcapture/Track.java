/*
 * Stands in for the recorder box's track base class (com.qiniu.droidavbox, the maker's capture,
 * encode and mux library, which can't be had here): a source of frames. The packer a track is
 * attached to takes its frames through an output.
 */
package com.qiniu.droidavbox.avcapture;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Track {
    private final List<FrameCall<Object>> outputs = new CopyOnWriteArrayList<>();

    public void addOutput(FrameCall<Object> output) {
        outputs.add(output);
    }

    public void removeOutput(FrameCall<Object> output) {
        outputs.remove(output);
    }

    protected void deliver(Object frame) {
        for (FrameCall<Object> output : outputs) {
            output.onFrame(frame);
        }
    }
}
