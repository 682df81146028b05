package com.qiniu.droid.rtc.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.qiniu.droid.rtc.util.SystemUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class QNVideoWaterMark extends QNImage {
    private static final String TAG = "QNVideoWaterMark";

    /**
     * 水印缩放实际尺寸占背景总尺寸的比例
     */
    public enum SIZE {
        /**
         * Each value is the fraction of the background size taken by the watermark.
         */
        LARGE(0.4f), MEDIUM(0.3f), SMALL(0.2f);

        SIZE(float v) {
            mValue = v;
        }

        public final float getValue() {
            return mValue;
        }

        private float mValue;
    }

    private float mWaterMarkX = 0;
    private float mWaterMarkY = 0;
    /**
     * 255 is fully opaque, the default.
     */
    private int mAlpha = 255;
    /**
     * 0 means unset; the setters never store 0.
     */
    private float mRelativeSize = 0;

    /**
     * Constructor of WaterMark
     *
     * @param context Context of Application
     */
    public QNVideoWaterMark(Context context) {
        super(context);
    }

    /**
     * Set relative size of watermark.
     *
     * @param size , Relative size of watermark
     * @return {@link QNVideoWaterMark}, Watermark which contains setting of Image's position & size & alpha
     */
    public QNVideoWaterMark setRelativeSize(SIZE size) {
        setRelativeSize(size.getValue());
        return this;
    }

    /**
     * Set relative size of watermark, scale size values MUST be (0-1].
     *
     * @param size , Relative size of watermark
     * @return {@link QNVideoWaterMark }, Watermark which contains setting of Image's position & size & alpha
     */
    public QNVideoWaterMark setRelativeSize(float size) {
        // The upper bound 1 is allowed and 0 is rejected.
        if (size <= 0 || size > 1) {
            throw new IllegalArgumentException("size values MUST be (0.0f-1.0f]");
        }

        mRelativeSize = size;
        return this;
    }

    /**
     * 设置资源路径
     */
    @Override
    public QNVideoWaterMark setResourcePath(String resPath) {
        // Covariant override so chained calls keep the watermark type. The cast holds because the
        // parent returns this.
        return (QNVideoWaterMark) super.setResourcePath(resPath);
    }

    /**
     * 设置资源id
     */
    @Override
    public QNVideoWaterMark setResourceID(int resId) {
        return (QNVideoWaterMark) super.setResourceID(resId);
    }

    /**
     * 设置资源bitmap
     */
    @Override
    public QNVideoWaterMark setResourceBitmap(Bitmap resBitmap) {
        return (QNVideoWaterMark) super.setResourceBitmap(resBitmap);
    }

    /**
     * Set relative position of watermark image stick to video frame
     *
     * @param x , image x position, range [0.0f - 1.0f]
     * @param y , image y position, range [0.0f - 1.0f]
     * @return {@link QNVideoWaterMark }, Watermark which contains setting of Image's position & size & alpha
     */
    public QNVideoWaterMark setRelativePosition(float x, float y) {
        // Both ends are inclusive, so 0 and 1 are valid positions.
        if (x < 0.0f || x > 1.0f || y < 0.0f || y > 1.0f) {
            throw new IllegalArgumentException("position values MUST be [0.0f-1.0f]");
        }
        mWaterMarkX = x;
        mWaterMarkY = y;
        return this;
    }

    /**
     * Set alpha of watermark image
     *
     * @param alpha , alpha of watermark image, range [0, 255]
     * @return {@link QNVideoWaterMark }, Watermark which contains setting of Image's position & size & alpha
     */
    public QNVideoWaterMark setAlpha(int alpha) {
        if (alpha < 0 || alpha > 255) {
            throw new IllegalArgumentException("alpha value should be [0...255]:" + alpha);
        }
        mAlpha = alpha;
        return this;
    }

    public int getAlpha() {
        return mAlpha;
    }

    public float getX() {
        return mWaterMarkX;
    }

    public float getY() {
        return mWaterMarkY;
    }

    public float getRelativeSize() {
        return mRelativeSize;
    }

    public Bitmap getWatermarkBitmap(int screenWidth, int screenHeight) {
        // This overwrites mImageWidth and mImageHeight. Later calls start from the stored size,
        // not the source image size.
        checkAndSetResolution(screenWidth, screenHeight);

        if (mResourceBitmap != null) {
            return SystemUtils.scaleBitmap(mResourceBitmap, mImageWidth, mImageHeight);
        } else if (mResourceId != -1) {
            return SystemUtils.decodeSampledResource(mContext.getResources(), mResourceId, mImageWidth, mImageHeight);
        } else if (mResourcePath != null) {
            return SystemUtils.decodeSampledFile(mResourcePath, mImageWidth, mImageHeight);
        }

        return null;
    }

    private void checkAndSetResolution(int screenWidth, int screenHeight) {
        int watermarkWidth = 0;
        int watermarkHeight = 0;
        // An explicit size is used only when both dimensions are positive.
        if (mImageWidth > 0 && mImageHeight > 0) {
            watermarkWidth = mImageWidth;
            watermarkHeight = mImageHeight;
        } else if (mResourceBitmap != null) {
            watermarkWidth = mResourceBitmap.getWidth();
            watermarkHeight = mResourceBitmap.getHeight();
        } else if (mResourceId != -1) {
            // Only decode the bounds to read the image dimension
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the dimensions without allocating pixels. BitmapFactory sets outWidth and
            // outHeight to -1 when decoding fails.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(mContext.getResources(), mResourceId, options);
            watermarkWidth = options.outWidth;
            watermarkHeight = options.outHeight;
        } else if (mResourcePath != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mResourcePath, options);
            watermarkWidth = options.outWidth;
            watermarkHeight = options.outHeight;
        }

        // 如果超过屏幕大小就缩小到屏幕大小
        if (watermarkWidth > screenWidth || watermarkHeight > screenHeight) {
            // The axis that exceeds the screen is clamped, and the other axis is scaled by the
            // same ratio of the original size. A 400x1000 image on a 1280x720 screen becomes 288x720.
            int originalWidth = watermarkWidth;
            watermarkWidth = watermarkWidth > screenWidth ? screenWidth : (int) ((float) screenHeight / watermarkHeight * watermarkWidth);
            watermarkHeight = watermarkHeight > screenHeight ? screenHeight : (int) ((float) screenWidth / originalWidth * watermarkHeight);
        }

        // Stored so the computed size is reused by getImageBitmap and later watermark calls.
        mImageWidth = watermarkWidth;
        mImageHeight = watermarkHeight;
    }

    @Override
    public String toString() {
        // Only position and alpha are serialized; size and source are left out.
        JSONObject tmpObject = new JSONObject();
        try {
            tmpObject.put("PositionX", mWaterMarkX);
            tmpObject.put("PositionY", mWaterMarkY);
            tmpObject.put("Alpha", mAlpha);
            return tmpObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return e.toString();
        }
    }

}
