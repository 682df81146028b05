/*
 * Holds the settings of one merged stream job through plain getters and setters: output size,
 * frame rate, bitrates, stretch mode, watermark and background images, and a hold-last-frame flag.
 * toJsonObject turns these settings into a JSONObject. Id, publish URL, size, fps, bitrate and
 * hold-last-frame are always written. The optional fields are added only when they carry a usable
 * value. hashCode draws on the job id and publish URL alone.
 */
package com.qiniu.droid.rtc.model;

import com.qiniu.droid.rtc.QNRenderMode;
import com.qiniu.droid.rtc.QNTranscodingLiveStreamingImage;
import com.qiniu.droid.rtc.util.HashUtils;
import com.qiniu.droid.rtc.util.JsonUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QNMergeJob {
    private String mMergeJobId;
    private String mPublishUrl;
    /**
     * Read and written only through its deprecated accessors; toJsonObject does not write it.
     */
    @Deprecated
    private boolean mAudioOnly;
    private int mWidth;
    private int mHeight;
    private int mFps;
    /**
     * The three bitrate fields are in bits per second; toJsonObject divides each by 1000 to get
     * the kbps figures it writes.
     */
    private int mBitrate;
    private int mMinBitrate;
    private int mMaxBitrate;
    private QNRenderMode mStretchMode;
    /**
     * Each image, watermark or background, is serialized only if its isValidate returns true.
     */
    private List<QNTranscodingLiveStreamingImage> mWatermarks;
    private QNTranscodingLiveStreamingImage mBackGround;
    private boolean mHoldLastFrame;

    public String getMergeJobId() {
        return mMergeJobId;
    }

    public void setMergeJobId(String mergeJobId) {
        mMergeJobId = mergeJobId;
    }

    public String getPublishUrl() {
        return mPublishUrl;
    }

    public void setPublishUrl(String publishUrl) {
        mPublishUrl = publishUrl;
    }

    @Deprecated
    public boolean isAudioOnly() {
        return mAudioOnly;
    }

    @Deprecated
    public void setAudioOnly(boolean audioOnly) {
        mAudioOnly = audioOnly;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public int getFps() {
        return mFps;
    }

    public void setFps(int fps) {
        mFps = fps;
    }

    public int getBitrate() {
        return mBitrate;
    }

    public void setBitrate(int bitrate) {
        this.mBitrate = bitrate;
    }

    public int getMinBitrate() {
        return mMinBitrate;
    }

    public void setMinBitrate(int minBitrate) {
        mMinBitrate = minBitrate;
    }

    public int getMaxBitrate() {
        return mMaxBitrate;
    }

    public void setMaxBitrate(int maxBitrate) {
        mMaxBitrate = maxBitrate;
    }

    public QNRenderMode getStretchMode() {
        return mStretchMode;
    }

    public void setStretchMode(QNRenderMode stretchMode) {
        mStretchMode = stretchMode;
    }

    public List<QNTranscodingLiveStreamingImage> getWatermarks() {
        return mWatermarks;
    }

    public void setBackground(QNTranscodingLiveStreamingImage qnbackground) {
        mBackGround = qnbackground;
    }

    public QNTranscodingLiveStreamingImage getBackGround() {
        return mBackGround;
    }

    public void setWatermarks(List<QNTranscodingLiveStreamingImage> watermarks) {
        mWatermarks = watermarks;
    }

    public boolean isHoldLastFrame() {
        return mHoldLastFrame;
    }

    public void setHoldLastFrame(boolean holdLastFrame) {
        this.mHoldLastFrame = holdLastFrame;
    }

    /**
     * Starts from seed 23 and folds in only the id and publish URL, so jobs that differ only in
     * size, rates or images hash alike.
     */
    @Override
    public int hashCode() {
        int code = 23;
        code = HashUtils.hashValue(code, mMergeJobId);
        code = HashUtils.hashValue(code, mPublishUrl);
        return code;
    }

    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        JsonUtils.put(jsonObject, "id", getMergeJobId());
        JsonUtils.put(jsonObject, "publishUrl", getPublishUrl());
        JsonUtils.put(jsonObject, "width", getWidth());
        JsonUtils.put(jsonObject, "height", getHeight());
        JsonUtils.put(jsonObject, "fps", getFps());
        // Integer division truncates: 1,500,000 becomes 1500, and any value under 1000 becomes 0.
        JsonUtils.put(jsonObject, "kbps", getBitrate() / 1000);
        JsonUtils.put(jsonObject, "holdLastFrame", mHoldLastFrame);
        // A zero or negative min or max rate is left out of the JSON rather than sent as 0.
        if (getMinBitrate() > 0) {
            JsonUtils.put(jsonObject, "minRate", getMinBitrate() / 1000);
        }

        if (getMaxBitrate() > 0) {
            JsonUtils.put(jsonObject, "maxRate", getMaxBitrate() / 1000);
        }

        // The stretchMode key is omitted when no mode is set.
        if (getStretchMode() != null) {
            JsonUtils.put(jsonObject, "stretchMode", getStretchMode().getMode());
        }

        // Invalid watermarks are skipped, and if none remain the watermarks key is left out
        // entirely rather than written as an empty array.
        if (mWatermarks != null && !mWatermarks.isEmpty()) {
            JSONArray watermarkArray = new JSONArray();
            for (QNTranscodingLiveStreamingImage watermark : mWatermarks) {
                if (watermark.isValidate()) {
                    watermarkArray.put(watermark.toJsonObject());
                }
            }
            if (watermarkArray.length() > 0) {
                JsonUtils.put(jsonObject, "watermarks", watermarkArray);
            }
        }

        // The background is written only when it is set and valid.
        if (mBackGround != null && mBackGround.isValidate()) {
            JsonUtils.put(jsonObject, "background", mBackGround.toJsonObject());
        }

        return jsonObject;
    }
}
