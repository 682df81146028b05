/*
 * Acts as a VideoSink that gives each incoming frame first to an optional listener as NV21 bytes,
 * then passes the original frame to an optional target. Frames that are not already NV21 are
 * copied to packed I420 and then interleaved into NV21, using direct, heap and array buffers that
 * are kept in one FrameBuffers object and reused from frame to frame. Every public method is
 * synchronized on the instance, so the listener, target and buffers cannot change while a frame is
 * being handled. reset drops all three; the next frame that reaches a listener allocates fresh
 * buffers.
 */
package com.qiniu.droid.rtc.renderer.relay;

import com.qiniu.droid.rtc.QNVideoFrameListener;
import com.qiniu.droid.rtc.QNVideoFrameType;
import com.qiniu.droid.rtc.util.RtcLog;

import java.nio.ByteBuffer;

import org.webrtc.NV21Buffer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.YuvHelper;

public final class VideoFrameRelay implements VideoSink {
    private VideoSink target;
    private QNVideoFrameListener frameListener;
    /**
     * Controls only whether frames go on to the target; the listener still gets frames while this
     * is false.
     */
    public boolean enabled = true;
    private boolean frameReceived = false;
    private boolean sentToTarget = false;

    /**
     * The listener conversion runs before the target check, so the listener gets frames even when
     * no target is set.
     */
    @Override
    public synchronized void onFrame(VideoFrame videoFrame) {
        VideoFrame.Buffer buff = videoFrame.getBuffer();
        if (null != frameListener) {
            if (buffer == null) {
                buffer = new FrameBuffers();
            }
            NV21Buffer nv21Buffer = buffers(buff, buffer);

            frameListener.onYUVFrameAvailable(nv21Buffer.getData(), QNVideoFrameType.YUV_NV21,
                nv21Buffer.getWidth(), nv21Buffer.getHeight(), videoFrame.getRotation(),
                videoFrame.getTimestampNs());
        }

        if (target == null) {
            return;
        }

        if (enabled) {
            target.onFrame(videoFrame);
        }

        // Set for any frame that arrives while a target is present, whether or not enabled let it
        // through; setTarget clears it for each new non-null target.
        if (!sentToTarget) {
            sentToTarget = true;
        }

        if (!frameReceived) {
            frameReceived = true;
        }

    }

    private FrameBuffers buffer;

    public synchronized void setFrameListener(QNVideoFrameListener frameListener) {
        this.frameListener = frameListener;
    }

    /**
     * NV21 input is returned unchanged. origin is true only when toI420 made a new buffer, which
     * this method owns and must release. An input that was already I420 belongs to the caller and
     * is not released.
     */
    private NV21Buffer buffers(VideoFrame.Buffer src, FrameBuffers fb) {
        if (src instanceof NV21Buffer) {
            return (NV21Buffer) src;
        } else {
            VideoFrame.I420Buffer i420;

            boolean origin;

            if (src instanceof VideoFrame.I420Buffer) {
                i420 = (VideoFrame.I420Buffer) src;
                origin = false;
            } else {
                i420 = src.toI420();
                origin = true;
            }

            // Example: 640x480 gives 307200 luma bytes plus 2 x 76800 chroma bytes = 460800.
            int requiredSize = src.getWidth() * src.getHeight() * 3 / 2;

            // rotate to 0 degree: I420P
            if (fb.i420ByteBuffer == null || fb.i420ByteBuffer.capacity() <= requiredSize) {
                fb.i420ByteBuffer = ByteBuffer.allocateDirect(requiredSize);
            }

            // A 0-degree rotation copies the strided planes into fb.i420ByteBuffer as packed
            // planes laid out one after another: Y, then U, then V.
            YuvHelper.I420Rotate(i420.getDataY(), i420.getStrideY(), i420.getDataU(), i420.getStrideU(),
                    i420.getDataV(), i420.getStrideV(), fb.i420ByteBuffer,
                    i420.getWidth(), i420.getHeight(), 0);

            // Safe to release here because the pixel data has already been copied into fb.
            if (origin) {
                i420.release();
            }

            fb.i420ByteBuffer.rewind();

            // I420P to NV21: the I420 buffer is direct (no backing array), so it is read through
            // the buffer; the NV21 buffer is a heap buffer whose array is written.

            if (fb.nv21ByteBuffer == null || fb.nv21ByteBuffer.capacity() <= requiredSize) {
                fb.nv21ByteBuffer = ByteBuffer.allocate(requiredSize);
            }

            I420To(fb.i420ByteBuffer, fb.nv21ByteBuffer.array(), src.getWidth(), src.getHeight());

            fb.nv21ByteBuffer.rewind();

            // copy the NV21 data out of the reusable buffer
            if (fb.nv21Data == null || fb.nv21Data.length != requiredSize) {
                fb.nv21Data = new byte[requiredSize];
            }
            fb.nv21ByteBuffer.position(0);
            // The limit equals the array length, so get copies exactly requiredSize bytes.
            fb.nv21ByteBuffer.limit(fb.nv21Data.length);
            fb.nv21ByteBuffer.get(fb.nv21Data);

            // The release callback is null because the array belongs to fb, not to the returned
            // buffer.
            return new NV21Buffer(fb.nv21Data, src.getWidth(), src.getHeight(), null);
        }
    }

    /**
     * Copies the Y plane, then interleaves chroma as V then U per sample. Here y starts at the U
     * plane (offset len) and v starts at the V plane (len + len/4). For 4x2: len 8, U at 8..9, V
     * at 10..11, and output bytes 8..11 become V0,U0,V1,U1.
     */
    private void I420To(ByteBuffer I420p, byte[] nv21, int width, int height) {
        if (nv21 == null) {
            nv21 = new byte[I420p.capacity()];
        }

        int len = width * height;
        int y = len;
        int u = len / 4;
        int v = y + u;

        // duplicate() is used so this relative read does not move the source buffer's position.
        I420p.duplicate().get(nv21, 0, len); // Y

        int min = u;
        for (int i = 0, j = len; i < min; i++) { // swap UV to VU
            nv21[j++] = I420p.get(v++); // V
            nv21[j++] = I420p.get(y++); // U
        }
    }

    /**
     * Swapping targets takes effect from the next frame, because onFrame holds the same lock.
     */
    public synchronized void setTarget(VideoSink target) {
        RtcLog.debug("setTarget()");
        this.target = target;

        if (target != null) {
            sentToTarget = false;
        }
    }

    /**
     * frameReceived, sentToTarget and enabled keep their values.
     */
    public synchronized void reset() {
        frameListener = null;
        buffer = null;
        this.target = null;
    }
}
