/*
 * Stand-in for the recorder box's HapiTrackFactory (com.qiniu.droidavbox): makes the tracks.
 */
package com.qiniu.droidavbox.avcapture;

public class HapiTrackFactory {
    public static CustomVideoTrack createCustomVideoTrack() {
        return new CustomVideoTrack();
    }
}
