/*
 * Feeds frames that the app produced itself into the video track, either as an NV21 byte buffer or
 * as a GL texture. The capturer is created by createVideoCapturer, and inputFrame drops every
 * frame until that has happened. An NV21 buffer is wrapped as it is. A texture is first copied to
 * I420 on the texture's own handler. Each frame goes to the capturer's optional sink and then to
 * its capturer observer, and dispose discards the capturer so later input is dropped again.
 */
package com.qiniu.droid.rtc.media;

import android.os.SystemClock;

import com.qiniu.droid.rtc.QNVideoFrame;
import com.qiniu.droid.rtc.QNVideoFrameListener;
import com.qiniu.droid.rtc.screencapture.ScreenVideoCapturer;
import com.qiniu.droid.rtc.model.QNImage;
import com.qiniu.droid.rtc.model.QNTexture;
import com.qiniu.droid.rtc.util.RtcLog;

import java.util.concurrent.TimeUnit;

import org.webrtc.NV21Buffer;
import org.webrtc.TextureBufferImpl;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.YuvConverter;

/**
 * ExternalVideoSource use {@link ExternalVideoSource#inputFrame} to input external captured video frame(texture or nv21 buffer).
 */

public final class ExternalVideoSource extends RTCVideoTrackSource {
    private ScreenVideoCapturer capturer;
    /**
     * Set after the first accepted frame so that only that frame's size, timestamp and texture
     * type are logged.
     */
    private boolean loggedInput;
    /**
     * Sticky: once one frame arrives with a non-positive timestamp, every later frame is stamped
     * from the clock, even if it carries its own time.
     */
    private boolean useWallClock;

    /**
     * The listener receives each pushed frame as NV21 (texture frames after their I420 copy),
     * through the forwarder that also feeds the preview.
     */
    @Override
    public void setVideoFrameListener(QNVideoFrameListener videoFrameListener) {
        mVideoSinkProxy.setFrameListener(videoFrameListener);
    }

    /**
     * Image replacement has no effect on this source; the call leaves the pushed frames untouched.
     */
    @Override
    public void replaceVideoWithImage(QNImage image) {
    }

    /**
     * Input external video frame (texture or nv21 buffer)
     *
     * @param inputFrame {@link QNVideoFrame}, the external video frame
     */
    public void inputFrame(QNVideoFrame inputFrame) {
        if (capturer == null) {
            RtcLog.error("inputVideoFrame error :externalVideoCapturer can't be null!");
            return;
        }
        if (inputFrame == null || (inputFrame.buffer == null && inputFrame.texture == null)) {
            RtcLog.error("inputVideoFrame error : frame data can't be null!");
            return;
        }
        // A zero or negative timestamp switches the source to elapsed-realtime stamps, for example
        // 5000 ms becomes 5,000,000,000 ns.
        if (inputFrame.timestampNs <= 0) {
            useWallClock = true;
        }
        if (!loggedInput) {
            RtcLog.info("input " + inputFrame.width + "x" + inputFrame.height + " ts " + inputFrame.timestampNs
                    + "; texture " + (inputFrame.texture == null ? "null" : inputFrame.texture.type));
            loggedInput = true;
        }

        VideoFrame.Buffer buffer;
        if (inputFrame.buffer != null) {
            buffer = new NV21Buffer(inputFrame.buffer, inputFrame.width, inputFrame.height, null);
        } else {
            // A fresh converter is made for each texture frame and freed below on the texture's
            // handler, where its GL objects live.
            YuvConverter yuvConverter = new YuvConverter();
            VideoFrame.TextureBuffer.Type type = inputFrame.texture.type.equals(QNTexture.TextureType.OES) ?
                    VideoFrame.TextureBuffer.Type.OES : VideoFrame.TextureBuffer.Type.RGB;
            VideoFrame.TextureBuffer tempBuffer = new TextureBufferImpl(inputFrame.width,
                    inputFrame.height, type, inputFrame.texture.id,
                    inputFrame.texture.matrix,
                    inputFrame.texture.handler, yuvConverter, null);
            // The I420 copy must exist before the texture wrapper is released, so the app's
            // texture need not outlive this call.
            buffer = tempBuffer.toI420();
            tempBuffer.release();
            // Runs the release at the front of the texture handler's queue and waits for it, so
            // the converter is freed on its GL thread before inputFrame returns.
            ThreadUtils.invokeAtFrontUninterruptibly(inputFrame.texture.handler, yuvConverter::release);
        }

        VideoFrame video = new VideoFrame(buffer, inputFrame.rotation,
                useWallClock ? TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime()) : inputFrame.timestampNs);
        // videoSink is optional; capturerObserver is always called.
        if (capturer.videoSink != null) {
            capturer.videoSink.onFrame(video);
        }
        // The frame is released once both consumers have seen it; a consumer that keeps it must
        // retain it itself.
        capturer.capturerObserver.onFrameCaptured(video);
        video.release();
    }

    @Override
    public void dispose() {
        super.dispose();
        if (capturer != null) {
            capturer.dispose();
            capturer = null;
        }
    }

    @Override
    VideoCapturer createVideoCapturer() {
        // Created once and reused, so repeated calls return the same capturer that inputFrame
        // pushes to.
        if (capturer == null) {
            capturer = new ScreenVideoCapturer();
        }
        return capturer;
    }

}
