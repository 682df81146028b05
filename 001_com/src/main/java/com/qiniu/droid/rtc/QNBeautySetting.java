/*
 * Holds three beauty levels fixed at construction and one on/off flag that can change.
 */
package com.qiniu.droid.rtc;

/**
 * Beauty levels, each in [0, 1]. The setting is off until setEnable(true).
 */
public class QNBeautySetting {
    /**
     * Starts false, the Java default, and is the only field that can change after construction.
     */
    private boolean mEnabled;
    private final float mSmoothLevel;
    private final float mWhiten;
    private final float mRedden;

    /**
     * The levels are stored as given, with no clamping to [0, 1].
     */
    public QNBeautySetting(float smoothLevel, float whiten, float redden) {
        mSmoothLevel = smoothLevel;
        mWhiten = whiten;
        mRedden = redden;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnable(boolean enable) {
        mEnabled = enable;
    }

    public float getSmoothLevel() {
        return mSmoothLevel;
    }

    public float getWhiten() {
        return mWhiten;
    }

    public float getRedden() {
        return mRedden;
    }
}
