/*
 * Describes an image placed on the transcoded canvas by URL, position and size, serialized under
 * short keys for the stream layout.
 */
package com.qiniu.droid.rtc;

import android.text.TextUtils;

import com.qiniu.droid.rtc.util.JsonUtils;

import org.json.JSONObject;
import org.webrtc.CalledByNative;

public class QNTranscodingLiveStreamingImage {
    private String mUrl;
    private int mX;
    private int mY;
    private int mWidth;
    private int mHeight;

    @CalledByNative
    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    @CalledByNative
    public int getX() {
        return mX;
    }

    public void setX(int x) {
        this.mX = x;
    }

    @CalledByNative
    public int getY() {
        return mY;
    }

    public void setY(int y) {
        this.mY = y;
    }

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

    /**
     * Requires a positive width and height and a non-null, non-empty URL; position is not checked,
     * so an x or y of 0 or below still passes.
     */
    public boolean isValidate() {
        return getWidth() > 0 && getHeight() > 0 && !TextUtils.isEmpty(getUrl());
    }

    /**
     * Writes every field without checking validity; QNTranscodingLiveStreamingConfig filters with
     * isValidate before calling this.
     */
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        JsonUtils.put(jsonObject, "w", getWidth());
        JsonUtils.put(jsonObject, "h", getHeight());
        JsonUtils.put(jsonObject, "x", getX());
        JsonUtils.put(jsonObject, "y", getY());
        JsonUtils.put(jsonObject, "url", getUrl());
        return jsonObject;
    }
}
