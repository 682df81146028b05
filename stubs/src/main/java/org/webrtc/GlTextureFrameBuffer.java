// Stands in for WebRTC's Java API class org.webrtc.GlTextureFrameBuffer (no GL here).
package org.webrtc;

/**
 * A framebuffer with a texture attached. Without GL, setSize checks the size and allocates ids
 * (texture and framebuffer, on first use).
 */
public class GlTextureFrameBuffer {
    private int frameBufferId;
    private int textureId;

    public GlTextureFrameBuffer(int pixelFormat) {
    }

    public void setSize(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Invalid size: " + width + "x" + height);
        }
        if (textureId == 0) {
            textureId = GlUtil.generateTexture(android.opengl.GLES20.GL_TEXTURE_2D);
            // The framebuffer id here just repeats the texture id; WebRTC generates a separate GL
            // framebuffer.
            frameBufferId = textureId;
        }
    }

    public int getFrameBufferId() {
        return frameBufferId;
    }

    public int getTextureId() {
        return textureId;
    }
}
