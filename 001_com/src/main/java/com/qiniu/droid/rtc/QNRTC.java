/*
 * Static entry point that forwards global setup, client creation and track creation to RtcCore,
 * keeping no state of its own. Each overload without a config builds a default one and calls the
 * config overload, so both forms end in the same RtcCore call. The audio and log setters first
 * apply the change through RtcCore, then record an APIFired platform event whose JSON holds the
 * arguments.
 */
package com.qiniu.droid.rtc;

import android.content.Context;

import com.qiniu.droid.rtc.util.JsonUtils;
import com.qiniu.droid.rtc.core.RtcCore;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.qos.PlatformEvent;

import org.json.JSONObject;

/**
 * 类型用于和 RTC 服务建立跨平台的实时通讯连接，包括创建房间对象等。
 */
public class QNRTC {
    private static final String TAG = "QNRTC";

    /**
     * 初始化与 RTC 服务建立实时通讯的基础环境，全局生效
     *
     * @param applicationContext Application 的 Context
     * @param eventListener 全局初始化状态事件监听
     */
    public static void init(Context applicationContext, QNRTCEventListener eventListener) {
        // A null setting is passed through to RtcCore unchanged.
        init(applicationContext, null, eventListener);
    }

    /**
     * 初始化与 RTC 服务建立实时通讯的基础环境，全局生效
     *
     * @param applicationContext Application 的 Context
     * @param setting 全局配置设置
     * @param eventListener 全局初始化状态事件监听
     */
    public static void init(Context applicationContext, final QNRTCSetting setting, QNRTCEventListener eventListener) {
        // Both init overloads end here, and RtcCore receives the context, setting and listener as
        // given.
        RtcCore.init(applicationContext, setting, eventListener);
    }

    /**
     * 释放跟 RTC 服务建立实时通讯建立的所有资源，全局生效
     */
    public static void deinit() {
        // Global teardown; the work itself is done in RtcCore.
        RtcCore.deinit();
    }

    /**
     * 创建 实时音视频连接房间
     *
     * @param roomEventListener 房间事件监听
     */
    public static QNRTCClient createClient(QNClientEventListener roomEventListener) {
        // The default client uses RTC mode with the BROADCASTER role.
        QNRTCClientConfig rtcClientConfig = new QNRTCClientConfig(QNClientMode.RTC, QNClientRole.BROADCASTER);
        return createClient(rtcClientConfig, roomEventListener);
    }

    /**
     * 根据房间连接模式创建 实时音视频连接房间
     *
     * @param rtcClientConfig QNRtcClient配置参数
     * @param roomEventListener 房间事件监听
     */
    public static QNRTCClient createClient(QNRTCClientConfig rtcClientConfig, QNClientEventListener roomEventListener) {
        return RtcCore.createClient(rtcClientConfig, roomEventListener);
    }

    /**
     * 创建麦克风音频采集轨，全局生效
     */
    public static QNMicrophoneAudioTrack createMicrophoneAudioTrack() {
        // The default config has an empty tag, LOW quality and communication mode on.
        QNMicrophoneAudioTrackConfig config = new QNMicrophoneAudioTrackConfig();
        return createMicrophoneAudioTrack(config);
    }

    /**
     * 根据配置参数创建麦克风音频采集轨，全局生效
     *
     * @param microphoneAudioTrackConfig 音频采集参数配置
     */
    public static QNMicrophoneAudioTrack createMicrophoneAudioTrack(QNMicrophoneAudioTrackConfig microphoneAudioTrackConfig) {
        return RtcCore.createMicrophoneAudioTrack(microphoneAudioTrackConfig);
    }

    /**
     * 获取自定义音频轨 CustomAudioTrack
     */
    public static QNCustomAudioTrack createCustomAudioTrack() {
        // A config with its no-argument defaults is passed to the overload, so both forms reach
        // RtcCore.createCustomAudioTrack.
        QNCustomAudioTrackConfig config = new QNCustomAudioTrackConfig();
        return createCustomAudioTrack(config);
    }

    /**
     * 获取自定义音频轨 CustomAudioTrack
     */
    public static QNCustomAudioTrack createCustomAudioTrack(QNCustomAudioTrackConfig customAudioTrackConfig) {
        return RtcCore.createCustomAudioTrack(customAudioTrackConfig);
    }

    /**
     * 创建摄像头视频采集轨，全局生效
     *
     */
    public static QNCameraVideoTrack createCameraVideoTrack() {
        // Same pattern as above: a default config goes to the overload, which ends in
        // RtcCore.createCameraVideoTrack.
        QNCameraVideoTrackConfig config = new QNCameraVideoTrackConfig();
        return createCameraVideoTrack(config);
    }

