/*
 * Holds the media configuration that native code builds and hands to Java: the video encoder and
 * decoder choice, the audio record rate and channel count, the echo-cancellation mode with its
 * software settings, and two flags. Each nested enum maps a native index to a constant through
 * fromNativeIndex. The index is shifted by one, so Invalid sits at native index -1. The outer
 * object is filled once through its constructor. Its getters and the two AEC predicates let Java
 * code read the mode without comparing constants itself.
 */
package com.qiniu.droid.rtc.utils;

import org.webrtc.CalledByNative;

public class RTCSdkConfig {
    public enum VideoEncoderType {
        Invalid,
        HardwareH264,
        SoftwareH264,
        SoftwareH264WithFallback;

        @CalledByNative("VideoEncoderType")
        static VideoEncoderType fromNativeIndex(int nativeIndex) {
            // Native indices start one below the Java ordinals: -1 yields Invalid, 0 yields
            // HardwareH264 and 2 yields SoftwareH264WithFallback; an index outside -1..2 throws
            // ArrayIndexOutOfBoundsException.
            return values()[nativeIndex + 1];
        }
    }

    public enum VideoDecoderType {
        Invalid,
        HardwareH264,
        SoftwareH264;

        @CalledByNative("VideoDecoderType")
        static VideoDecoderType fromNativeIndex(int nativeIndex) {
            // Same shift as the encoder mapping: -1 gives Invalid, 0 gives HardwareH264 and 1
            // gives SoftwareH264.
            return values()[nativeIndex + 1];
        }
    }

    public enum AudioRecordSampleRate {
        Invalid,
        SampleRate16k,
        SampleRate48k;

        @CalledByNative("AudioRecordSampleRate")
        static AudioRecordSampleRate fromNativeIndex(int nativeIndex) {
            // Native 0 gives SampleRate16k and native 1 gives SampleRate48k.
            return values()[nativeIndex + 1];
        }
    }

    public enum AudioRecordChannel {
        Invalid,
        Mono,
        Stereo;

        @CalledByNative("AudioRecordChannel")
        static AudioRecordChannel fromNativeIndex(int nativeIndex) {
            // Native 0 gives Mono and native 1 gives Stereo.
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
            // This enum has the widest range, native -1 through 3, where 3 maps to None.
            return values()[nativeIndex + 1];
        }
    }

    /**
     * Flags and two tuning values for software echo cancellation, filled by a native-called
     * constructor; the outer class returns this object from getAudioSoftAECConfig.
     */
    public static class AudioSoftAECConfig {
        public boolean enableQiniu;
        public boolean enablePaoPao;
        public boolean enableDenoise;
        public boolean enableHowl;
        public boolean enableRtcDenoise;
        public boolean enableDenoiseByScene;
        public float nlpTarget;
        public float reverbCoef;

        @CalledByNative("AudioSoftAECConfig")
        AudioSoftAECConfig(boolean isEnableQiniu,
                boolean isEnablePaoPao,
                boolean isEnableDenoise,
                boolean isEnableHowl,
                boolean isEnableRtcDenoise,
                boolean isEnableDenoiseByScene,
                float target,
                float coef) {
            this.enableQiniu = isEnableQiniu;
            this.enablePaoPao = isEnablePaoPao;
            this.enableDenoise = isEnableDenoise;
            this.enableHowl = isEnableHowl;
            this.enableRtcDenoise = isEnableRtcDenoise;
            this.enableDenoiseByScene = isEnableDenoiseByScene;
            this.nlpTarget = target;
            this.reverbCoef = coef;
        }

        @Override
        public String toString() {
            return "{ enableqiniu: " + this.enableQiniu
                    + ", panpao: " + this.enablePaoPao
                    + ", denoise: " + this.enableDenoise
                    + ", howl: " + this.enableHowl
                    + ", rtcdenoise: " + this.enableRtcDenoise
                    + ", scenedenoise: " + this.enableDenoiseByScene
                    + ", nlp: " + this.nlpTarget
                    + ", reverb: " + this.reverbCoef;
        }
    }

    VideoEncoderType encoderType;
    VideoDecoderType decoderType;
    AudioRecordSampleRate sampleRate;
    AudioRecordChannel audioChannel;
    AudioAECMode aecMode;
    AudioSoftAECConfig aecConfig;
    boolean autoUploadLog;
    boolean hardwareEncoderUseNV12;

    @CalledByNative
    RTCSdkConfig(VideoEncoderType encoderType,
            VideoDecoderType decoderType,
            AudioRecordSampleRate sampleRate,
            AudioRecordChannel audioChannel,
            AudioAECMode aecMode,
            AudioSoftAECConfig aecConfig,
            boolean autoUploadLog,
            boolean hardwareEncoderUseNV12) {
        this.encoderType = encoderType;
        this.decoderType = decoderType;
        this.sampleRate = sampleRate;
        this.audioChannel = audioChannel;
        this.aecMode = aecMode;
        this.aecConfig = aecConfig;
        this.autoUploadLog = autoUploadLog;
        this.hardwareEncoderUseNV12 = hardwareEncoderUseNV12;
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

    public boolean isAudioAECSoft() {
        // True for SoftAEC and HardwareSoftAEC; None and Invalid make both this and
        // isAudioAECHardware false.
        return aecMode == AudioAECMode.HardwareSoftAEC || aecMode == AudioAECMode.SoftAEC;
    }

    public boolean isAudioAECHardware() {
        // HardwareSoftAEC is the one mode for which both predicates are true.
        return aecMode == AudioAECMode.HardwareSoftAEC || aecMode == AudioAECMode.Hardware;
    }

    public boolean isAutoUploadLog() {
        return autoUploadLog;
    }

    public AudioSoftAECConfig getAudioSoftAECConfig() {
        return aecConfig;
    }

    @Override
    public String toString() {
        // Calls name() or toString() on every reference field, so all six must be non-null or this
        // throws NullPointerException.
        return "{ encoder: " + encoderType.name()
                + ", decoder: " + decoderType.name()
                + ", samplerate: " + sampleRate.name()
                + ", channel: " + audioChannel.name()
                + ", aecmode: " + aecMode.name()
                + ", aecconfig: " + aecConfig.toString()
                + ", autouploadlog: " + autoUploadLog
                + " }";
    }
}
