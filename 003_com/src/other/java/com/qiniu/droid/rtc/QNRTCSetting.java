/*
 * Collects global engine options that have defaults and exposes them through chained setters and
 * plain getters. It serializes them two ways: toString for logs, and toJsonObjectForSetting, which
 * writes each option under a string key through JsonSettingWriter. Enum values are written as
 * their constant names.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.utils.JsonSettingWriter;

import org.json.JSONObject;

public class QNRTCSetting {
    /**
     * Written into the JSON by constant name, so renaming a constant changes the value that is
     * sent.
     */
    public enum TransportPolicy {
        FORCE_UDP,
        FORCE_TCP,
        PREFER_UDP,
    }

    private static final String TAG = "QNRTCSetting";

    private boolean mHWCodecEnabled = true;
    private boolean mMaintainResolution = false;
    /**
     * This is the only option without a default. It stays null until setFieldTrials is called and
     * goes to the writer as it is.
     */
    private String mFieldTrials;
    private TransportPolicy mTransportPolicy = TransportPolicy.FORCE_UDP;
    private boolean mEncoderQualityMode = false;
    private boolean mIsAEC3Enabled = true;
    private boolean mDefaultAudioRouteToSpeakerphone = true;
    private QNLogLevel mLogLevel = QNLogLevel.INFO;

    public QNRTCSetting() {
    }

    public QNRTCSetting setHWCodecEnabled(boolean enabled) {
        mHWCodecEnabled = enabled;
        return this;
    }

    public boolean isMaintainResolution() {
        return mMaintainResolution;
    }

    public QNRTCSetting setMaintainResolution(boolean maintain) {
        mMaintainResolution = maintain;
        return this;
    }

    public boolean isHWCodecEnabled() {
        return mHWCodecEnabled;
    }

    public String getFieldTrials() {
        return mFieldTrials;
    }

    public QNRTCSetting setFieldTrials(String trials) {
        mFieldTrials = trials;
        return this;
    }

    public TransportPolicy getTransportPolicy() {
        return mTransportPolicy;
    }

    public QNRTCSetting setTransportPolicy(TransportPolicy transportPolicy) {
        mTransportPolicy = transportPolicy;
        return this;
    }

    public boolean isEncoderQualityMode() {
        return mEncoderQualityMode;
    }

    public QNRTCSetting setEncoderQualityMode(boolean isQualityMode) {
        mEncoderQualityMode = isQualityMode;
        return this;
    }

    public boolean isAEC3Enabled() {
        return mIsAEC3Enabled;
    }

    public QNRTCSetting setAEC3Enabled(boolean aec3Enable) {
        mIsAEC3Enabled = aec3Enable;
        return this;
    }

    public boolean isDefaultAudioRouteToSpeakerphone() {
        return mDefaultAudioRouteToSpeakerphone;
    }

    public QNRTCSetting setDefaultAudioRouteToSpeakerphone(boolean enable) {
        mDefaultAudioRouteToSpeakerphone = enable;
        return this;
    }

    public QNLogLevel getLogLevel() {
        return mLogLevel;
    }

    public QNRTCSetting setLogLevel(QNLogLevel logLevel) {
        mLogLevel = logLevel;
        return this;
    }

    @Override
    public String toString() {
        // Lists every option and quotes only the field trials string; a null trials value prints
        // as 'null'.
        return "QNRTCSetting{" +
                "HWCodecEnabled=" + mHWCodecEnabled +
                ", MaintainResolution=" + mMaintainResolution +
                ", FieldTrials='" + mFieldTrials + '\'' +
                ", TransportPolicy=" + mTransportPolicy +
                ", EncoderQualityMode=" + mEncoderQualityMode +
                ", Aec3Enabled=" + mIsAEC3Enabled +
                ", DefaultAudioRouteToSpeakerphone=" + mDefaultAudioRouteToSpeakerphone +
                ", LogLevel=" + mLogLevel +
                '}';
    }

    /**
     * Builds a new JSONObject on each call. The string keys here, not the field names, are what
     * the reader of the object sees. With the defaults, for example, "transportPolicy" holds
     * "FORCE_UDP" and "logLevel" holds "INFO".
     */
    public JSONObject toJsonObjectForSetting() {
        JSONObject settingObject = new JSONObject();
        JsonSettingWriter.put(settingObject, "hwCodecEnabled", mHWCodecEnabled);
        JsonSettingWriter.put(settingObject, "maintainResolution", mMaintainResolution);
        // TransportPolicy does not override toString, so this writes the constant name. If the
        // transport policy or the log level below has been set to null, this method throws
        // NullPointerException.
        JsonSettingWriter.put(settingObject, "transportPolicy", mTransportPolicy.toString());
        JsonSettingWriter.put(settingObject, "fieldTrails", mFieldTrials);
        JsonSettingWriter.put(settingObject, "encoderQualityMode", mEncoderQualityMode);
        JsonSettingWriter.put(settingObject, "aec3Enabled", mIsAEC3Enabled);
        JsonSettingWriter.put(settingObject, "defaultAudioRouteToSpeakerphone", mDefaultAudioRouteToSpeakerphone);
        JsonSettingWriter.put(settingObject, "logLevel", mLogLevel.name());
        return settingObject;
    }
}
