/*
 * Draws a watermark bitmap over the current framebuffer with OpenGL ES 2.0, sized and oriented to
 * match a video frame's rotation and flips. draw builds a vertex matrix that shrinks and moves a
 * full-screen quad, and a texture matrix that rotates and flips the sampled coordinates. It feeds
 * both to a shader created on the first draw, uploads the bitmap only when needsUpdate is set and
 * the pixels changed, then blends the quad. Calls need a current GL context, since the shader and
 * textureId are created on it and reused across draws.
 */
package com.qiniu.droid.rtc.core;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;

import com.qiniu.droid.rtc.model.QNVideoWaterMark;
import com.qiniu.droid.rtc.util.GlUtils;
import com.qiniu.droid.rtc.util.SystemUtils;
import com.qiniu.droid.rtc.utils.LogUtils;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import org.webrtc.GlShader;
import org.webrtc.GlUtil;
import org.webrtc.RendererCommon;

public final class WaterMarkRenderer {
    /**
     * Null until the first draw; prepareShader compiles the program and allocates textureId when
     * this is null.
     */
    public GlShader shader;
    public QNVideoWaterMark waterMark;
    public int textureId;
    /**
     * Private copy of the last uploaded pixels, compared with sameAs so an unchanged watermark is
     * not uploaded again.
     */
    public Bitmap lastBitmap;
    /**
     * Clip-space corners in strip order (bottom-left, bottom-right, top-left, top-right); vex_mat
     * shrinks and places this quad.
     */
    private final FloatBuffer vertexBuffer = GlUtils.toFloatBuffer(new float[]{
            -1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f
    });
    private final FloatBuffer texCoordBuffer = GlUtils.toFloatBuffer(new float[] {
            0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f
    });
    private int positionLocation;
    private int vexMatLocation;
    private int texMatLocation;
    private int texCoordLocation;
    private int opacityLocation;
    private int textureLocation;
    /**
     * Set by callers to ask for the bitmap to be fetched again; it stays true after a failed
     * upload, so the next draw retries.
     */
    public boolean needsUpdate = false;

    public final boolean isWaterMarkValid() {
        return waterMark != null && waterMark.isValidate();
    }

