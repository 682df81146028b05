package com.qiniu.droid.rtc;

import android.content.Context;

import com.qiniu.droid.rtc.RTCEngine.Core;

import java.util.List;

/**
 * 七牛实时音视频云 Android SDK 核心类。
 * <p>
 * SDK 提供的所有功能需要在 QNRTC 初始化之后才能正常使用
 * <p>
 * 开发者成功初始化之后就可以创建本地的音视频 Track，来获取本地的音视频数据
 * <p>
 * 同时就可以根据自己的需要创建 RTCClient 实例来控制音视频的发布和订阅等功能
 * <p>
 * RTCClient 和本地的音视频 Track 是业务开发的主要接触点
 */
public class QNRTC {

    private static final String TAG = "QNRTC";

    /**
     * 初始化，必须在调用所有其他接口之前先调用本方法
     *
     * @param context  上下文
     * @param setting  设置信息，用于默认的模式等设置
     * @param listener 七牛实时音视频云 Android SDK 事件监听
     */
    public static void init(Context context, QNRTCSetting setting,
            QNRTCEventListener listener) {
        Core.init(context, setting, listener);
    }

    /**
     * 反初始化，释放内部资源
     */
    public static void deinit() {
        Core.deinit();
    }

    /**
     * 创建用于控制整个房间流程的 client
     *
     * @param listener 房间事件回调
     * @return 实例化后的 Client
     */
    public static QNRTCClient createClient(QNClientEventListener listener) {
        return Core.createClient(listener);
    }

    /**
     * 创建并返回一个本地麦克风音频 track
     * <p>
     * track 是媒体流的一个单位，包含音频或者视频，是用于发布的基本信息
     * <p>
     * 开发者可以根据自身的业务需求发布多条音视频流，在调用本函数之前请确认已经成功初始化
     *
     * @return 创建好的 Microphone Audio Track 对象
     */
    public static QNTrack createMicrophoneAudioTrack() {
        // Delegates to the config overload with a default config, so both overloads create the
        // track the same way.
        return createMicrophoneAudioTrack(new QNMicrophoneAudioTrackConfig(""));
    }

    /**
     * 创建并返回一个本地麦克风音频 track
     * <p>
     * track 是媒体流的一个单位，包含音频或者视频，是用于发布的基本信息
     * <p>
     * 开发者可以根据自身的业务需求发布多条音视频流，在调用本函数之前请确认已经成功初始化
     *
     * @param config track 的配置信息
     * @return 创建好的 Microphone Audio Track 对象
     */
    public static QNTrack createMicrophoneAudioTrack(QNMicrophoneAudioTrackConfig config) {
        return Core.createMicrophoneAudioTrack(config);
    }

    /**
     * 创建一个用户自定义录制外部音频数据的 Custom Audio Track
     * <p>
     * track 是媒体流的一个单位，包含音频或者视频，是用于发布的基本信息
     * <p>
     * 开发者可以根据自身的业务需求发布多条音视频流，在调用本函数之前请确认已经成功初始化
     *
     * @return 创建好的 Custom Audio Track 对象
     */
    public static QNTrack createCustomAudioTrack() {
        // Delegates to the config overload with a default config. Frames for this track are
        // supplied by the caller through QNTrack.pushAudioFrame.
        return createCustomAudioTrack(new QNCustomAudioTrackConfig(""));
    }

    /**
     * 创建一个用户自定义录制外部音频数据的 Custom Audio Track
     * <p>
     * track 是媒体流的一个单位，包含音频或者视频，是用于发布的基本信息
     * <p>
     * 开发者可以根据自身的业务需求发布多条音视频流，在调用本函数之前请确认已经成功初始化
     *
     * @param config track 的配置信息
     * @return 创建好的 Custom Audio Track 对象
     */
    public static QNTrack createCustomAudioTrack(QNCustomAudioTrackConfig config) {
        return Core.createCustomAudioTrack(config);
    }

    /**
     * 创建并返回一个本地摄像头视频 track
     * <p>
     * track 是媒体流的一个单位，包含音频或者视频，是用于发布的基本信息
     * <p>
     * 开发者可以根据自身的业务需求发布多条音视频流，在调用本函数之前请确认已经成功初始化
     *
     * @return 创建好的 Camera Video Track 对象
     */
    public static QNTrack createCameraVideoTrack() {
        // Delegates to the config overload with a default config.
        return createCameraVideoTrack(new QNCameraVideoTrackConfig(""));
    }

