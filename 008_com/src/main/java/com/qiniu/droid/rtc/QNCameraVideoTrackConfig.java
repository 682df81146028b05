package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

/**
 * QNCameraVideoTrackConfig 摄像头视频轨道设置类
 */
public class QNCameraVideoTrackConfig {
    /**
     * 视频轨道标识
     */
    private String mTag;

    /**
     * 本地视频采集相关设置
     */
    private QNVideoCaptureConfig mVideoCaptureConfig;

    /**
     * 编码质量相关设置，包括编码的分辨率、码率、帧率等
     */
    private QNVideoEncoderConfig mVideoEncoderConfig;

    /**
     * 指定摄像头采集的视频方向
     */
    private QNCameraFacing mCameraFacing;

    /**
     * 是否开启了多档位 profile 的能力，需要配合 {@link QNAdvanceConfig#setEnableMultiProfile(boolean)} 使用，默认不开启
     */
    private boolean mMultiProfileEnabled;

    public QNCameraVideoTrackConfig() {
        // Uses an empty tag and the same defaults as the tagged constructor.
        this("");
    }

    /**
     * 创建一个 CameraVideoTrackConfig 实例
     *
     * @param tag 本地视频轨道标识
     */
    public QNCameraVideoTrackConfig(String tag) {
        // Defaults are the front camera, the 640x480 capture preset, and an encoder config
        // matching the documented defaults of 640x480, 20 fps and 800 kbps. Each instance gets its
        // own encoder config object, while the capture config is a shared preset reference.
        // Multi-profile stays off until enabled.
        mCameraFacing = QNCameraFacing.FRONT;
        mVideoCaptureConfig = QNVideoCaptureConfigPreset.CAPTURE_640x480;
        mVideoEncoderConfig = new QNVideoEncoderConfig(640, 480, 20, 800);
        mTag = tag;
    }

    @CalledByNative
    public String getTag() {
        return mTag;
    }

    /**
     * 获取摄像头采集的视频方向
     *
     * @return 采集的视频方向
     */
    @CalledByNative
    public QNCameraFacing getCameraFacing() {
        return mCameraFacing;
    }

    /**
     * 指定摄像头采集的视频方向
     *
     * @param cameraFacing 摄像头采集的视频方向，默认前置摄像头
     * @return this
     */
    public QNCameraVideoTrackConfig setCameraFacing(QNCameraFacing cameraFacing) {
        // Setters return this for chaining and accept null without checks.
        mCameraFacing = cameraFacing;
        return this;
    }

    /**
     * 获取采集的视频设置
     *
     * @return 采集的视频设置
     */
    @CalledByNative
    public QNVideoCaptureConfig getVideoCaptureConfig() {
        return mVideoCaptureConfig;
    }

    /**
     * 设置采集的视频参数，默认分辨率 640 * 480
     *
     * @param videoCaptureConfig 视频采集的相关设置，包括分辨率和采集帧率两个参数
     * @return this
     */
    public QNCameraVideoTrackConfig setVideoCaptureConfig(QNVideoCaptureConfig videoCaptureConfig) {
        mVideoCaptureConfig = videoCaptureConfig;
        return this;
    }

    /**
     * 获取视频编码质量设置信息
     */
    @CalledByNative
    public QNVideoEncoderConfig getVideoEncoderConfig() {
        return mVideoEncoderConfig;
    }

    /**
     * 指定视频编码质量设置信息，默认分辨率（长边） 640 * 480，编码帧率 20 f/s，码率 800 kbps
     *
     * @param videoEncoderConfig 视频编码相关配置信息，包括分辨率、帧率、码率等信息
     * @return this
     */
    public QNCameraVideoTrackConfig setVideoEncoderConfig(QNVideoEncoderConfig videoEncoderConfig) {
        mVideoEncoderConfig = videoEncoderConfig;
        return this;
    }

    /**
     * 获取是否开启了多档位 profile 的能力
     */
    @CalledByNative
    public boolean isMultiProfileEnabled() {
        return mMultiProfileEnabled;
    }

    /**
     * 是否开启了多档位 profile 的能力，默认不开启
     *
     * @param enable 是否开启，需要配合 {@link QNAdvanceConfig#setEnableMultiProfile(boolean)} 开启能力
     * @return this
     */
    public QNCameraVideoTrackConfig setMultiProfileEnabled(boolean enable) {
        // This takes effect only together with QNAdvanceConfig#setEnableMultiProfile.
        mMultiProfileEnabled = enable;
        return this;
    }
}
