/*
 * A local video track that renders on a view, sends SEI content with a repeat count and an
 * optional UUID, and hands its frames to a listener.
 */
package com.qiniu.droid.rtc;

public interface QNLocalVideoTrack extends QNLocalTrack {
    void play(QNRenderView renderView);

    void sendSEI(String content, int repeatCount);

    void sendSEI(String content, byte[] uuid, int repeatCount);

    void setVideoFrameListener(QNVideoFrameListener videoFrameListener);
}
