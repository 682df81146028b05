package com.qiniu.droid.rtc.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import com.qiniu.droid.rtc.util.BitmapUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 水印类
 * 用于给视频帧添加水印
 */
public class QNVideoWaterMark extends QNImage {

    private static final String TAG = "QNVideoWaterMark";

    /**
     * Alpha starts fully opaque at 255, and setAlpha keeps it within [0, 255].
     */
    private int mAlpha = 255;

    // 水印相对于背景的大小，取值 (0.0f-1.0f]
    private float mRelativeSize = 0.0F;

    // 水印的横坐标，取值 [0.0f-1.0f]
    private float mWaterMarkX = 0.0F;

    // 水印的纵坐标，取值 [0.0f-1.0f]
    private float mWaterMarkY = 0.0F;

    /**
     * 水印相对于背景大小
     */
    public enum SIZE {
        LARGE(0.4F),

        MEDIUM(0.3F),

        SMALL(0.2F);

        private float mValue;

        SIZE(float value) {
            mValue = value;
        }

        /**
         * 获取对应的相对大小值
         *
         * @return float value of the corresponding SIZE
         */
        public float getValue() {
            return mValue;
        }
    }

    /**
     * 创建水印
     *
     * @param ctx 上下文，通过资源 id 加载水印时使用
     */
    public QNVideoWaterMark(Context ctx) {
        super(ctx);
    }

    /**
     * 设置水印相对于背景大小，请确保大小为 {@link SIZE} 中的值
     *
     * @param size 水印相对于背景的大小，应该为 {@link SIZE} 中枚举值
     * @return 当前 QNVideoWaterMark 的引用
     */
    public QNVideoWaterMark setWaterMarkRelativeSize(SIZE size) {
        setWaterMarkRelativeSize(size.getValue());
        return this;
    }

    /**
     * 设置水印相对于背景大小，请确保大小在 (0.0f-1.0f] 中
     *
     * @param size 水印相对于背景的大小
     * @return 当前 QNVideoWaterMark 的引用
     */
    public QNVideoWaterMark setWaterMarkRelativeSize(float size) {
        // Zero is rejected, so a size that has been set is always in (0, 1]. The default 0.0 means
        // no size was ever set.
        if (size <= 0 || size > 1.0f) {
            throw new IllegalArgumentException("size values MUST be [0.0f-1.0f]");
        }
        mRelativeSize = size;
        return this;
    }

    /**
     * 水印资源的绝对路径
     * 注意 ，当调用 {@link #setResourcePath(String)} {@link #setResourceId(int)} {@link #setResourceBitmap(Bitmap)} 方法时
     * 只有最后一个有效，前几个无效
     *
     * @param imageAbsPath 水印图片的绝对路径
     * @return 当前 QNVideoWaterMark 的引用
     */
    @Override
    public QNVideoWaterMark setResourcePath(String imageAbsPath) {
        if (imageAbsPath == null) {
            throw new IllegalArgumentException("Illegal resource path.");
        }
        mResourcePath = imageAbsPath;

        // Clearing the other two sources keeps one active source, so the last setter wins. -1
        // means "no resource id".
        mResourceId = -1;
        mResourceBitmap = null;
        return this;
    }

    /**
     * 水印资源的资源 id
     * 注意 ，当调用 {@link #setResourcePath(String)} {@link #setResourceId(int)} {@link #setResourceBitmap(Bitmap)} 方法时
     * 只有最后一个有效，前几个无效
     *
     * @param newResourceId 水印图片的资源 id
     * @return 当前 QNVideoWaterMark 的引用
     */
    @Override
    public QNVideoWaterMark setResourceId(int newResourceId) {
        // Only negative ids are rejected. Id 0 is accepted, and -1 stays reserved as "unset".
        if (newResourceId < 0) {
            throw new IllegalArgumentException("Illegal resource id.");
        }

        mResourceId = newResourceId;

        mResourcePath = null;
        mResourceBitmap = null;
        return this;
    }

    /**
     * 水印资源的 Bitmap 对象
     * 注意 ，当调用 {@link #setResourcePath(String)} {@link #setResourceId(int)} {@link #setResourceBitmap(Bitmap)} 方法时
     * 只有最后一个有效，前几个无效
     *
     * @param newResourceBitmap 水印图片的 Bitmap 对象
     * @return 当前 QNVideoWaterMark 的引用
     */
    @Override
    public QNVideoWaterMark setResourceBitmap(Bitmap newResourceBitmap) {
        if (newResourceBitmap == null) {
            throw new IllegalArgumentException("Illegal resource bitmap");
        }
        mResourceBitmap = newResourceBitmap;

        mResourceId = -1;
        mResourcePath = null;
        return this;
    }


