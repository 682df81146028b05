/*
 * Holds subscription state for one profile of a track. The profile and its subscribed flag can
 * only be read here and are set by subclasses or package code, while callers can set the
 * choose-to-subscribe and maintain-layer flags.
 */
package com.qiniu.droid.rtc;

public class QNTrackSubConfiguration {

    protected QNTrackProfile mProfile;
    protected boolean mProfileSubscribed;
    protected boolean mChooseToSub;
    protected boolean mMaintainLayer;

    public boolean isMaintainLayer() {
        return mMaintainLayer;
    }

    public void setMaintainLayer(boolean maintainLayer) {
        mMaintainLayer = maintainLayer;
    }

    public void setChooseToSub(boolean chooseToSub) {
        mChooseToSub = chooseToSub;
    }

    public boolean isChooseToSub() {
        return mChooseToSub;
    }

    public QNTrackProfile getProfile() {
        return mProfile;
    }

    public boolean isProfileSubscribed() {
        return mProfileSubscribed;
    }
}
