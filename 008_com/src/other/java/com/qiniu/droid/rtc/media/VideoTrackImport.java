/*
 * Pushes frames supplied from native code into an external capturer. inputVideoFrame wraps a byte
 * buffer as NV21 or converts a texture to I420, stamps a timestamp, hands the frame to the
 * capturer's observer and releases its own reference. Frames are dropped with an error log when
 * the capturer or the frame data is missing.
 */
package com.qiniu.droid.rtc.media;

import android.os.SystemClock;

import com.qiniu.droid.rtc.Capturers.ExternalSources.ExternalVideoCapturer;
import com.qiniu.droid.rtc.QNVideoFrame;
import com.qiniu.droid.rtc.model.QNImage;
import com.qiniu.droid.rtc.model.QNTexture;
import com.qiniu.droid.rtc.utils.Logger;

import java.util.concurrent.TimeUnit;

import org.webrtc.CalledByNative;
import org.webrtc.NV21Buffer;
import org.webrtc.RendererCommon;
import org.webrtc.TextureBufferImpl;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.YuvConverter;

public class VideoTrackImport extends RTCVideoTrackSource {

    private ExternalVideoCapturer externalCapturer;
    /**
     * Sticky: once any frame arrives with a non-positive timestamp, every later frame is stamped
     * from the system clock instead.
     */
    private boolean useSystemClock;
    private boolean inputLogged;

    @CalledByNative
    public VideoTrackImport() {

    }

    @Override
    final VideoCapturer createCapturer() {
        // Created once and reused until dispose clears it.
        if (null == externalCapturer) {
            externalCapturer = new ExternalVideoCapturer();
        }
        return externalCapturer;
    }

    @Override
    public void replaceVideoWithImage(QNImage image) {
    }

    @Override
    public void dispose() {
        super.dispose();
        if (null != externalCapturer) {
            externalCapturer.dispose();
            externalCapturer = null;
        }
    }

    @CalledByNative
    public void inputVideoFrame(QNVideoFrame frame) {
        if (null == externalCapturer) {
            Logger.error("inputVideoFrame error :" + "externalVideoCapturer can't be null!");
            return;
        }
        if (null == frame || (null == frame.buffer && null == frame.texture)) {
            Logger.error("inputVideoFrame error : frame data can't be null!");
            return;
        }
        if (frame.timestampNs <= 0) {
            useSystemClock = true;
        }
        if (!inputLogged) {
            Logger.info("input " + frame.width + "x" + frame.height + " ts " + frame.timestampNs + "; texture "
                    + (null == frame.texture ? "null" : frame.texture.type));
            inputLogged = true;
        }
        VideoFrame.Buffer buffer;
        if (null != frame.buffer) {
            // A byte buffer takes priority when both a buffer and a texture are present.
            buffer = new NV21Buffer(frame.buffer, frame.width, frame.height, null);
        } else {
            YuvConverter yuvConverter = new YuvConverter();
            VideoFrame.TextureBuffer textureBuffer = new TextureBufferImpl(
                    frame.width, frame.height,
                    frame.texture.type.equals(QNTexture.TextureType.OES) ? VideoFrame.TextureBuffer.Type.OES : VideoFrame.TextureBuffer.Type.RGB,
                    frame.texture.id, RendererCommon.convertMatrixToAndroidGraphicsMatrix(frame.texture.transformMatrix),
                    frame.texture.handler, yuvConverter, null);
            // The texture is converted to I420 right away. The wrapper is then released, and the
            // converter is released on the texture's handler thread ahead of other queued work.
            buffer = textureBuffer.toI420();
            textureBuffer.release();
            ThreadUtils.invokeAtFrontUninterruptibly(frame.texture.handler, yuvConverter::release);
        }
        // elapsedRealtime is in milliseconds and is scaled to nanoseconds, for example 12345 ms
        // becomes 12345000000 ns.
        VideoFrame videoFrame = new VideoFrame(buffer, frame.rotation, useSystemClock ? TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime()) : frame.timestampNs);
        externalCapturer.observer.onFrameCaptured(videoFrame);
        // Releases this method's reference once the observer has handled the frame.
        videoFrame.release();
    }
}
