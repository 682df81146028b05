/*
 * Produces NV21 for a YUV listener by packing the I420 planes into one direct buffer, then
 * interleaving the chroma. One converter owns one FrameBuffers, so calls on it must not overlap: a
 * second call rewrites the array the first result points into.
 */
package com.qiniu.droid.rtc.renderer.sink;

import com.qiniu.droid.rtc.renderer.relay.FrameBuffers;

import java.nio.ByteBuffer;

import org.webrtc.NV21Buffer;
import org.webrtc.VideoFrame;
import org.webrtc.YuvHelper;

/**
 * Turns a frame buffer into NV21 for the YUV frame listener, as VideoFrameRelay does for remote
 * frames. NV21 input is returned as is; any other buffer goes through I420 into buffers reused
 * across frames, so the returned data is overwritten by the next frame and must be copied if kept.
 */
public final class FrameBufferConverter {
    private final FrameBuffers buffers = new FrameBuffers();

    public NV21Buffer convert(VideoFrame.Buffer src) {
        if (src instanceof NV21Buffer) {
            return (NV21Buffer) src;
        }
        VideoFrame.I420Buffer i420;
        boolean converted;
        if (src instanceof VideoFrame.I420Buffer) {
            i420 = (VideoFrame.I420Buffer) src;
            converted = false;
        } else {
            i420 = src.toI420();
            converted = true;
        }
        int width = i420.getWidth();
        int height = i420.getHeight();
        // Size of packed 4:2:0 data: 640x480 gives 307200 luma bytes plus two 76800-byte chroma
        // planes, 460800 in all.
        int requiredSize = width * height * 3 / 2;

        // Copies the planes, unrotated, into one packed I420 buffer.
        if (buffers.i420ByteBuffer == null || buffers.i420ByteBuffer.capacity() < requiredSize) {
            // Kept while its capacity suffices, since only the first requiredSize bytes are
            // written.
            buffers.i420ByteBuffer = ByteBuffer.allocateDirect(requiredSize);
        }
        buffers.i420ByteBuffer.clear();
        YuvHelper.I420Rotate(i420.getDataY(), i420.getStrideY(), i420.getDataU(), i420.getStrideU(),
                i420.getDataV(), i420.getStrideV(), buffers.i420ByteBuffer, width, height, 0);
        if (converted) {
            // Released only when toI420 made a new buffer; an I420 input still belongs to the
            // caller.
            i420.release();
        }

        if (buffers.nv21Data == null || buffers.nv21Data.length != requiredSize) {
            // Reallocated on any size change, so its length always equals the frame's data size.
            buffers.nv21Data = new byte[requiredSize];
        }
        // Y plane as is, then V and U interleaved.
        ByteBuffer packed = buffers.i420ByteBuffer;
        int ySize = width * height;
        int uvCount = ySize / 4;
        packed.position(0);
        packed.get(buffers.nv21Data, 0, ySize);
        // In the packed copy U starts at ySize and V at ySize + uvCount; NV21 puts V first, so
        // each pair takes V, then U.
        for (int i = 0, j = ySize, u = ySize, v = ySize + uvCount; i < uvCount; i++) {
            buffers.nv21Data[j++] = packed.get(v++);
            buffers.nv21Data[j++] = packed.get(u++);
        }
        packed.rewind();
        // No release callback: the array stays owned by this converter.
        return new NV21Buffer(buffers.nv21Data, width, height, null);
    }
}