    /**
     * 根据配置参数创建摄像头视频采集轨，全局生效
     *
     * @param cameraVideoTrackConfig 视频采集参数配置
     */
    public static QNCameraVideoTrack createCameraVideoTrack(QNCameraVideoTrackConfig cameraVideoTrackConfig) {
        return RtcCore.createCameraVideoTrack(cameraVideoTrackConfig);
    }

    /**
     * 创建屏幕共享轨，全局生效
     */
    public static QNScreenVideoTrack createScreenVideoTrack() {
        // A default config goes to the overload, which ends in RtcCore.createScreenVideoTrack.
        QNScreenVideoTrackConfig config = new QNScreenVideoTrackConfig();
        return createScreenVideoTrack(config);
    }

    /**
     * 根据配置参数创建屏幕共享轨，全局生效
     *
     * @param screenVideoTrackConfig 视频采集参数配置
     */
    public static QNScreenVideoTrack createScreenVideoTrack(QNScreenVideoTrackConfig screenVideoTrackConfig) {
        return RtcCore.createScreenVideoTrack(screenVideoTrackConfig);
    }

    /**
     * 获取自定义视频轨 CustomVideoTrack
     *
     */
    public static QNCustomVideoTrack createCustomVideoTrack() {
        // A default config goes to the overload, which ends in RtcCore.createCustomVideoTrack.
        QNCustomVideoTrackConfig config = new QNCustomVideoTrackConfig();
        return createCustomVideoTrack(config);
    }

    /**
     * 获取自定义视频轨 CustomVideoTrack
     *
     */
    public static QNCustomVideoTrack createCustomVideoTrack(QNCustomVideoTrackConfig trackConfig) {
        return RtcCore.createCustomVideoTrack(trackConfig);
    }

    /**
     * 设置音频输出模式，全局生效
     */
    public static void setAudioRouteToSpeakerphone(boolean audioRouteToSpeakerphone) {
        // The route is changed before the event is recorded; for true, the event JSON is
        // {"audio_route_to_speakerphone":true}.
        RtcCore.setAudioRoute(audioRouteToSpeakerphone);
        JSONObject jsonObject = new JSONObject();
        JsonUtils.jsonPut(jsonObject, "audio_route_to_speakerphone", audioRouteToSpeakerphone);
        QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetAudioRouteToSpeakerphone, jsonObject.toString()));
    }

    /**
     * 设置扬声器静音，全局生效
     */
    public static void setSpeakerphoneMuted(boolean speakerphoneMuted) {
        // Same order as the route setter: RtcCore.setMute first, then an event whose JSON is, for
        // example, {"mute":false}.
        RtcCore.setMute(speakerphoneMuted);
        JSONObject jsonObject = new JSONObject();
        JsonUtils.jsonPut(jsonObject, "mute", speakerphoneMuted);
        QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetSpeakerphoneMuted, jsonObject.toString()));
    }

    /**
     * 设置 日志开关，默认为开
     * @param enable true 开，false 关
     */
    public static void setLogFileEnabled(boolean enable) {
        // This overload records only the enabled flag and leaves the prefix handling to
        // RtcCore.setLogFileEnabled.
        RtcCore.setLogFileEnabled(enable);
        JSONObject jsonObject = new JSONObject();
        JsonUtils.jsonPut(jsonObject, "enabled", enable);
        QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetLogFileEnabled, jsonObject.toString()));
    }

    /**
     * 设置 日志开关，默认为开
     * @param enable true 开，false 关
     * @param userPath 日志文件名前缀
     */
    public static void setLogFileEnabled(boolean enable, String userPath) {
        // Records both the flag and the prefix under the same SetLogFileEnabled event type as the
        // one-argument form, so the two can only be told apart by the path_prefix key.
        RtcCore.setLogFileEnabledWithPath(enable, userPath);
        JSONObject jsonObject = new JSONObject();
        JsonUtils.jsonPut(jsonObject, "enabled", enable);
        JsonUtils.jsonPut(jsonObject, "path_prefix", userPath);
        QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetLogFileEnabled, jsonObject.toString()));
    }

    /**
     * 设置 日志个数
     * @param count 日志个数
     */
    public static void setLogFileMaxCount(int count) {
        // The count is passed on without any check and recorded under the key max_count.
        RtcCore.setLogFileMaxCount(count);
        JSONObject jsonObject = new JSONObject();
        JsonUtils.jsonPut(jsonObject, "max_count", count);
        QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetLogFileMaxCount, jsonObject.toString()));
    }
}