    /**
     * 创建并返回一个本地摄像头视频 track
     * <p>
     * track 是媒体流的一个单位，包含音频或者视频，是用于发布的基本信息
     * <p>
     * 开发者可以根据自身的业务需求发布多条音视频流，在调用本函数之前请确认已经成功初始化
     *
     * @param config track 的配置信息
     * @return 创建好的 Camera Video Track 对象
     */
    public static QNTrack createCameraVideoTrack(QNCameraVideoTrackConfig config) {
        return Core.createCameraVideoTrack(config);
    }

    /**
     * 创建并返回一个本地屏幕共享 track
     * <p>
     * track 是媒体流的一个单位，包含音频或者视频，是用于发布的基本信息
     * <p>
     * 开发者可以根据自身的业务需求发布多条音视频流，在调用本函数之前请确认已经成功初始化
     *
     * @return 创建好的 Screen Video Track 对象
     */
    public static QNTrack createScreenVideoTrack() {
        // Delegates to the config overload with a default config.
        return createScreenVideoTrack(new QNScreenVideoTrackConfig(""));
    }

    /**
     * 创建并返回一个本地屏幕共享 track
     * <p>
     * track 是媒体流的一个单位，包含音频或者视频，是用于发布的基本信息
     * <p>
     * 开发者可以根据自身的业务需求发布多条音视频流，在调用本函数之前请确认已经成功初始化
     *
     * @param config track 的配置信息
     * @return 创建好的 Screen Video Track 对象
     */
    public static QNTrack createScreenVideoTrack(QNScreenVideoTrackConfig config) {
        return Core.createScreenVideoTrack(config);
    }

    /**
     * 创建一个用户自定义录制外部视频数据的 Custom Video Track
     * <p>
     * track 是媒体流的一个单位，包含音频或者视频，是用于发布的基本信息
     * <p>
     * 开发者可以根据自身的业务需求发布多条音视频流，在调用本函数之前请确认已经成功初始化
     *
     * @return 创建好的 Custom Video Track 对象
     */
    public static QNTrack createCustomVideoTrack() {
        // Delegates to the config overload with a default config. Frames are supplied by the
        // caller through QNTrack.pushVideoFrame.
        return createCustomVideoTrack(new QNCustomVideoTrackConfig(""));
    }

    /**
     * 创建一个用户自定义录制外部视频数据的 Custom Video Track
     * <p>
     * track 是媒体流的一个单位，包含音频或者视频，是用于发布的基本信息
     * <p>
     * 开发者可以根据自身的业务需求发布多条音视频流，在调用本函数之前请确认已经成功初始化
     *
     * @param config track 的配置信息
     * @return 创建好的 Custom Video Track 对象
     */
    public static QNTrack createCustomVideoTrack(QNCustomVideoTrackConfig config) {
        return Core.createCustomVideoTrack(config);
    }

    /**
     * 开启音视频采集模块
     */
    public static void startCapture() {
        Core.startCapture();
    }

    /**
     * 关闭音视频采集模块
     */
    public static void stopCapture() {
        Core.stopCapture();
    }

    /**
     * 切换前后置摄像头
     *
     * @param callback 结果回调
     */
    public static void switchCamera(QNCameraSwitchResultCallback callback) {
        // The result is delivered through the callback, not returned.
        Core.switchCamera(callback);
    }

    /**
     * 打开闪光灯
     *
     * @return 设置结果
     * <p>true:成功</p>
     * <p>false:失败</p>
     */
    public static boolean turnLightOn() {
        // The boolean is whatever Core reports. false means the light was not turned on.
        return Core.turnLightOn();
    }

    /**
     * 关闭闪光灯
     *
     * @return 设置结果
     * <p>true:成功</p>
     * <p>false:失败</p>
     */
    public static boolean turnLightOff() {
        return Core.turnLightOff();
    }

    /**
     * 获取用于混音处理的 Manager 对象
     *
     * @return 管理Manager
     */
    public static QNAudioMixingManager getAudioMixingManager() {
        return Core.getAudioMixingManager();
    }

    /**
     * 设置缩放值
     * <p>
     * 可以通过调用 {@link QNRTC#getZooms()} 查看支持的缩放值
     *
     * @param zoom 缩放值
     */
    public static void setZoom(float zoom) {
        // Pass one of the values returned by getZooms(). This method does no checking of its own.
        Core.setZoom(zoom);
    }

    /**
     * 获取支持的缩放值
     *
     * @return 支持的缩放值列表
     */
    public static List<Float> getZooms() {
        return Core.getZooms();
    }
}
