package com.qiniu.droid.rtc;

import android.content.Context;

import com.qiniu.droid.rtc.core.RTCCore;

/**
 * <p>
 * QNRTC 入口管理类
 * </p>
 */
public class QNRTC {
    private static final String TAG = "QNRTC";

    /**
     * 初始化 SDK，使用 SDK 前的必需操作
     *
     * @param applicationContext 上下文
     * @param setting            初始化配置
     * @param eventListener      回调接口
     * @see QNRTCSetting
     * @see QNRTCEventListener
     */
    public static void init(Context applicationContext, QNRTCSetting setting, QNRTCEventListener eventListener) {
        // Must run before any other method of this class. The application context and listener are
        // passed unchanged to RTCCore.
        RTCCore.init(applicationContext, setting, eventListener);
    }

    /**
     * 反初始化 SDK
     */
    public static void deinit() {
        // Tears down what init set up. init must be called again before creating clients or
        // tracks.
        RTCCore.destroy();
    }

    /**
     * 构建 QNRTCClient 实例，通过 QNRTCClient 实例对 RTC 功能进行引导
     *
     * @param eventListener QNRTCClient 的初始化回调
     * @return QNRTCClient 实例
     * @see QNClientEventListener
     */
    public static QNRTCClient createClient(QNClientEventListener eventListener) {
        return RTCCore.createClient(eventListener);
    }

    /**
     * 创建麦克风音频采集器的快捷操作，使用默认配置
     *
     * @return 麦克风音频信息
     */
    public static QNTrack createMicrophoneAudioTrack() {
        // Every no-argument factory builds a default config and goes through its config overload.
        // As a result, both forms reach the same RTCCore creation call.
        return createMicrophoneAudioTrack(new QNMicrophoneAudioTrackConfig(""));
    }

    /**
     * 根据配置项，创建一个麦克风音频采集器
     *
     * @param config 麦克风采集器 {@link QNMicrophoneAudioTrackConfig} 配置对象
     * @return 麦克风音频采集器信息
     */
    public static QNTrack createMicrophoneAudioTrack(QNMicrophoneAudioTrackConfig config) {
        return RTCCore.createMicrophoneAudioTrack(config);
    }

    /**
     * 创建自定义音频采集器的快捷操作，使用默认配置
     *
     * @return 自定义音频采集器信息
     */
    public static QNTrack createCustomAudioTrack() {
        return createCustomAudioTrack(new QNCustomAudioTrackConfig(""));
    }

    /**
     * 根据配置项，创建一个自定义音频采集器
     *
     * @param config 自定义音频采集器 {@link QNCustomAudioTrackConfig} 配置对象
     * @return 自定义音频采集器信息
     */
    public static QNTrack createCustomAudioTrack(QNCustomAudioTrackConfig config) {
        return RTCCore.createCustomAudioTrack(config);
    }

    /**
     * 创建摄像头视频采集器的快捷操作，使用默认配置
     *
     * @return 摄像头视频采集器信息
     */
    public static QNTrack createCameraVideoTrack() {
        return createCameraVideoTrack(new QNCameraVideoTrackConfig(""));
    }

    /**
     * 根据配置项，创建一个摄像头视频采集器
     *
     * @param config 摄像头视频采集器 {@link QNCameraVideoTrackConfig}  配置对象
     * @return 摄像头视频采集器信息
     */
    public static QNTrack createCameraVideoTrack(QNCameraVideoTrackConfig config) {
        return RTCCore.createCameraVideoTrack(config);
    }

    /**
     * 创建录屏视频采集器的快捷操作，使用默认配置
     *
     * @return 录屏视频采集信息
     */
    public static QNTrack createScreenVideoTrack() {
        return createScreenVideoTrack(new QNScreenVideoTrackConfig(""));
    }

    /**
     * 根据配置项，创建一个录屏视频采集器
     *
     * @param config 录屏视频采集器 {@link QNScreenVideoTrackConfig} 配置对象
     * @return 录屏视频采集器信息
     */
    public static QNTrack createScreenVideoTrack(QNScreenVideoTrackConfig config) {
        return RTCCore.createScreenVideoTrack(config);
    }

    /**
     * 创建自定义视频采集器的快捷操作，使用默认配置
     *
     * @return 自定义视频采集器信息
     */
    public static QNTrack createCustomVideoTrack() {
        return createCustomVideoTrack(new QNCustomVideoTrackConfig(""));
    }

    /**
     * 根据配置项，创建一个自定义视频采集器
     *
     * @param config 自定义视频采集器配置对象 {@link QNCustomVideoTrackConfig}
     * @return 自定义视频采集器信息
     */
    public static QNTrack createCustomVideoTrack(QNCustomVideoTrackConfig config) {
        return RTCCore.createCustomVideoTrack(config);
    }

    /**
     * 切换摄像头
     *
     * @param callback 切换结果的回调函数
     * @see QNCameraSwitchResultCallback
     */
    public static void switchCamera(QNCameraSwitchResultCallback callback) {
        // The result is delivered through the callback, not by a return value.
        RTCCore.switchCamera(callback);
    }

    /**
     * 打开摄像头的闪光灯
     *
     * @return 结果状态
     */
    public static boolean turnLightOn() {
        // The returned boolean is RTCCore's result for the flash request, passed through
        // unchanged.
        return RTCCore.turnLightOn();
    }

    /**
     * 关闭摄像头的闪光灯
     *
     * @return 结果状态
     */
    public static boolean turnLightOff() {
        return RTCCore.turnLightOff();
    }

    /**
     * 获取音频混音管理器
     *
     * @return 音频混音管理器
     */
    public static QNAudioMixingManager getAudioMixingManager() {
        // Returns whatever manager RTCCore holds. This class neither creates nor caches it.
        return RTCCore.getAudioMixingManager();
    }
}
