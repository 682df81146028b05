// Stands in for WebRTC's Java API class org.webrtc.GlTextureFrameBuffer (no GL here).
package org.webrtc;

/**
 * A framebuffer with a texture attached. Without GL, setSize allocates ids (texture and
 * framebuffer, on first use) and keeps the size.
 */
public class GlTextureFrameBuffer {
    private final int pixelFormat;
    private int frameBufferId;
    private int textureId;
    private int width;
    private int height;

    public GlTextureFrameBuffer(int pixelFormat) {
        this.pixelFormat = pixelFormat;
    }

    public void setSize(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid size: " + width + "x" + height);
        }
        if (textureId == 0) {
            textureId = GlUtil.generateTexture(android.opengl.GLES20.GL_TEXTURE_2D);
            frameBufferId = textureId;
        }
        this.width = width;
        this.height = height;
    }

    public int getFrameBufferId() {
        return frameBufferId;
    }

    public int getTextureId() {
        return textureId;
    }
}