    public final void draw(int textureWidth, int textureHeight, int rotationDegree, Matrix transformMatrix) {
        if (waterMark == null) return;
        // The shader and texture are prepared before the upload, so on the first draw textureId
        // exists before uploadWatermark binds it.
        prepareShader(buildVertexMatrix(textureWidth, textureHeight, rotationDegree, isVerticallyFlipped(transformMatrix),
                isHorizontallyFlipped(transformMatrix)), buildTextureMatrix(rotationDegree, isVerticallyFlipped(transformMatrix), isHorizontallyFlipped(transformMatrix)));

        if (needsUpdate) {
            // For 90 and 270 degree frames, width and height are swapped so the bitmap is
            // requested in displayed orientation, e.g. 1280x720 at 90 asks for 720x1280.
            if (!uploadWatermark(isRotated(rotationDegree) ? textureHeight : textureWidth,
                    isRotated(rotationDegree) ? textureWidth : textureHeight))
                return;
        }
        needsUpdate = false;
        
        GlUtils.checkGlError("draw start");

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(textureLocation, 0);

        GlUtils.checkGlError("bind texture.");

        GLES20.glBlendEquationSeparate(GLES20.GL_FUNC_ADD, GLES20.GL_FUNC_ADD);
        // The color result is src + dst*(1-srcAlpha), premultiplied-alpha blending; the written
        // alpha is the watermark's own alpha.
        GLES20.glBlendFuncSeparate(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ZERO);

        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlUtils.checkGlError("Draw watermark");
        // Leaves blending off and the texture unbound after the strip is drawn.
        GLES20.glDisable(GLES20.GL_BLEND);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * With texture 1280x720, degree 0, mark 128x72 and no relative size, the scales are 0.1 and
     * 0.1. The quad then fills clip x -1..-0.8, y 0.8..1, the top-left corner. markX and markY
     * shift it by that fraction of the frame.
     */
    private Matrix buildVertexMatrix(int textureWidth, int textureHeight, int degree, boolean vFlip, boolean hFlip) {
        float markX = waterMark.getX();
        float markY = waterMark.getY();
        int markWidth = waterMark.getWidth();
        int markHeight = waterMark.getHeight();
        float scaleRatio = waterMark.getRelativeSize();
        Matrix matrix = new Matrix();

        float scaleW = isRotated(degree) ?
                markHeight * 1.0f / textureWidth : markWidth * 1.0f / textureWidth;
        float scaleH = isRotated(degree) ?
                markWidth * 1.0f / textureHeight : markHeight * 1.0f / textureHeight;
        // A relative size of zero or less leaves the scale at mark size over texture size.
        if (scaleRatio > 0.0f) {
            scaleW *= scaleRatio;
            scaleH *= scaleRatio;
        }

        // Matrix pre-operations act on the vertex before the earlier ones. A vertex is therefore
        // offset by the later translates, then scaled, then moved by this corner translate. The
        // later offsets are divided by the scale so they equal 2*mark fraction in clip units.
        matrix.preTranslate(-(1.0f - scaleW), 1.0f - scaleH);
        matrix.preScale(scaleW, scaleH);

        // Rotated frames swap the axes: markY moves along x and markX along y. Only vFlip is
        // consulted in the 90 and 270 branches.
        if (degree == 90) {
            if (vFlip) {
                matrix.preTranslate(2 * markY * (1.0f / scaleW), -2 * markX * (1.0f / scaleH));
            } else {
                matrix.preTranslate(0, -2 * (1.0f - scaleH) * (1.0f / scaleH));
                matrix.preTranslate(2 * markY * (1.0f / scaleW), 2 * markX * (1.0f / scaleH));
            }
        } else if (degree == 270) {
            if (vFlip) {
                matrix.preTranslate(2 * (1.0f - scaleW) * (1.0f / scaleW), -2 * (1.0f - scaleH) * (1.0f / scaleH));
                matrix.preTranslate(-2 * markY * (1.0f / scaleW), 2 * markX * (1.0f / scaleH));
            } else {
                matrix.preTranslate(2 * (1.0f - scaleW) * (1.0f / scaleW), 0);
                matrix.preTranslate(-2.0f * markY * (1.0f / scaleW), -2.0f * markX * (1.0f / scaleH));
            }
        } else {
            // signY starts at -1 because clip y grows upward while markY moves the mark down. A
            // flip moves the anchor to the opposite edge: 2*(1-scale)/scale becomes 2*(1-scale)
            // after scaling.
            float signX = 1.0f;
            float signY = -1.0f;
            if (vFlip) {
                signY = 1.0f;
                matrix.preTranslate(0, -2.0f * (1.0f - scaleH) * (1.0f / scaleH));
            }
            if (hFlip) {
                signX = -1.0f;
                matrix.preTranslate(2.0f * (1.0f - scaleW) * (1.0f / scaleW), 0);
            }
            matrix.preTranslate(2.0f * signX * markX * (1.0f / scaleW), 2.0f * signY * markY * (1.0f / scaleH));
        }

        return matrix;
    }

    /**
     * In effect, texture coordinates are centered at 0.5, flipped, rotated by the frame degree,
     * then shifted back. The t flip is skipped when the frame itself is vertically flipped, so the
     * two cancel.
     */
    private static Matrix buildTextureMatrix(int degree, boolean vFlip, boolean hFlip) {
        Matrix matrix = new Matrix();

        matrix.preTranslate(0.5f, 0.5f); // Center.
        matrix.preRotate(degree % 360); // Rotate around the center.
        if (!vFlip) {
            matrix.preScale(1.0f, -1.0f); // Flip vertically.
        }
        if (hFlip) {
            matrix.preScale(-1.0f, 1.0f); // Flip horizontally.
        }
        matrix.preTranslate(-0.5f, -0.5f); // Re-center.

        return matrix;
    }

    private void prepareShader(Matrix vertexMatrix, Matrix textureMatrix) {
        if (shader == null) {
            shader = new GlShader(VERTEX_MATRIX_FRAGMENT_SHADER, BITMAP_FRAGMENT_SHADER);

            textureLocation = shader.getUniformLocation("uTexture");
            opacityLocation = shader.getUniformLocation("uOpacity");
            positionLocation = shader.getAttribLocation("aPosition");
            vexMatLocation = shader.getUniformLocation("vex_mat");
            texMatLocation = shader.getUniformLocation("tex_mat");
            texCoordLocation = shader.getAttribLocation("aTextureCoord");
            textureId = GlUtil.generateTexture(GLES20.GL_TEXTURE_2D);
        }

        shader.useProgram();

        // Alpha 0..255 maps to 0..1, e.g. 128 gives about 0.502.
        GLES20.glUniform1f(opacityLocation, waterMark.getAlpha() / 255f);

        GLES20.glUniformMatrix4fv(texMatLocation, 1, false,
                RendererCommon.convertMatrixFromAndroidGraphicsMatrix(textureMatrix), 0);

        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glUniformMatrix4fv(vexMatLocation, 1, false,
                RendererCommon.convertMatrixFromAndroidGraphicsMatrix(vertexMatrix), 0);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);

        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
    }

