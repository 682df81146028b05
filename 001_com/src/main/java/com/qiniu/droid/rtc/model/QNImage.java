package com.qiniu.droid.rtc.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.qiniu.droid.rtc.util.SystemUtils;

public class QNImage {
    private static final String TAG = "QNImage";

    /**
     * -1 means no resource id. Each setter clears the other two sources, so only the most recently
     * set source is kept.
     */
    protected int mResourceId = -1;
    protected String mResourcePath = null;
    protected Context mContext;
    protected Bitmap mResourceBitmap;

    protected int mImageWidth = 0;
    protected int mImageHeight = 0;

    /**
     * Constructor of Base Image
     *
     * @param context , Context of Application
     */
    public QNImage(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Illegal context.");
        }
        // The application context is kept, not the one passed in, so the image does not hold on to
        // a shorter-lived context.
        mContext = context.getApplicationContext();
    }

    /***
     * Set absolute path of image resource
     *
     * @param resPath , Absolute path of image resource.
     * @return this {@link QNImage}
     */
    public QNImage setResourcePath(String resPath) {
        if (resPath == null) {
            throw new IllegalArgumentException("Illegal resource path.");
        }
        mResourcePath = resPath;
        mResourceId = -1;
        mResourceBitmap = null;
        return this;
    }

    /***
     * Set resource ID in application resources.
     *
     * @param resId , Resource id
     * @return this {@link QNImage}
     */
    public QNImage setResourceID(int resId) {
        // 0 is accepted; only negative ids are rejected.
        if (resId < 0) {
            throw new IllegalArgumentException("Illegal resource id.");
        }
        mResourceId = resId;
        mResourcePath = null;
        mResourceBitmap = null;
        return this;
    }

    /***
     * Set Image Bitmap
     *
     * @param resBitmap , Bitmap when creating Image
     * @return this {@link QNImage}
     */
    public QNImage setResourceBitmap(Bitmap resBitmap) {
        if (resBitmap == null) {
            throw new IllegalArgumentException("Illegal resource bitmap");
        }
        mResourceBitmap = resBitmap;
        mResourceId = -1;
        mResourcePath = null;
        return this;
    }

    public Bitmap getImageBitmap(int screenWidth, int screenHeight) {
        // Each axis falls back on its own. With setSize(200, 0) on a 1280x720 screen the target is
        // 200x720.
        int stickX = mImageWidth > 0 ? mImageWidth : screenWidth;
        int stickY = mImageHeight > 0 ? mImageHeight : screenHeight;

        // Because the setters keep a single source, at most one branch applies. Returns null when
        // no source was ever set.
        if (mResourceBitmap != null) {
            return SystemUtils.scaleBitmap(mResourceBitmap, stickX, stickY);
        } else if (mResourceId != -1) {
            return SystemUtils.decodeSampledResource(mContext.getResources(), mResourceId, stickX, stickY);
        } else if (mResourcePath != null) {
            return SystemUtils.decodeSampledFile(mResourcePath, stickX, stickY);
        }

        return null;
    }

    /**
     * Checks only that a source was set, not that the file or resource can be decoded.
     */
    public boolean isValidate() {
        if (mResourceBitmap == null && mResourcePath == null && mResourceId == -1) {
            return false;
        }
        return true;
    }

    /**
     * Set image size
     * <p>
     * Set width and height of image. If not set, the width and height will be same as background.
     *
     * @param width  , width of image, in pixels
     * @param height , height of image, in pixels
     * @return this {@link QNImage}
     */
    public QNImage setSize(int width, int height) {
        // Values are not checked. Zero or negative means use the background size.
        mImageWidth = width;
        mImageHeight = height;
        return this;
    }

    /**
     * Get image's width
     *
     * @return image's width, in pixels
     */
    public int getWidth() {
        return mImageWidth;
    }

    /**
     * Get image's height
     *
     * @return image's height, in pixels
     */
    public int getHeight() {
        return mImageHeight;
    }

}
