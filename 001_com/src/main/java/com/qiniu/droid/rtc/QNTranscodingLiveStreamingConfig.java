/*
 * Holds the output layout of a transcoded live stream: canvas size, frame rate, bitrate and its
 * optional bounds, render mode, watermark and background images, and whether to hold the last
 * frame. Native code reads the values through the annotated getters. toJsonObject builds the JSON
 * form, adding optional keys only when they carry a usable value and passing each image to its own
 * serializer.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.util.JsonUtils;
import com.qiniu.droid.rtc.util.HashUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.CalledByNative;

public class QNTranscodingLiveStreamingConfig extends QNLiveStreamingConfig {
    private int mWidth;
    private int mHeight;
    private int mVideoFrameRate;
    private int mBitrate;
    private int mMinBitrate;
    private int mMaxBitrate;
    /**
     * Defaults to ASPECT_FILL; setting null leaves stretchMode out of the JSON.
     */
    private QNRenderMode mRenderMode = QNRenderMode.ASPECT_FILL;
    private List<QNTranscodingLiveStreamingImage> mWatermarks;
    private QNTranscodingLiveStreamingImage mBackground;
    private boolean mHoldLastFrame;

    @CalledByNative
    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        this.mWidth = width;
    }

    @CalledByNative
    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        this.mHeight = height;
    }

    @CalledByNative
    public int getVideoFrameRate() {
        return mVideoFrameRate;
    }

    public void setVideoFrameRate(int videoFrameRate) {
        this.mVideoFrameRate = videoFrameRate;
    }

    @CalledByNative
    public int getBitrate() {
        return mBitrate;
    }

    public void setBitrate(int bitrate) {
        this.mBitrate = bitrate;
    }

    @CalledByNative
    public int getMinBitrate() {
        return mMinBitrate;
    }

    @CalledByNative
    public int getMaxBitrate() {
        return mMaxBitrate;
    }

    /**
     * Each bound is stored as given, and a bound of zero or below is left out of the JSON, so
     * passing 0 for one side omits only that key.
     */
    public void setBitrateRange(int min, int max) {
        this.mMinBitrate = min;
        this.mMaxBitrate = max;
    }

    @CalledByNative
    public QNRenderMode getRenderMode() {
        return mRenderMode;
    }

    public void setRenderMode(QNRenderMode mode) {
        this.mRenderMode = mode;
    }

    @CalledByNative
    public List<QNTranscodingLiveStreamingImage> getWatermarks() {
        return mWatermarks;
    }

    public void setWatermarks(List<QNTranscodingLiveStreamingImage> watermarks) {
        this.mWatermarks = watermarks;
    }

    @CalledByNative
    public QNTranscodingLiveStreamingImage getBackground() {
        return mBackground;
    }

    public void setBackground(QNTranscodingLiveStreamingImage background) {
        this.mBackground = background;
    }

    @CalledByNative
    public boolean isHoldLastFrame() {
        return mHoldLastFrame;
    }

    public void setHoldLastFrame(boolean enable) {
        this.mHoldLastFrame = enable;
    }

    @Override
    public int hashCode() {
        // Only the inherited stream id and URL feed the hash, seeded with 23, so two configs that
        // differ only in size or bitrate hash alike.
        int result = HashUtils.hashValue(23, mStreamID);
        return HashUtils.hashValue(result, mUrl);
    }

    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        JsonUtils.put(jsonObject, "id", getStreamID());
        JsonUtils.put(jsonObject, "publishUrl", getUrl());
        // Width, height, fps and kbps are always written, even when they are still 0.
        JsonUtils.put(jsonObject, "width", getWidth());
        JsonUtils.put(jsonObject, "height", getHeight());
        JsonUtils.put(jsonObject, "fps", getVideoFrameRate());
        JsonUtils.put(jsonObject, "kbps", getBitrate());
        JsonUtils.put(jsonObject, "holdLastFrame", mHoldLastFrame);
        if (getMinBitrate() > 0) {
            JsonUtils.put(jsonObject, "minRate", getMinBitrate());
        }
        if (getMaxBitrate() > 0) {
            JsonUtils.put(jsonObject, "maxRate", getMaxBitrate());
        }
        if (getRenderMode() != null) {
            JsonUtils.put(jsonObject, "stretchMode", getRenderMode().getMode());
        }
        if (mWatermarks != null && !mWatermarks.isEmpty()) {
            JSONArray watermarkArray = new JSONArray();
            for (QNTranscodingLiveStreamingImage image : mWatermarks) {
                // Images that fail isValidate are dropped; for example, with two watermarks where
                // one has width 0, the array holds one entry.
                if (image.isValidate()) {
                    watermarkArray.put(image.toJsonObject());
                }
            }
            // If every image was invalid, the watermarks key is omitted rather than written as an
            // empty array.
            if (watermarkArray.length() > 0) {
                JsonUtils.put(jsonObject, "watermarks", watermarkArray);
            }
        }
        // A background is written only when it is set and valid; otherwise the key is absent.
        if (mBackground != null && mBackground.isValidate()) {
            JsonUtils.put(jsonObject, "background", mBackground.toJsonObject());
        }
        return jsonObject;
    }
}
