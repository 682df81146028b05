/*
 * Places one track on the transcoded canvas with its position, stacking order, size, render mode
 * and whether SEI data is carried. Native code reads it through the annotated getters, and
 * toJsonObject gives the JSON form.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.util.JsonUtils;

import org.json.JSONObject;
import org.webrtc.CalledByNative;

public class QNTranscodingLiveStreamingTrack {
    private String mTrackID;
    private int mX;
    private int mY;
    /**
     * Stacking order, written under the key z.
     */
    private int mZOrder;
    private int mWidth;
    private int mHeight;
    /**
     * Defaults to ASPECT_FILL; a null mode drops stretchMode from the JSON.
     */
    private QNRenderMode mRenderMode = QNRenderMode.ASPECT_FILL;
    /**
     * Written as supportsei, and false unless set.
     */
    private boolean mSEIEnabled;

    @CalledByNative
    public String getTrackID() {
        return mTrackID;
    }

    public void setTrackID(String trackID) {
        this.mTrackID = trackID;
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
    public int getZOrder() {
        return mZOrder;
    }

    public void setZOrder(int zOrder) {
        this.mZOrder = zOrder;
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

    @CalledByNative
    public QNRenderMode getRenderMode() {
        return mRenderMode;
    }

    public void setRenderMode(QNRenderMode mode) {
        this.mRenderMode = mode;
    }

    @CalledByNative
    public boolean isSEIEnabled() {
        return mSEIEnabled;
    }

    public void setSEIEnabled(boolean enabled) {
        this.mSEIEnabled = enabled;
    }

    /**
     * Unlike the image class, no validity check happens here, and every numeric field is written
     * even when 0, so an unset size goes out as w 0 and h 0.
     */
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        JsonUtils.put(jsonObject, "trackid", getTrackID());
        if (getRenderMode() != null) {
            JsonUtils.put(jsonObject, "stretchMode", getRenderMode().getMode());
        }
        JsonUtils.put(jsonObject, "x", getX());
        JsonUtils.put(jsonObject, "y", getY());
        JsonUtils.put(jsonObject, "z", getZOrder());
        JsonUtils.put(jsonObject, "w", getWidth());
        JsonUtils.put(jsonObject, "h", getHeight());
        JsonUtils.put(jsonObject, "supportsei", isSEIEnabled());
        return jsonObject;
    }
}
