// Stands in for WebRTC's Java API class org.webrtc.VideoFrameDrawer (no GL here).
package org.webrtc;

import android.graphics.Matrix;

/**
 * Draws a frame with a GlDrawer: texture frames go to drawOes/drawRgb with the frame's transform
 * matrix. Other buffers would need uploading to GL textures, which is not done here.
 */
public class VideoFrameDrawer {

    public void drawFrame(VideoFrame frame, RendererCommon.GlDrawer drawer) {
        final int width = frame.getRotatedWidth();
        final int height = frame.getRotatedHeight();
        if (!(frame.getBuffer() instanceof VideoFrame.TextureBuffer)) {
            return;
        }
        final VideoFrame.TextureBuffer buffer = (VideoFrame.TextureBuffer) frame.getBuffer();
        final Matrix renderMatrix = new Matrix(buffer.getTransformMatrix());
        renderMatrix.preTranslate(0.5f, 0.5f);
        renderMatrix.preRotate(frame.getRotation());
        renderMatrix.preTranslate(-0.5f, -0.5f);
        final float[] texMatrix = RendererCommon.convertMatrixFromAndroidGraphicsMatrix(renderMatrix);
        if (buffer.getType() == VideoFrame.TextureBuffer.Type.OES) {
            drawer.drawOes(buffer.getTextureId(), texMatrix, width, height, 0, 0, width, height);
        } else {
            drawer.drawRgb(buffer.getTextureId(), texMatrix, width, height, 0, 0, width, height);
        }
    }
}
