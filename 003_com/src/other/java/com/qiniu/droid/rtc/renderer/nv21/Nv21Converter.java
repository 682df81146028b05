/*
 * Turns any WebRTC frame buffer into an NV21Buffer for frame listeners. NV21 input is returned as
 * it is. Other input is taken as I420, copied into a packed I420 byte buffer with a zero-degree
 * I420Rotate, and reordered into NV21. The result is copied into a byte array that the instance
 * keeps between calls.
 */
package com.qiniu.droid.rtc.renderer.nv21;

import java.nio.ByteBuffer;

import org.webrtc.NV21Buffer;
import org.webrtc.VideoFrame;
import org.webrtc.YuvHelper;

public class Nv21Converter {

    private ByteBuffer nv21Buffer;
    private ByteBuffer i420Buffer;
    private byte[] nv21Bytes;

    public NV21Buffer convert(VideoFrame.Buffer buffer) {
        // The caller gets back the same object it passed in, not a copy.
        if (buffer instanceof NV21Buffer) {
            return (NV21Buffer) buffer;
        }

        boolean freeI420 = false;
        VideoFrame.I420Buffer i420buf;
        if (buffer instanceof VideoFrame.I420Buffer) {
            i420buf = (VideoFrame.I420Buffer) buffer;
        } else {
            // toI420 creates a new buffer, so freeI420 makes sure it is released after the copy. A
            // buffer that was already I420 belongs to the caller and is left alone.
            i420buf = buffer.toI420();
            freeI420 = true;
        }

        // A full Y plane plus quarter-size U and V planes; for example, 640×480 gives 307200 × 3 /
        // 2 = 460800 bytes.
        int bufferSize = buffer.getWidth() * buffer.getHeight() * 3 / 2;
        if (i420Buffer == null || i420Buffer.capacity() <= bufferSize) {
            i420Buffer = ByteBuffer.allocateDirect(bufferSize);
        }
        YuvHelper.I420Rotate(
                i420buf.getDataY(), i420buf.getStrideY(), i420buf.getDataU(), i420buf.getStrideU(), i420buf.getDataV(),
                i420buf.getStrideV(), i420Buffer, i420buf.getWidth(), i420buf.getHeight(), 0);
        if (freeI420) {
            i420buf.release();
        }
        i420Buffer.rewind();

        if (nv21Buffer == null || nv21Buffer.capacity() <= bufferSize) {
            nv21Buffer = ByteBuffer.allocateDirect(bufferSize);
        }
        convertI420ToNv21(i420Buffer.array(), nv21Buffer.array(), buffer.getWidth(), buffer.getHeight());
        nv21Buffer.rewind();

        // This array is passed to the returned NV21Buffer and overwritten by the next call of the
        // same size, so a listener must finish with the data before the next frame arrives.
        if (nv21Bytes == null || nv21Bytes.length != bufferSize) {
            nv21Bytes = new byte[bufferSize];
        }
        nv21Buffer.position(0);
        nv21Buffer.limit(nv21Bytes.length);
        nv21Buffer.get(nv21Bytes);

        return new NV21Buffer(nv21Bytes, buffer.getWidth(), buffer.getHeight(), null);
    }

    private static void convertI420ToNv21(byte[] input, byte[] output, int width, int height) {
        if (output == null) {
            output = new byte[input.length];
        }

        int ySize = width * height;
        // V starts after Y and the quarter-size U plane; for a 4×2 image ySize = 8, U covers bytes
        // 8–9 and V covers bytes 10–11.
        int vStart = ySize + ySize / 4;

        System.arraycopy(input, 0, output, 0, ySize);

        // Interleave the U and V planes into a VU plane after Y
        for (int u = ySize, v = vStart, out = ySize; u < vStart; u++, v++, out += 2) {
            // NV21 puts V before U in each chroma pair: with the 4×2 example, output bytes 8, 9,
            // 10 and 11 become V0, U0, V1 and U1.
            output[out] = input[v];
            output[out + 1] = input[u];
        }
    }
}
