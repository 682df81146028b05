/*
 * Converts raw YUV video frames into bitmaps by compressing them to JPEG with YuvImage, then
 * decoding that JPEG as RGB_565. The result is rotated upright and scaled to fit a target box. A
 * separate helper flips JPEG bytes horizontally and re-encodes them. The static prevImg view, if
 * set, is shown each converted bitmap. convertFrame656 rewrites the frame's rotation to 0 and, for
 * quarter turns, swaps its width and height, so the frame passed in is changed.
 */
package com.qiniu.droid.rtc.ai.core.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.widget.ImageView;

import com.qiniu.droid.rtc.ai.core.VideoByteFrame;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public class QNBitMapUtil {
    @SuppressLint("StaticFieldLeak")
    public static ImageView prevImg = null;

    public static float minWith = 240f;

    public static float minHeight = 320f;

    public static Bitmap convertFrame656(VideoByteFrame frame, int resizeW, int resizeH) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        convertFrame(frame, stream);
        byte[] jpegBytes = stream.toByteArray();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bmRaw = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length, options);

        // Rotate if needed
        if (frame.getRotation() != 0) {
            Matrix matrix = new Matrix();
            matrix.preRotate(frame.getRotation());
            bmRaw = Bitmap.createBitmap(bmRaw, 0, 0, bmRaw.getWidth(), bmRaw.getHeight(), matrix, true);
            // A quarter turn swaps the bitmap's axes, so the frame's stored size is swapped to
            // keep matching it.
            if (frame.getRotation() == 90 || frame.getRotation() == 270) {
                int temp = frame.getWidth();
                frame.setWidth(frame.getHeight());
                frame.setHeight(temp);
            }
            frame.setRotation(0);
        }

        if (bmRaw.getWidth() != resizeW || bmRaw.getHeight() != resizeH) {
            float scalex = (float) (resizeW * 1.0 / bmRaw.getWidth());
            float scaley = (float) (resizeH * 1.0 / bmRaw.getHeight());

            // Taking the smaller factor keeps the aspect ratio and fits inside the target box:
            // 640x480 into 320x320 gives factors 0.5 and 0.667, so scale 0.5 yields 320x240.
            float scale = Math.min(scalex, scaley);
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);

            bmRaw = Bitmap.createBitmap(bmRaw, 0, 0, bmRaw.getWidth(), bmRaw.getHeight(), matrix, true);
        }

        if (prevImg != null) {
            prevImg.setImageBitmap(bmRaw);
        }

        return bmRaw;
    }

    public static byte[] setMirror(byte[] bytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

        Bitmap modBm = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), bm.getConfig());
        Canvas canvas = new Canvas(modBm);
        Paint paint = new Paint();
        Matrix matrix = new Matrix();

        matrix.setScale(-1, 1); //镜像翻转，仅在左右两个方向
        // After scaling x by -1 the image lies at x from -width to 0, so shifting by width moves
        // it back onto the canvas.
        matrix.postTranslate(bm.getWidth(), 0);  //y轴方向平移0
        canvas.drawBitmap(bm, matrix, paint);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        modBm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    public static void convertFrame(VideoByteFrame frame, OutputStream fos) {
        // The frame type is used as the YuvImage format, and null strides let YuvImage derive
        // default row strides from the width.
        YuvImage yuvImage = new YuvImage(frame.getDate(), frame.getType(), frame.getWidth(), frame.getHeight(), null);
        yuvImage.compressToJpeg(new Rect(0, 0, frame.getWidth(), frame.getHeight()), 100, fos);
    }

}
