/*
 * Stands in for the recorder box's frame callback (com.qiniu.droidavbox, the maker's capture,
 * encode and mux library, which can't be had here): told of each frame a track gives out.
 */
package com.qiniu.droidavbox.avcapture;

public interface FrameCall<T> {
    void onFrame(T frame);
}
