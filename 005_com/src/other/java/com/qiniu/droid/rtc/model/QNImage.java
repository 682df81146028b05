/*
 * Describes an image taken from one of three sources: an in-memory Bitmap, a resource id or a file
 * path. It can also carry an optional fixed size, and it is loaded as a Bitmap through
 * BitmapUtils. Each source setter clears the other two, so the last one called wins. isValidate
 * reports whether any source is set.
 */
package com.qiniu.droid.rtc.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.qiniu.droid.rtc.util.BitmapUtils;

public class QNImage {

    private static final String TAG = "QNImage";

    protected Context mContext;
    /**
     * -1 means no resource id; setResourceId rejects negatives, so a real id never equals it.
     */
    protected int mResourceId = -1;
    protected String mResourcePath = null;
    protected Bitmap mResourceBitmap;
    protected int mImageWidth = 0;
    protected int mImageHeight = 0;

    public QNImage(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Illegal context.");
        }
        // The application context is stored in place of the one passed in.
        this.mContext = context.getApplicationContext();
    }

    public QNImage setResourcePath(String resourcePath) {
        if (resourcePath == null) {
            throw new IllegalArgumentException("Illegal resource path.");
        }
        mResourcePath = resourcePath;
        mResourceId = -1;
        mResourceBitmap = null;
        return this;
    }

    public QNImage setResourceId(int resourceId) {
        if (resourceId < 0) {
            throw new IllegalArgumentException("Illegal resource id.");
        }
        mResourceId = resourceId;
        mResourcePath = null;
        mResourceBitmap = null;
        return this;
    }

    public QNImage setResourceBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            throw new IllegalArgumentException("Illegal resource bitmap");
        }
        mResourceBitmap = bitmap;
        mResourceId = -1;
        mResourcePath = null;
        return this;
    }

    public Bitmap getImageBitmap(int width, int height) {
        // A positive size from setImageSize overrides the arguments one dimension at a time: with
        // setImageSize(0, 200) and a call of (640, 480), w is 640 and h is 200.
        int w = mImageWidth > 0 ? mImageWidth : width;
        int h = mImageHeight > 0 ? mImageHeight : height;
        if (mResourceBitmap != null) {
            return BitmapUtils.loadBitmap(mResourceBitmap, w, h);
        } else if (mResourceId != -1) {
            return BitmapUtils.loadBitmap(mContext.getResources(), mResourceId, w, h);
        } else if (mResourcePath != null) {
            return BitmapUtils.loadBitmap(mResourcePath, w, h);
        } else {
            // With no source set the result is null, matching isValidate returning false.
            return null;
        }
    }

    public boolean isValidate() {
        return !(mResourceBitmap == null && mResourcePath == null && mResourceId == -1);
    }

    public QNImage setImageSize(int width, int height) {
        mImageWidth = width;
        mImageHeight = height;
        return this;
    }

    public int getImageWidth() {
        return mImageWidth;
    }

    public int getImageHeight() {
        return mImageHeight;
    }
}