    /**
     * Returns false, without drawing, when there is no watermark or it yields no bitmap.
     */
    private boolean uploadWatermark(int bgWidth, int bgHeight) {
        if (waterMark == null) {
            LogUtils.warn("no settings for watermarkTexture");
            return false;
        }
        Bitmap bitmap = waterMark.getWatermarkBitmap(bgWidth, bgHeight);
        if (bitmap == null) {
            LogUtils.warn("no resources for watermarkTexture");
            return false;
        }

        if (lastBitmap == null || !bitmap.sameAs(lastBitmap)) {
            // A copy is kept because the fetched bitmap is recycled below, whether it was uploaded
            // or not.
            lastBitmap = bitmap.copy(bitmap.getConfig(), false);
            ByteBuffer imageBuffer = SystemUtils.bitmapToBuffer(bitmap);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
                    bitmap.getWidth(), bitmap.getHeight(), 0, GLES20.GL_RGBA,
                    GLES20.GL_UNSIGNED_BYTE, imageBuffer);

            GlUtils.checkGlError("upload image");
            LogUtils.info("upload " + bitmap.getWidth() + "x" + bitmap.getHeight());
        }

        if (!bitmap.isRecycled())
            bitmap.recycle();
        return true;
    }

    /**
     * Uses degree % 360, so 450 counts as rotated, while -90 gives -90 and does not.
     */
    private static boolean isRotated(int degree) {
        return ((degree % 360) == 90) || ((degree % 360) == 270);
    }

    /**
     * Only an exact -1 scale counts, so a flip combined with other scaling is not detected.
     */
    private static boolean isVerticallyFlipped(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MSCALE_Y] == -1.0f;
    }

    private static boolean isHorizontallyFlipped(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MSCALE_X] == -1.0f;
    }

    /**
     * vex_mat places the quad and tex_mat reorients the sampled coordinates.
     */
    private static final String VERTEX_MATRIX_FRAGMENT_SHADER = "" +
            "uniform mat4 tex_mat;\n" +
            "uniform mat4 vex_mat;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "\n" +
            "void main() {\n" +
                "    gl_Position = vex_mat *aPosition;\n" +
                "    vTextureCoord = (tex_mat * aTextureCoord).xy;\n" +
            "}\n";

    /**
     * All four channels, alpha included, are scaled by uOpacity, which keeps the output
     * premultiplied for the blend used in draw.
     */
    private static final String BITMAP_FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D uTexture;\n" +
            "uniform float uOpacity;\n" +
            "\n" +
            "void main() {\n" +
                "    gl_FragColor = texture2D(uTexture, vTextureCoord) * uOpacity;\n" +
            "}\n";
}
