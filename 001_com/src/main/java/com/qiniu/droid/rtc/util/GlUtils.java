/*
 * Shared OpenGL ES 2.0 helpers: an identity matrix, an error check that logs, and conversion of
 * float arrays into direct buffers for vertex data.
 */
package com.qiniu.droid.rtc.util;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * OpenGL帮助类
 */
public final class GlUtils {
    private static int glVersion = 2;
    private static boolean debugEnabled = false;
    public static final float[] identityMatrix = new float[16];
    public static Object lock = new Object();

    static {
        Matrix.setIdentityM(identityMatrix, 0);
    }

    public static boolean checkGlError(String op) {
        // glGetError returns one pending error per call and clears it, so a false result reports
        // only that first flag.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            RtcLog.error(op + ": glError 0x" + Integer.toHexString(error));
            return false;
        }
        return true;
    }

    public static FloatBuffer toFloatBuffer(float[] fArr) {
        // Four bytes per float in native byte order; the position is reset to 0 so GL reads from
        // the start.
        ByteBuffer bb = ByteBuffer.allocateDirect(fArr.length * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer floatBuffer = bb.asFloatBuffer();
        floatBuffer.put(fArr);
        floatBuffer.position(0);
        return floatBuffer;
    }
}
