// Stands in for the vendor beauty library's JNI class (com.qiniu.droid.beauty.JNIControl): the
// static native methods the project calls, declared only. No library is loaded; under Robolectric
// (instrumentedPackages=com.qiniu) each call answers 0 and does nothing.
package com.qiniu.droid.beauty;

import android.content.Context;

public final class JNIControl {
    public static native void setGLES(int version);

    public static native void onSurfaceCreated(Context context, int rotation);

    public static native void onSurfaceChanged(int width, int height);

    public static native int getOutputTexture();

    public static native void setCurrentDirection(int direction);

    public static native void reInit();

    public static native void setSurfaceTextureID(int textureId);

    public static native void processThrough(long handle, int inWidth, int inHeight, int outWidth, int outHeight,
                                             int outputTexture);

    public static native void setIsPortraitDisplay(boolean portrait);

    public static native void setBeautify(float level);

    public static native void setWhiten(float level);

    public static native void setRedden(float level);
}
