/*
 * Converts any WebRTC video buffer into an NV21Buffer for frame callbacks. NV21 input is returned
 * unchanged. Other input is first made I420, then copied into a tightly packed direct buffer with
 * no rotation. Its V and U bytes are then interleaved after the Y plane into a heap buffer, which
 * is finally copied into a cached byte array that the returned buffer wraps. The three cached
 * buffers are reused across calls while the frame size allows.
 */
package com.qiniu.droid.rtc.renderer.nv21;

import java.nio.ByteBuffer;

import org.webrtc.NV21Buffer;
import org.webrtc.VideoFrame;
import org.webrtc.YuvHelper;

public class Nv21Converter {
    /**
     * Expects packed I420 with Y, then U, then V, each chroma plane a quarter of the Y size. For
     * example, at 640x480, ySize is 307200, U covers 307200 to 384000 and V covers 384000 to
     * 460800. The loop runs 76800 times, writing a V byte and then a U byte, and fills out from
     * 307200 to 460800.
     */
    private static void interleaveChroma(byte[] data, byte[] out, int width, int height) {
        if (out == null) {
            out = new byte[data.length];
        }
        int ySize = width * height;
        int vStart = ySize + ySize / 4;

        // Y
        System.arraycopy(data, 0, out, 0, ySize);

        // V U interleaved
        for (int u = ySize, v = vStart, l = ySize; u < vStart; u++, v++) {
            out[l++] = data[v];
            out[l++] = data[u];
        }
    }

    /**
     * Reused across calls to avoid reallocating per frame; each is replaced when it is missing or
     * too small for the current frame size.
     */
    private ByteBuffer i420Buffer;
    private ByteBuffer nv21Buffer;
    private byte[] nv21Array;

    public NV21Buffer convert(VideoFrame.Buffer buffer) {
        if (buffer instanceof NV21Buffer) {
            // no need to convert
            return (NV21Buffer) buffer;
        }
        boolean needRelease = false;
        VideoFrame.I420Buffer i420Buffer;
        if (buffer instanceof VideoFrame.I420Buffer) {
            i420Buffer = (VideoFrame.I420Buffer) buffer;
        } else {
            needRelease = true;
            i420Buffer = buffer.toI420();
        }

        int src_width = buffer.getWidth();
        int src_height = buffer.getHeight();
        // 4:2:0 sizing: a full Y plane plus two quarter-size chroma planes. For example, 640x480
        // gives 460800 bytes.
        int size = (src_width * src_height * 3) / 2;

        if (this.i420Buffer == null || this.i420Buffer.capacity() <= size) {
            this.i420Buffer = ByteBuffer.allocateDirect(size);
        }
        // With rotation 0, this copies the strided planes into the packed Y-U-V layout that
        // interleaveChroma indexes by offset.
        YuvHelper.I420Rotate(
                i420Buffer.getDataY(),
                i420Buffer.getStrideY(),
                i420Buffer.getDataU(),
                i420Buffer.getStrideU(),
                i420Buffer.getDataV(),
                i420Buffer.getStrideV(),
                this.i420Buffer,
                i420Buffer.getWidth(),
                i420Buffer.getHeight(),
                0
        );
        // Only the buffer created by toI420 is released here; a caller-supplied I420 buffer still
        // belongs to the caller.
        if (needRelease) {
            i420Buffer.release();
        }
        this.i420Buffer.rewind();

        if (nv21Buffer == null || nv21Buffer.capacity() <= size) {
            // Heap-allocated so that array() has a backing array for interleaveChroma to write
            // into directly.
            nv21Buffer = ByteBuffer.allocate(size);
        }
        // The I420 buffer is direct and may have no backing array (none on a JVM), so its bytes are
        // copied out first.
        byte[] i420Array = new byte[size];
        this.i420Buffer.get(i420Array);
        interleaveChroma(i420Array, nv21Buffer.array(), buffer.getWidth(), buffer.getHeight());
        nv21Buffer.rewind();

        if (nv21Array == null || nv21Array.length != size) {
            nv21Array = new byte[size];
        }
        nv21Buffer.position(0);
        nv21Buffer.limit(nv21Array.length);
        nv21Buffer.get(nv21Array);
        // Wraps the cached array with no release callback. The next convert call at the same size
        // overwrites this array, so an earlier returned buffer's data stays valid only until then.
        NV21Buffer nv21Buffer = new NV21Buffer(nv21Array, buffer.getWidth(), buffer.getHeight(), null);
        return nv21Buffer;
    }
}
