// Stands in for WebRTC's Java API class org.webrtc.YuvHelper (done in Java here, not libyuv).
package org.webrtc;

import java.nio.ByteBuffer;

/**
 * Plane copies and rotations of I420 data.
 */
public class YuvHelper {

    /**
     * Rotates a strided I420 image by 0, 90, 180 or 270 degrees and writes it to dst packed: the
     * Y plane, then U, then V, each with the rotated width as stride.
     */
    public static void I420Rotate(ByteBuffer srcY, int srcStrideY, ByteBuffer srcU, int srcStrideU,
                                  ByteBuffer srcV, int srcStrideV, ByteBuffer dst, int srcWidth,
                                  int srcHeight, int rotationMode) {
        final int dstWidth = rotationMode % 180 == 0 ? srcWidth : srcHeight;
        final int dstHeight = rotationMode % 180 == 0 ? srcHeight : srcWidth;
        final int dstChromaWidth = (dstWidth + 1) / 2;
        final int dstChromaHeight = (dstHeight + 1) / 2;
        final int minSize = dstWidth * dstHeight + dstChromaWidth * dstChromaHeight * 2;
        if (dst.capacity() < minSize) {
            throw new IllegalArgumentException("Expected destination buffer capacity to be at least "
                    + minSize + " was " + dst.capacity());
        }
        final int startU = dstWidth * dstHeight;
        final int startV = startU + dstChromaWidth * dstChromaHeight;
        rotatePlane(srcY, srcStrideY, srcWidth, srcHeight, dst, 0, dstWidth, rotationMode);
        rotatePlane(srcU, srcStrideU, (srcWidth + 1) / 2, (srcHeight + 1) / 2, dst, startU,
                dstChromaWidth, rotationMode);
        rotatePlane(srcV, srcStrideV, (srcWidth + 1) / 2, (srcHeight + 1) / 2, dst, startV,
                dstChromaWidth, rotationMode);
    }

    private static void rotatePlane(ByteBuffer src, int srcStride, int width, int height,
                                    ByteBuffer dst, int dstOffset, int dstStride, int rotationMode) {
        // Here any mode that wraps into 0 to 359 as something other than 90, 180 or 270 is copied
        // unrotated, while libyuv's I420Rotate handles only 0, 90, 180 and 270 and writes nothing
        // for any other mode, including negative ones.
        final int rotation = ((rotationMode % 360) + 360) % 360;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final int dx;
                final int dy;
                switch (rotation) {
                    case 90:
                        dx = height - 1 - y;
                        dy = x;
                        break;
                    case 180:
                        dx = width - 1 - x;
                        dy = height - 1 - y;
                        break;
                    case 270:
                        dx = y;
                        dy = width - 1 - x;
                        break;
                    default:
                        dx = x;
                        dy = y;
                        break;
                }
                dst.put(dstOffset + dy * dstStride + dx, src.get(y * srcStride + x));
            }
        }
    }
}
