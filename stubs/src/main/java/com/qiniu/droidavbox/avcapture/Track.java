/*
 * Stand-in for the recorder box's Track (com.qiniu.droidavbox, the maker's capture/encode/mux
 * library, which can't be had here): what HapiAVPackerClient.attachTrack takes.
 */
package com.qiniu.droidavbox.avcapture;

public interface Track {
}
