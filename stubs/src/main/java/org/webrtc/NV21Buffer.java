// Stands in for WebRTC's Java API class org.webrtc.NV21Buffer (conversion done in Java here).
package org.webrtc;

/**
 * NV21 bytes (a Y plane, then interleaved V/U) of a given size.
 */
public class NV21Buffer implements VideoFrame.Buffer {
    private final byte[] data;
    private final int width;
    private final int height;
    private final RefCountDelegate refCount;

    public NV21Buffer(byte[] data, int width, int height, Runnable releaseCallback) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.refCount = new RefCountDelegate(releaseCallback);
    }

    // The maker's addition.
    public byte[] getData() {
        return data;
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
    public VideoFrame.I420Buffer toI420() {
        return (VideoFrame.I420Buffer) cropAndScale(0, 0, width, height, width, height);
    }

    @Override
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight,
                                          int scaleWidth, int scaleHeight) {
        // The whole frame is converted first, then cropped and scaled in Java by nearest
        // neighbour; WebRTC crops, scales and converts in one native call into a buffer of the
        // scaled size.
        JavaI420Buffer i420 = JavaI420Buffer.allocate(width, height);
        java.nio.ByteBuffer y = i420.getDataY();
        java.nio.ByteBuffer u = i420.getDataU();
        java.nio.ByteBuffer v = i420.getDataV();
        for (int row = 0; row < height; row++) {
            y.position(row * i420.getStrideY());
            y.put(data, row * width, width);
        }
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        int uvStart = width * height;
        int uvStride = chromaWidth * 2;
        for (int row = 0; row < chromaHeight; row++) {
            for (int col = 0; col < chromaWidth; col++) {
                int src = uvStart + row * uvStride + col * 2;
                v.put(row * i420.getStrideV() + col, data[src]);
                u.put(row * i420.getStrideU() + col, data[src + 1]);
            }
        }
        if (cropX == 0 && cropY == 0 && cropWidth == width && cropHeight == height
                && scaleWidth == width && scaleHeight == height) {
            return i420;
        }
        VideoFrame.Buffer result = JavaI420Buffer.cropAndScaleI420(i420, cropX, cropY, cropWidth,
                cropHeight, scaleWidth, scaleHeight);
        i420.release();
        return result;
    }

    @Override
    public void retain() {
        refCount.retain();
    }

    @Override
    public void release() {
        refCount.release();
    }
}
