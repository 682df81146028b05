/*
 * Abstract base for video sources. It keeps the app context, the peer connection factory and a
 * track name for its subclasses, and leaves the source type, role changes and track creation to
 * them.
 */
package com.qiniu.droid.rtc.source;

import android.content.Context;

import com.qiniu.droid.rtc.QNSourceType;

import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnectionFactory;

public abstract class VideoSourceBase {

    public enum Role {
        ENGINE,
        PRODUCER
    }

    Context appContext;
    PeerConnectionFactory peerConnectionFactory;
    /**
     * VideoCaptureSource uses this as the tag for its log lines.
     */
    String trackName;

    VideoSourceBase(String trackName, Context appContext, PeerConnectionFactory factory) {
        this.trackName = trackName;
        this.appContext = appContext;
        this.peerConnectionFactory = factory;
    }

    public abstract QNSourceType getSourceType();

    public abstract void setRole(Role r);

    public abstract MediaStreamTrack createVideoTrack(String trackId);
}
