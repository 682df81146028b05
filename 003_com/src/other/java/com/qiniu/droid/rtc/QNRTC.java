package com.qiniu.droid.rtc;

import android.content.Context;

import com.qiniu.droid.rtc.engine.RtcManager;

/**
 * <p>
 * RTC SDK 接口入口
 * </p>
 */
public class QNRTC {
    private static final String TAG = "QNRTC";

    /**
     * SDK 初始化
     *
     * @param context application 上下文
     * @param eventListener rtc 引擎初始化回调
     */
    public static void init(Context context, QNRTCEventListener eventListener) {
        // Same as calling the full overload with a null setting.
        init(context, null, eventListener);
    }


    /**
     * SDK 初始化
     *
     * @param context application 上下文
     * @param setting rtc 引擎配置
     * @param eventListener rtc 引擎初始化回调
     */
    public static void init(Context context, QNRTCSetting setting, QNRTCEventListener eventListener) {
        // Every entry point here delegates to RtcManager; this class keeps no state of its own.
        RtcManager.init(context, setting, eventListener);
    }

    /**
     * SDK 反初始化
     */
    public static void deinit() {
        RtcManager.deinit();
    }

    /**
     * SDK RTCClient 实例创建方法
     *
     * @param eventListener RTCClient 事件监听类
     * @return {@link QNRTCClient} 实例
     */
    public static QNRTCClient createClient(QNClientEventListener eventListener) {
        // The default client uses RTC mode with the broadcaster role.
        return createClient(new QNRTCClientConfig(QNClientMode.RTC, QNClientRole.BROADCASTER), eventListener);
    }

    /**
     * SDK RTCClient 实例创建方法
     *
     * @param config 用来配置 RTCClient 行为的配置类
     * @param eventListener RTCClient 事件监听类
     * @return {@link QNRTCClient} 实例
     */
    public static QNRTCClient createClient(QNRTCClientConfig config, QNClientEventListener eventListener) {
        return RtcManager.createClient(config, eventListener);
    }


    /**
     * Mic 输入音频轨道创建方法
     *
     * @return 默认配置的 {@link QNMicrophoneAudioTrack} 实例
     */
    public static QNMicrophoneAudioTrack createMicrophoneAudioTrack() {
        // Each no-argument overload builds a new default config per call, so returned tracks never
        // share a config object. The microphone default is an empty tag, LOW quality and
        // communication mode on.
        return createMicrophoneAudioTrack(new QNMicrophoneAudioTrackConfig());
    }

    /**
     * Mic 输入音频轨道创建方法
     *
     * @param config 用来配置 Mic 输入音频轨道的配置类
     * @return 当前 Mic 输入音频轨道实例
     */
    public static QNMicrophoneAudioTrack createMicrophoneAudioTrack(QNMicrophoneAudioTrackConfig config) {
        return RtcManager.createMicrophoneAudioTrack(config);
    }

    /**
     * Custom 输入音频轨道创建方法
     *
     * @return 当前 Custom 输入音频轨道实例
     */
    public static QNCustomAudioTrack createCustomAudioTrack() {
        return createCustomAudioTrack(new QNCustomAudioTrackConfig());
    }

    /**
     * Custom 输入音频轨道创建方法
     *
     * @return 当前 Custom 输入音频轨道实例
     * @param config 用来配置 Custom 输入音频轨道的配置类
     */
    public static QNCustomAudioTrack createCustomAudioTrack(QNCustomAudioTrackConfig config) {
        return RtcManager.createCustomAudioTrack(config);
    }

    /**
     * 摄像头视频轨道创建方法
     *
     * @return 当前摄像头视频轨道实例
     */
    public static QNCameraVideoTrack createCameraVideoTrack() {
        return createCameraVideoTrack(new QNCameraVideoTrackConfig());
    }

    /**
     * 摄像头视频轨道创建方法
     *
     * @param config 用来配置摄像头视频轨道的配置类
     * @return 当前摄像头视频轨道实例
     */
    public static QNCameraVideoTrack createCameraVideoTrack(QNCameraVideoTrackConfig config) {
        return RtcManager.createCameraVideoTrack(config);
    }

    /**
     * 屏幕分享视频轨道创建方法
     *
     * @return 当前屏幕分享视频轨道实例
     */
    public static QNScreenVideoTrack createScreenVideoTrack() {
        return createScreenVideoTrack(new QNScreenVideoTrackConfig());
    }

    /**
     * 屏幕分享视频轨道创建方法
     *
     * @param config 用来配置屏幕分享视频轨道的配置类
     * @return 当前屏幕分享视频轨道实例
     */
    public static QNScreenVideoTrack createScreenVideoTrack(QNScreenVideoTrackConfig config) {
        return RtcManager.createScreenVideoTrack(config);
    }

    /**
     * Custom 视频轨道创建方法
     *
     * @return 当前 Custom 视频轨道实例
     */
    public static QNCustomVideoTrack createCustomVideoTrack() {
        return createCustomVideoTrack(new QNCustomVideoTrackConfig());
    }

    /**
     * Custom 视频轨道创建方法
     *
     * @param config 用来配置 Custom 视频轨道的配置类
     * @return 当前 Custom 视频轨道实例
     */
    public static QNCustomVideoTrack createCustomVideoTrack(QNCustomVideoTrackConfig config) {
        return RtcManager.createCustomVideoTrack(config);
    }

    /**
     * 设置媒体音频是否路由到扬声器
     *
     * @param enable 是否音频路由到扬声器
     */
    public static void setAudioRouteToSpeakerphone(boolean enable) {
        RtcManager.setAudioRouteToSpeakerphone(enable);
    }

    /**
     * 设置扬声器是否开启静音模式
     *
     * @param muted 是否扬声器开启静音模式
     */
    public static void setSpeakerphoneMuted(boolean muted) {
        RtcManager.setSpeakerphoneMuted(muted);
    }

    /**
     * 开启本地 Log 功能
     *
     * @param enabled 是否开启本地 Log 功能
     */
    public static void setLogFileEnabled(boolean enabled) {
        RtcManager.setLogFileEnabled(enabled);
    }

    /**
     * 开启本地 Log 功能
     *
     * @param enabled 是否开启本地 Log 功能
     * @param pathPrefix 日志文件名前缀
     */
    public static void setLogFileEnabled(boolean enabled, String pathPrefix) {
        RtcManager.setLogFileEnabled(enabled, pathPrefix);
    }

    /**
     * 设置本地存储日志文件最大数量，默认是3份log文件
     *
     * @param count log文件数量
     */
    public static void setLogFileMaxCount(int count) {
        // No range check here; the count is passed straight to RtcManager.
        RtcManager.setLogFileMaxCount(count);
    }
}
