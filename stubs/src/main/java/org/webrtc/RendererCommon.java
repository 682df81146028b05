// Stands in for WebRTC's Java API class org.webrtc.RendererCommon.
package org.webrtc;

import android.graphics.Matrix;

/**
 * Shared renderer types and the matrix conversions between android.graphics.Matrix (3x3) and
 * OpenGL's column-major 4x4 float[16].
 */
public class RendererCommon {

    /** Events a renderer reports. */
    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }

    /** Draws textures and YUV planes. */
    public interface GlDrawer {
        /**
         * WebRTC's GlDrawer also declares drawYuv and release, which implementations here need not
         * provide.
         */
        void drawOes(int oesTextureId, float[] texMatrix, int frameWidth, int frameHeight,
                     int viewportX, int viewportY, int viewportWidth, int viewportHeight);

        void drawRgb(int textureId, float[] texMatrix, int frameWidth, int frameHeight,
                     int viewportX, int viewportY, int viewportWidth, int viewportHeight);
    }

    /** How a frame fits its view. */
    public enum ScalingType {
        /**
         * The only value here; WebRTC also has SCALE_ASPECT_FIT and SCALE_ASPECT_BALANCED.
         */
        SCALE_ASPECT_FILL
    }

    /**
     * 4x4 column-major GL matrix from an android 3x3 matrix; the z row and column are identity.
     */
    public static float[] convertMatrixFromAndroidGraphicsMatrix(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        // android.graphics.Matrix is row-major [scaleX skewX transX; skewY scaleY transY; p0 p1 p2].
        return new float[] {
                values[0 * 3 + 0], values[1 * 3 + 0], 0, values[2 * 3 + 0],
                values[0 * 3 + 1], values[1 * 3 + 1], 0, values[2 * 3 + 1],
                0, 0, 1, 0,
                values[0 * 3 + 2], values[1 * 3 + 2], 0, values[2 * 3 + 2],
        };
    }

    /** android 3x3 matrix from a 4x4 column-major GL matrix, dropping z. */
    public static Matrix convertMatrixToAndroidGraphicsMatrix(float[] matrix4x4) {
        float[] values = {
                matrix4x4[0 * 4 + 0], matrix4x4[1 * 4 + 0], matrix4x4[3 * 4 + 0],
                matrix4x4[0 * 4 + 1], matrix4x4[1 * 4 + 1], matrix4x4[3 * 4 + 1],
                matrix4x4[0 * 4 + 3], matrix4x4[1 * 4 + 3], matrix4x4[3 * 4 + 3],
        };
        Matrix matrix = new Matrix();
        matrix.setValues(values);
        return matrix;
    }
}
