// Stands in for WebRTC's Java API class org.webrtc.YuvConverter (no GL here).
package org.webrtc;

import java.nio.ByteBuffer;

/**
 * Converts texture buffers to I420. Without GL the texture cannot be read back, so convert
 * returns a blank (black) I420 buffer of the texture's size.
 */
public class YuvConverter {
    private boolean released;

    public VideoFrame.I420Buffer convert(VideoFrame.TextureBuffer textureBuffer) {
        if (released) {
            throw new IllegalStateException("YuvConverter.convert called after release");
        }
        JavaI420Buffer i420 = JavaI420Buffer.allocate(textureBuffer.getWidth(), textureBuffer.getHeight());
        fill(i420.getDataY(), (byte) 16);
        fill(i420.getDataU(), (byte) 128);
        fill(i420.getDataV(), (byte) 128);
        return i420;
    }

    private static void fill(ByteBuffer plane, byte value) {
        for (int i = 0; i < plane.capacity(); i++) {
            plane.put(i, value);
        }
    }

    public void release() {
        released = true;
    }
}
