/*
 * Describes one audio or video track. Id, owning user, kind and sub-configuration list are
 * protected and assigned by subclasses or same-package code, while the master, muted and tag flags
 * have public setters. isAudio and isVideo compare through the kind constants, so an unset kind
 * makes both false. toString leaves out kind when it is null and tag when it is null or
 * zero-length.
 */
package com.qiniu.droid.rtc;

import android.text.TextUtils;

import java.util.List;

public class QNTrackInfo {
    protected String mTrackId;
    protected String mUserId;
    protected QNTrackKind mTrackKind;
    /**
     * getSubConfigures hands out this list itself; it is null until assigned, and changes made by
     * callers show up here.
     */
    protected List<QNTrackSubConfiguration> mConfigures;
    private boolean mIsMaster;
    private boolean mMuted;
    private String mTag;

    /**
     * 获取 QNTrackInfo 的 track id
     *
     * @return track id
     */
    public String getTrackId() {
        return mTrackId;
    }

    /**
     * 获取 QNTrackInfo 的 user id
     *
     * @return user id
     */
    public String getUserId() {
        return mUserId;
    }

    /**
     * 获取 QNTrackInfo 的 track kind
     *
     * @return track kind
     * @see QNTrackKind
     */
    public QNTrackKind getTrackKind() {
        return mTrackKind;
    }

    public boolean isMaster() {
        return mIsMaster;
    }

    public void setMaster(boolean master) {
        mIsMaster = master;
    }

    public List<QNTrackSubConfiguration> getSubConfigures() {
        return mConfigures;
    }

    public boolean isMuted() {
        return mMuted;
    }

    public void setMuted(boolean muted) {
        mMuted = muted;
    }

    public String getTag() {
        return mTag;
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    public boolean isAudio() {
        // Calling equals on the constant rather than on the field avoids a NullPointerException
        // when the kind is unset.
        return QNTrackKind.AUDIO.equals(getTrackKind());
    }

    public boolean isVideo() {
        return QNTrackKind.VIDEO.equals(getTrackKind());
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("trackId: ").append(getTrackId());
        builder.append(", master: ").append(isMaster());
        if (getTrackKind() != null) {
            builder.append(", kind: ").append(getTrackKind().name());
        }
        // TextUtils.isEmpty is true for both a null and a zero-length tag, so neither adds a tag
        // entry.
        if (!TextUtils.isEmpty(getTag())) {
            builder.append(", tag: ").append(getTag());
        }
        builder.append(", muted: ").append(isMuted());
        builder.append("}");
        return builder.toString();
    }
}
