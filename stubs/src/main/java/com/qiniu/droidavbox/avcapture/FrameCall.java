/*
 * Stands in for the recorder box's frame callback (com.qiniu.droidavbox, the maker's capture,
 * encode and mux library, which can't be had here).
 */
package com.qiniu.droidavbox.avcapture;

/**
 * Told of each frame a track gives out.
 */
public interface FrameCall<T> {
    void onFrame(T frame);
}
