/*
 * Bundles a texture id with its kind, a transform matrix and a Handler, all set in one call by
 * create; the fields stay public and can be changed afterwards.
 */
package com.qiniu.droid.rtc.model;

import android.graphics.Matrix;
import android.os.Handler;

public class QNTexture {

    public enum TextureType {
        OES,
        RGB
    }

    public int id;
    public TextureType type;
    public Matrix matrix;
    public Handler handler;

    public static QNTexture create(int id, TextureType type, Matrix matrix, Handler handler) {
        QNTexture qnTexture = new QNTexture();
        qnTexture.id = id;
        qnTexture.type = type;
        qnTexture.matrix = matrix;
        qnTexture.handler = handler;
        return qnTexture;
    }
}
