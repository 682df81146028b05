// Stands in for WebRTC's Java API class org.webrtc.GlRectDrawer (no GL here: draws nothing).
package org.webrtc;

/**
 * The default drawer. Without GL, each draw call does nothing.
 */
public class GlRectDrawer implements RendererCommon.GlDrawer {

    @Override
    public void drawOes(int oesTextureId, float[] texMatrix, int frameWidth, int frameHeight,
                        int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
    }

    @Override
    public void drawRgb(int textureId, float[] texMatrix, int frameWidth, int frameHeight,
                        int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
    }
}
