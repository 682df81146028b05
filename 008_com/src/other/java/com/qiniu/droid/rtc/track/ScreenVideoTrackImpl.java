/*
 * Screen-capture video track that adds no behavior to the local video track; native code
 * constructs it from a track handle.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNScreenVideoTrack;

import org.webrtc.CalledByNative;

public class ScreenVideoTrackImpl extends LocalVideoTrackImpl implements QNScreenVideoTrack {
    @CalledByNative
    public ScreenVideoTrackImpl(long trackNative) {
        super(trackNative);
    }
}
