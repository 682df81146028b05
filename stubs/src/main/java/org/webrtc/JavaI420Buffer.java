// Stands in for WebRTC's Java API class org.webrtc.JavaI420Buffer (scaling done in Java here).
package org.webrtc;

import java.nio.ByteBuffer;

/**
 * An I420 buffer over three ByteBuffers, with a reference count.
 */
public class JavaI420Buffer implements VideoFrame.I420Buffer {
    private final int width;
    private final int height;
    private final ByteBuffer dataY;
    private final ByteBuffer dataU;
    private final ByteBuffer dataV;
    private final int strideY;
    private final int strideU;
    private final int strideV;
    private final RefCountDelegate refCount;

    private JavaI420Buffer(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU,
                           int strideU, ByteBuffer dataV, int strideV, Runnable releaseCallback) {
        this.width = width;
        this.height = height;
        this.dataY = dataY;
        this.dataU = dataU;
        this.dataV = dataV;
        this.strideY = strideY;
        this.strideU = strideU;
        this.strideV = strideV;
        this.refCount = new RefCountDelegate(releaseCallback);
    }

    /** A new buffer with tightly packed planes (strides width and (width + 1) / 2). */
    public static JavaI420Buffer allocate(int width, int height) {
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        ByteBuffer y = ByteBuffer.allocateDirect(width * height);
        ByteBuffer u = ByteBuffer.allocateDirect(chromaWidth * chromaHeight);
        ByteBuffer v = ByteBuffer.allocateDirect(chromaWidth * chromaHeight);
        // Three separate planes and no release callback here; WebRTC allocates one native buffer
        // for all planes and frees it when the last reference is released.
        return new JavaI420Buffer(width, height, y, width, u, chromaWidth, v, chromaWidth, null);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public ByteBuffer getDataY() {
        return dataY.slice();
    }

    @Override
    public ByteBuffer getDataU() {
        return dataU.slice();
    }

    @Override
    public ByteBuffer getDataV() {
        return dataV.slice();
    }

    @Override
    public int getStrideY() {
        return strideY;
    }

    @Override
    public int getStrideU() {
        return strideU;
    }

    @Override
    public int getStrideV() {
        return strideV;
    }

    @Override
    public VideoFrame.I420Buffer toI420() {
        retain();
        return this;
    }

    @Override
    public void retain() {
        refCount.retain();
    }

    @Override
    public void release() {
        refCount.release();
    }

    @Override
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight,
                                         int scaleWidth, int scaleHeight) {
        return cropAndScaleI420(this, cropX, cropY, cropWidth, cropHeight, scaleWidth, scaleHeight);
    }

    /** Crops, then scales by nearest neighbour, into a new buffer. */
    static VideoFrame.Buffer cropAndScaleI420(final VideoFrame.I420Buffer buffer, int cropX, int cropY,
                                              int cropWidth, int cropHeight, int scaleWidth, int scaleHeight) {
        // Always copies into a new buffer here; WebRTC, when the crop size equals the scale size,
        // wraps slices of the source planes without copying and retains the source buffer.
        JavaI420Buffer out = allocate(scaleWidth, scaleHeight);
        scalePlane(buffer.getDataY(), buffer.getStrideY(), cropX, cropY, cropWidth, cropHeight,
                out.dataY, out.strideY, scaleWidth, scaleHeight);
        int chromaCropX = cropX / 2;
        int chromaCropY = cropY / 2;
        int chromaCropWidth = (cropWidth + 1) / 2;
        int chromaCropHeight = (cropHeight + 1) / 2;
        int chromaScaleWidth = (scaleWidth + 1) / 2;
        int chromaScaleHeight = (scaleHeight + 1) / 2;
        scalePlane(buffer.getDataU(), buffer.getStrideU(), chromaCropX, chromaCropY, chromaCropWidth,
                chromaCropHeight, out.dataU, out.strideU, chromaScaleWidth, chromaScaleHeight);
        scalePlane(buffer.getDataV(), buffer.getStrideV(), chromaCropX, chromaCropY, chromaCropWidth,
                chromaCropHeight, out.dataV, out.strideV, chromaScaleWidth, chromaScaleHeight);
        return out;
    }

    private static void scalePlane(ByteBuffer src, int srcStride, int cropX, int cropY, int cropWidth,
                                   int cropHeight, ByteBuffer dst, int dstStride, int dstWidth, int dstHeight) {
        for (int y = 0; y < dstHeight; y++) {
            int srcRow = cropY + (int) ((long) y * cropHeight / dstHeight);
            for (int x = 0; x < dstWidth; x++) {
                int srcCol = cropX + (int) ((long) x * cropWidth / dstWidth);
                dst.put(y * dstStride + x, src.get(srcRow * srcStride + srcCol));
            }
        }
    }
}
