/*
 * Holds codec and audio capture settings built by native code. Each nested enum turns a native
 * index into a value by adding one, so native 0 maps to the first value after Invalid and -1 maps
 * to Invalid. The AEC mode drives two derived flags, and HardwareSoftAEC counts as both soft and
 * hardware.
 */
package com.qiniu.droid.rtc.utils;

import org.webrtc.CalledByNative;

public class RTCSdkConfig {
    VideoEncoderType encoderType;
    VideoDecoderType decoderType;
    AudioRecordSampleRate sampleRate;
    AudioRecordChannel audioChannel;
    AudioAECMode aecMode;
    AudioSoftAECConfig aecConfig;

    /**
     * Called from native code, and it stores each argument as given.
     */
    @CalledByNative
    RTCSdkConfig(
            VideoEncoderType et,
            VideoDecoderType dt,
            AudioRecordSampleRate ars,
            AudioRecordChannel arc,
            AudioAECMode aam,
            AudioSoftAECConfig asac
    ){
        encoderType = et;
        decoderType = dt;
        sampleRate = ars;
        audioChannel = arc;
        aecMode = aam;
        aecConfig = asac;
    }

    public AudioRecordSampleRate getAudioRecordSampleRate() {
        return sampleRate;
    }

    public AudioRecordChannel getAudioRecordChannel() {
        return audioChannel;
    }

    public AudioAECMode getAudioAECMode() {
        return aecMode;
    }

    /**
     * True for SoftAEC and HardwareSoftAEC; Hardware, None and Invalid give false.
     */
    public boolean isAudioAECSoft() {
        return aecMode == AudioAECMode.HardwareSoftAEC || aecMode == AudioAECMode.SoftAEC;
    }

    /**
     * True for Hardware and HardwareSoftAEC; SoftAEC, None and Invalid give false.
     */
    public boolean isAudioAECHardware() {
        return aecMode == AudioAECMode.HardwareSoftAEC || aecMode == AudioAECMode.Hardware;
    }

    public AudioSoftAECConfig getAudioSoftAECConfig() {
        return aecConfig;
    }

    @Override
    public String toString() {
        // Calls name() or toString() on every field, so any null field throws
        // NullPointerException. aecConfig is printed in its own brace-opened form.
        return "{ encoder: "
                + encoderType.name()
                + ", decoder: "
                + decoderType.name()
                + ", samplerate: "
                + sampleRate.name()
                + ", channel: "
                + audioChannel.name()
                + ", aecmode: "
                + aecMode.name()
                + ", aecconfig: "
                + aecConfig.toString()
                + " }";
    }

    public enum VideoEncoderType {
        Invalid,
        HardwareH264,
        SoftwareH264,
        SoftwareH264WithFallback;

        @CalledByNative("VideoEncoderType")
        static VideoEncoderType fromNativeIndex(int nativeIndex) {
            // Native 0 gives HardwareH264, 2 gives SoftwareH264WithFallback and -1 gives Invalid.
            // An index of 3 or more, or below -1, throws ArrayIndexOutOfBoundsException.
            return values()[nativeIndex + 1];
        }

    }

    public enum VideoDecoderType {
        Invalid,
        HardwareH264,
        SoftwareH264;

        @CalledByNative("VideoDecoderType")
        static VideoDecoderType fromNativeIndex(int nativeIndex) {
            // Same offset of one, so the accepted native range is -1 to 1.
            return values()[nativeIndex + 1];
        }
    }

    public enum AudioRecordSampleRate {
        Invalid,
        SampleRate16k,
        SampleRate48k;

        @CalledByNative("AudioRecordSampleRate")
        static AudioRecordSampleRate fromNativeIndex(int nativeIndex) {
            // Native 0 gives SampleRate16k, 1 gives SampleRate48k and -1 gives Invalid.
            return values()[nativeIndex + 1];
        }
    }

    public enum AudioRecordChannel {
        Invalid,
        Mono,
        Stereo;

        @CalledByNative("AudioRecordChannel")
        static AudioRecordChannel fromNativeIndex(int nativeIndex) {
            // Native 0 gives Mono, 1 gives Stereo and -1 gives Invalid.
            return values()[nativeIndex + 1];
        }
    }

    public enum AudioAECMode {
        Invalid,
        Hardware,
        SoftAEC,
        HardwareSoftAEC,
        None;

        @CalledByNative("AudioAECMode")
        static AudioAECMode fromNativeIndex(int nativeIndex) {
            // Native 3 gives None, so the accepted native range is -1 to 3.
            return values()[nativeIndex + 1];
        }
    }

    /**
     * Soft AEC switches and two float tuning values, built by native code and printed by toString.
     */
    public static class AudioSoftAECConfig {
        public boolean enableQiniu;
        public boolean enablePaoPao;
        public boolean enableDenoise;
        // 是否开启啸叫检测
        public boolean enableHowl;
        public boolean enableRtcDenoise;
        public float nlpTarget;
        public float reverbCoef;

        @CalledByNative("AudioSoftAECConfig")
        AudioSoftAECConfig(
                boolean eq,
                boolean ep,
                boolean ed,
                boolean eh,
                boolean rtcDenoise,
                float nlp,
                float reverb
        ) {
            enableQiniu = eq;
            enablePaoPao = ep;
            enableDenoise = ed;
            enableHowl = eh;
            enableRtcDenoise = rtcDenoise;
            nlpTarget = nlp;
            reverbCoef = reverb;
        }

        @Override
        public String toString() {
            return "{ enableqiniu: "
                    + enableQiniu
                    + ", panpao: "
                    + enablePaoPao
                    + ", denoise: "
                    + enableDenoise
                    + ", howl: "
                    + enableHowl
                    + ", rtcdenoise: "
                    + enableRtcDenoise
                    + ", nlp: "
                    + nlpTarget
                    + ", reverb: "
                    + reverbCoef;
        }
    }
}