    /**
     * 设置水印位置。
     * 水印横坐标相对于背景视频帧宽度的位置百分比。
     * 水印纵坐标相对于背景视频帧高度的位置百分比。
     * 参数范围：[0.0f-1.0f]
     *
     * @param x 水印横坐标
     * @param y 水印纵坐标
     * @return 当前水印实例
     */
    public QNVideoWaterMark setWaterMarkPosition(float x, float y) {
        if (x < 0 || x > 1.0f || y < 0 || y > 1.0f) {
            throw new IllegalArgumentException("position values MUST be [0.0f-1.0f]");
        }

        mWaterMarkX = x;
        mWaterMarkY = y;
        return this;
    }

    /**
     * 设置水印透明度
     * 参数透明度仅支持 [0...255]
     *
     * @param alpha 设置透明度的值，[0...255]
     * @return 当前水印实例
     */
    public QNVideoWaterMark setAlpha(int alpha) {
        if (alpha < 0 || alpha > 255) {
            throw new IllegalArgumentException("alpha value should be [0...255]:" + alpha);
        }

        mAlpha = alpha;
        return this;
    }

    /**
     * 获取水印透明度
     *
     * @return 当前水印透明度的值，[0...255]
     */
    public int getAlpha() {
        return mAlpha;
    }

    /**
     * 获得水印的横坐标
     *
     * @return 水印的横坐标
     */
    public float getWaterMarkX() {
        return mWaterMarkX;
    }

    /**
     * 获得水印的纵坐标
     *
     * @return 水印的纵坐标
     */
    public float getWaterMarkY() {
        return mWaterMarkY;
    }

    /**
     * 水印相对于背景的大小
     *
     * @return 水印相对于背景的大小
     */
    public float getWaterMarkRelativeSize() {
        return mRelativeSize;
    }

    /**
     * 按背景尺寸获取水印 Bitmap
     *
     * @param bgWidth  背景的宽度
     * @param bgHeight 背景的高度
     * @return 水印 Bitmap
     */
    public Bitmap getWatermarkBitmap(int bgWidth, int bgHeight) {
        // The target size has to be known first, so the source is scaled or decoded straight to a
        // size that fits the background.
        checkAndSetResolution(bgWidth, bgHeight);

        if (mResourceBitmap != null) {
            return BitmapUtils.scaleBitmap(mResourceBitmap, mImageWidth, mImageHeight);
        }

        if (mResourceId != -1) {
            return BitmapUtils.decodeResource(mContext.getResources(), mResourceId, mImageWidth, mImageHeight);
        }

        if (mResourcePath != null) {
            return BitmapUtils.decodeFile(mResourcePath, mImageWidth, mImageHeight);
        }

        return null;
    }

    /**
     * Uses the stored size if one exists, otherwise the natural size of the source, then clamps it
     * to the background. The result is stored, so later calls start from it and can only shrink
     * it. With no source, both sides stay 0.
     */
    private void checkAndSetResolution(int bgWidth, int bgHeight) {
        int w = 0;
        int h = 0;
        if (mImageWidth > 0 && mImageHeight > 0) {
            // 已设置水印尺寸
            w = mImageWidth;
            h = mImageHeight;
        } else if (mResourceBitmap != null) {
            // 用户传递了水印资源 bitmap
            w = mResourceBitmap.getWidth();
            h = mResourceBitmap.getHeight();
        } else if (mResourceId != -1) {
            // 用户传递了水印资源 id
            Point point = BitmapUtils.getResourceSize(mContext.getResources(), mResourceId);
            w = point.x;
            h = point.y;
        } else if (mResourcePath != null) {
            // 用户传递了水印资源 path
            Point point = BitmapUtils.getFileSize(mResourcePath);
            w = point.x;
            h = point.y;
        }

        // Example: image 800x400 on a 640x480 background gives w = 640 and h = (int)(640 / 800f *
        // 400) = 320, which keeps the ratio. When both sides exceed the background, each side is
        // clamped to it on its own.
        if (w > bgWidth || h > bgHeight) {
            // 水印图片太大，按照最大尺寸进行水印
            int originalW = w;
            w = w > bgWidth ? bgWidth : (int) (bgHeight / (float) h * w);
            h = h > bgHeight ? bgHeight : (int) (bgWidth / (float) originalW * h);
        }

        mImageWidth = w;
        mImageHeight = h;
    }

    @Override
    public String toString() {
        // Only the position and alpha are written; the relative size and the source are not.
        JSONObject json = new JSONObject();
        try {
            json.put("PositionX", mWaterMarkX);
            json.put("PositionY", mWaterMarkY);
            json.put("Alpha", mAlpha);

            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return e.toString();
        }
    }
}
