/*
 * Wraps static JNIControl calls that drive a native GPU beauty filter. onSurfaceCreated chooses
 * the GLES version and sets up the native side, and onSurfaceChanged sizes it and records its
 * output texture. The processThrough methods then render one texture into another. release
 * re-initializes the native state only if a surface was created since the last release.
 */
package com.qiniu.droid.beauty;

import android.content.Context;

public final class BeautyEngine {
    private boolean initialized = false;
    private int textureState = -1;
    public int outputTexture;

    public BeautyEngine() {
    }

    /**
     * Any glesVersion other than 3, such as 2 or 0, selects GLES 2.
     */
    public void onSurfaceCreated(Context context, int glesVersion, int rotation) {
        this.initialized = true;
        if (textureState == -1) {
            if (glesVersion == 3) {
                JNIControl.setGLES(3);
            } else {
                JNIControl.setGLES(2);
            }
            JNIControl.onSurfaceCreated(context, rotation);
        }
    }

    public void onSurfaceChanged(Context context, int width, int height) {
        JNIControl.onSurfaceChanged(width, height);
        outputTexture = JNIControl.getOutputTexture();
        JNIControl.setCurrentDirection(1);
    }

    public void release() {
        if (this.initialized) {
            JNIControl.reInit();
        }
        this.initialized = false;
        this.textureState = -1;
    }

    /**
     * Width and height are passed swapped here but in the given order by processThroughSwapped, so
     * a 1280x720 call hands the native side 720, 1280, 720, 1280.
     */
    public void processThrough(int textureId, int width, int height, int outputTextureId) {
        JNIControl.setSurfaceTextureID(textureId);
        JNIControl.processThrough(0L, height, width, height, width, outputTextureId);
    }

    public void processThroughSwapped(int textureId, int width, int height, int outputTextureId) {
        JNIControl.setSurfaceTextureID(textureId);
        JNIControl.processThrough(0L, width, height, width, height, outputTextureId);
    }

    public void setPortrait(boolean portrait) {
        JNIControl.setIsPortraitDisplay(portrait);
    }

    public void setBeautify(float level) {
        JNIControl.setBeautify(level);
    }

    public void setWhiten(float level) {
        JNIControl.setWhiten(level);
    }

    public void setRedden(float level) {
        JNIControl.setRedden(level);
    }
}
