/*
 * Describes where one track sits in a merged layout: its position, stacking order, size, stretch
 * mode and an SEI flag. toJsonObject writes these under short keys (trackid, x, y, z, w, h,
 * supportsei). The getters and setters are plain, and toString gives a log line with the id and
 * geometry only.
 */
package com.qiniu.droid.rtc.model;

import com.qiniu.droid.rtc.QNRenderMode;
import com.qiniu.droid.rtc.util.JsonUtils;

import java.util.Locale;

import org.json.JSONObject;

public class QNMergeTrackOption {
    private String mTrackId;
    private int mX;
    private int mY;
    /**
     * Written as "z" for the layer order; no range is checked on it or on the other coordinates.
     */
    private int mZ;
    private int mWidth;
    private int mHeight;
    private QNRenderMode mStretchMode;
    private boolean mSupportSEI;

    public String getTrackId() {
        return mTrackId;
    }

    public void setTrackId(String trackId) {
        mTrackId = trackId;
    }

    public int getX() {
        return mX;
    }

    public void setX(int mX) {
        this.mX = mX;
    }

    public int getY() {
        return mY;
    }

    public void setY(int mY) {
        this.mY = mY;
    }

    public int getZ() {
        return mZ;
    }

    public void setZ(int mZ) {
        this.mZ = mZ;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int width) {
        this.mWidth = width;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int height) {
        this.mHeight = height;
    }

    public QNRenderMode getStretchMode() {
        return mStretchMode;
    }

    public void setStretchMode(QNRenderMode stretchMode) {
        this.mStretchMode = stretchMode;
    }

    public boolean isSupportSEI() {
        return mSupportSEI;
    }

    public void setSupportSEI(boolean supportSEI) {
        mSupportSEI = supportSEI;
    }

    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        JsonUtils.put(jsonObject, "trackid", getTrackId());
        // Stretch mode is the only optional key; all the others are written even when zero or
        // null.
        if (getStretchMode() != null) {
            JsonUtils.put(jsonObject, "stretchMode", getStretchMode().getMode());
        }
        JsonUtils.put(jsonObject, "x", getX());
        JsonUtils.put(jsonObject, "y", getY());
        JsonUtils.put(jsonObject, "z", getZ());
        JsonUtils.put(jsonObject, "w", getWidth());
        JsonUtils.put(jsonObject, "h", getHeight());
        JsonUtils.put(jsonObject, "supportsei", isSupportSEI());
        return jsonObject;
    }

    @Override
    public String toString() {
        // Locale.ENGLISH keeps digits in ASCII whatever the device locale; stretch mode and the
        // SEI flag are left out of this text.
        return String.format(Locale.ENGLISH, "trackId = %s, x = %d, y = %d, z = %d, w = %d, h = %d", getTrackId(), getX(), getY(), getZ(), getWidth(), getHeight());
    }
}
