package com.qiniu.droid.rtc;

import android.content.Context;

import com.qiniu.droid.rtc.impl.RTCEngineImpl;
import com.qiniu.droid.rtc.model.QNMergeJob;
import com.qiniu.droid.rtc.model.QNMergeTrackOption;

import java.util.List;

/**
 * RTC engine，包括加入房间、发布和订阅等功能。
 */
public abstract class QNRTCEngine {
    /**
     * 初始化并创建一个 RTCEngine 对象实例。
     *
     * @param context 应用上下文。
     * @return 创建得到的 RTCEngine 实例。
     */
    public static QNRTCEngine createEngine(Context context) {
        // Passes null for both the setting and the listener. Every overload ends in the
        // four-argument factory, which hands any nulls on to RTCEngineImpl unchanged.
        return createEngine(context, null, null);
    }

    /**
     * 初始化并创建一个 RTCEngine 对象实例。
     *
     * @param context 应用上下文。
     * @param setting RTCEngine 创建使用的设置。
     * @return 创建得到的 RTCEngine 实例。
     */
    public static QNRTCEngine createEngine(Context context, QNRTCSetting setting) {
        // A null listener here; one can be attached later through setEventListener.
        return createEngine(context, setting, null);
    }

    /**
     * 初始化并创建一个 RTCEngine 对象实例。
     *
     * @param context     应用上下文。
     * @param eventListener RTCEngine 事件回调监听。
     * @return 创建得到的 RTCEngine 实例。
     */
    public static QNRTCEngine createEngine(Context context, QNRTCEngineEventListener eventListener) {
        // A null setting here; any defaults come from RTCEngineImpl, not from this class.
        return createEngine(context, null, eventListener);
    }

    /**
     * 初始化并创建一个 RTCEngine 对象实例。
     *
     * @param context     应用上下文。
     * @param setting     RTCEngine 创建使用的设置。
     * @param eventListener RTCEngine 事件回调监听。
     * @return 创建得到的 RTCEngine 实例。
     */
    public static QNRTCEngine createEngine(Context context, QNRTCSetting setting, QNRTCEngineEventListener eventListener) {
        // Each call builds a new RTCEngineImpl and nothing is cached, so two calls give two
        // independent engines, each needing its own destroy(). No argument is checked here,
        // including the context.
        return new RTCEngineImpl(context, setting, eventListener);
    }

    /**
     * 构建 track 的 builder。
     */
    public abstract QNTrackInfoBuilder createTrackInfoBuilder();

    /**
     * 销毁指定的 Track。
     *
     * @param trackInfo 需要销毁的 Track。
     */
    public abstract void destroyTrack(QNTrackInfo trackInfo);

    /**
     * 设置是否自动订阅。
     *
     * @param autoSubscribe 是否自动订阅。
     */
    public abstract void setAutoSubscribe(boolean autoSubscribe);


    // **************************** 采集/渲染相关 APIs ****************************

    /**
     * 开始采集。
     */
    public abstract void startCapture();

    /**
     * 停止采集。
     */
    public abstract void stopCapture();

    /**
     * 设置用于本地预览的 view。
     *
     * @param window 需要设置的视频渲染 view。
     */
    public abstract void setCapturePreviewWindow(QNSurfaceView window);

    /**
     * 设置采集视频数据的回调。
     *
     * @param callback 回调。详见 {@link QNCaptureVideoCallback}。
     */
    public abstract void setCaptureVideoCallBack(QNCaptureVideoCallback callback);

    /**
     * 设置 Track 渲染使用的 window。
     *
     * @param playerRenderListener 需要渲染的 Track。
     * @param onTextureListener    渲染使用的 view。
     */
    public abstract void setRenderWindow(QNTrackInfo playerRenderListener, QNSurfaceView onTextureListener);

    /**
     * 设置 Track 渲染使用的 TextureView。
     *
     * @param playerRenderListener 需要渲染的 Track。
     * @param onTextureListener    渲染使用的 view。
     */
    public abstract void setRenderTextureWindow(QNTrackInfo playerRenderListener, QNTextureView onTextureListener);


    /**
     * 音量回调的设置接口。
     *
     * @param trackInfo           需要回调音量的音频 Track。
     * @param audioVolumeCallback 音量回调。
     */
    public abstract void setAudioVolumeCallback(QNTrackInfo trackInfo, QNAudioVolumeCallback audioVolumeCallback);

    /**
     * 远端音频回调的设置接口。
     *
     * @param trackInfo           需要回调的远端音频 Track。
     * @param remoteAudioCallback 远端音频的回调接口。
     */
    public abstract void setRemoteAudioCallback(QNTrackInfo trackInfo, QNRemoteAudioCallback remoteAudioCallback);

    /**
     * 设置事件回调监听。
     *
     * @param listener 回调监听。详见 {@link QNRTCEngineEventListener}。
     */
    public abstract void setEventListener(QNRTCEngineEventListener listener);

    /**
     * State at the time of the call; changes are also delivered through onRoomStateChanged on the
     * event listener.
     */
    public abstract QNRoomState getRoomState();
    // **************************** RTCEngine 房间相关 APIs ****************************

    /**
     * 异步加入 RTC 房间。
     *
     * @param token 加入房间使用的 token。
     */
    public void joinRoom(String token) {
        // Delegates with null userData, so joining without pass-through content is the same as
        // passing null explicitly.
        joinRoom(token, null);
    }


    /**
     * 异步加入 RTC 房间。
     *
     * @param token    加入房间使用的 token。
     * @param userData 用户透传字段。
     */
    public abstract void joinRoom(String token, String userData);


    /**
     * 一键发布当前本地麦克风和摄像头采集的音视频 Track。
     */
    public abstract void publish();

    /**
     * 停止发布。
     */
    public abstract void unPublish();

    /**
     * 一键发布当前本地采集的音频 Track。
     */
    public abstract void publishAudio();

    /**
     * 静音本地采集的音频 Track。
     *
     * @param mute true 为静音，false 为正常。
     */
    public abstract void muteLocalAudio(boolean mute);

    /**
     * 一键停止发布本地音频数据。
     */
    public abstract void unPublishAudio();

    /**
     * 一键发布当前本地采集的视频 Track。
     */
    public abstract void publishVideo();

    /**
     * 静音本地采集的视频 Track。
     *
     * @param mute true 为静音，false 为正常。
     */
    public abstract void muteLocalVideo(boolean mute);

    /**
     * 一键停止发布本地视频数据。
     */
    public abstract void unPublishVideo();

    /**
     * 发布指定的本地 Track 列表，在 {@code onLocalPublished()} 中获取已经发布成功的结果。
     *
     * @param tracks 发布的 Track 列表，包括音频或视频数据。
     */
    public abstract void publishTracks(List<QNTrackInfo> tracks);

    /**
     * 取消发布指定的本地 Track 列表。
     *
     * @param tracks 取消发布的 Track 列表，包括音频或视频数据。
     */
    public abstract void unPublishTracks(List<QNTrackInfo> tracks);

    /**
     * 对本地的 track 静音/取消静音。
     *
     * @param trackInfo 需要静音/取消静音的 Track 列表。
     */
    public abstract void muteTracks(List<QNTrackInfo> trackInfo);


    /**
     * 订阅指定的 Track 列表，在 {@code onSubscribed} 中获取订阅结果。
     *
     * @param tracks 订阅的 Track 列表，包括音频或视频数据。
     */
    public abstract void subscribeTracks(List<QNTrackInfo> tracks);

    /**
     * 取消订阅指定的 Track 列表。
     *
     * @param tracks 取消订阅的 Track 列表。
     */
    public abstract void unSubscribeTracks(List<QNTrackInfo> tracks);


    /**
     * 异步离开 RTC 房间。
     */
    public abstract void leaveRoom();

    /**
     * 获取已加入房间内的用户列表。
     *
     * @return 房间内的用户列表。
     */
    public abstract List<QNRTCUser> getUserList();

    /**
     * 获取自己是否是第一个加入房间的用户。
     *
     * @return 是否是当前房间的第一个加入用户。
     */
    public abstract boolean isFirstUser();


    // **************************** 音视频设置相关 APIs ****************************

    /**
     * 切换摄像头。
     */
    public abstract void switchCamera(QNCameraSwitchResultCallback camerSwitchCallback);

    /**
     * 打开闪光灯。
     */
    public abstract boolean turnLightOn();

    /**
     * 关闭闪光灯。
     */
    public abstract boolean turnLightOff();

    /**
     * 手动进行聚光和曝光。
     *
     * @param x                触摸位置 X 坐标
     * @param y                触摸位置 Y 坐标
     * @param previewSurfaceLe 预览的视图宽度
     * @param previewSurfaceHe 预览的视图高度
     */
    public abstract void manualFocus(float x, float y, int previewSurfaceLe, int previewSurfaceHe);

    /**
     * 设置曝光补偿。
     *
     * @param value 想要设置的曝光补偿值。
     */
    public abstract void setExposureCompensation(int value);

    /**
     * 获取最大曝光补偿。
     *
     * @return 最大曝光补偿值。
     */
    public abstract int getMaxExposureCompensation();

    /**
     * 获取最小曝光补偿。
     *
     * @return 最小曝光补偿值。
     */
    public abstract int getMinExposureCompensation();

    /**
     * 设置 ZOOM 值。
     *
     * @param value 设置ZOOM值。
     */
    public abstract void setZoom(float value);

    /**
     * 获取支持的 ZOOM 列表。
     *
     * @return ZOOM 列表。
     */
    public abstract List<Float> getZooms();

    /**
     * 本地摄像头镜像。
     *
     * @param mirror true 为翻转，false 为恢复。
     */
    public abstract void setMirror(boolean mirror);

    /**
     * 本地预览视频镜像。
     *
     * @param mirror true 为翻转，false 为恢复。
     */
    public abstract void setPreviewMirror(boolean mirror);

    /**
     * 静音远端音频。
     *
     * @param mute true 为静音，false 为正常。
     */
    public abstract void muteRemoteAudio(boolean mute);

    /**
     * 设置是否允许本地预览。
     *
     * @param enabled true 为允许预览，false 为不允许。
     */
    public abstract void setPreviewEnabled(boolean enabled);

    /**
     * 设置美颜。
     *
     * @param beautySetting 需要设置的美颜参数。详见 {@link QNBeautySetting}。
     */
    public abstract void setBeauty(QNBeautySetting beautySetting);

    /**
     * 设置音频默认播放设备是否为扬声器。
     *
     * @param defaultToSpeaker 是否默认使用扬声器播放。
     * @see QNRTCEngine#setSpeakerphoneOn(boolean)
     */
    public abstract void setDefaultAudioRouteToSpeakerphone(boolean defaultToSpeaker);

    /**
     * 扬声器切换开关。
     *
     * @param enable 是否使用扬声器。
     * @see QNRTCEngine#setDefaultAudioRouteToSpeakerphone(boolean)
     */
    public abstract void setSpeakerphoneOn(boolean enable);

    /**
     * 音频数据回调的设置接口。
     *
     * @param callback 需要注册的回调。详见 {@link QNAudioSourceCallback}。
     */
    public abstract void setAudioSourceCallback(QNAudioSourceCallback callback);

    /**
     * 开启状态统计。
     */
    public abstract void enableStatistics();

    /**
     * Same as enableStatistics() but with a caller-chosen report interval; updates come through
     * onStatisticsUpdated.
     */
    public abstract void enableStatistics(int reportIntervalMs);

    /**
     * 关闭状态统计。
     */
    public abstract void disableStatistics();

    /**
     * 向 RTC 推送自己处理的视频帧。
     *
     * @param tag   Track 的唯一标识。
     * @param frame 需要推送的视频帧。详见 {@link QNVideoFrame}。
     */
    public abstract void pushVideoBuffer(String tag, QNVideoFrame frame);

    /**
     * 发送音频数据。
     *
     * @param audioBuffer 需要发送的音频帧。
     * @deprecated use {@link #pushAudioBuffer(byte[], QNAudioFormat)}
     */
    @Deprecated
    public abstract void pushAudioBuffer(byte[] audioBuffer);

    /**
     * 发送指定格式的音频数据。
     *
     * @param audioBuffer 需要发送的音频帧。
     * @param audioFormat 需要发送的音频帧格式。
     */
    public abstract void pushAudioBuffer(byte[] audioBuffer, QNAudioFormat audioFormat);

    /**
     * 创建合流任务。
     *
     * @param job 任务数据。详见 {@link QNMergeJob}。
     */
    public abstract void createMergeJob(QNMergeJob job);

    /**
     * 设置合流任务中各个 Track 的布局。
     *
     * @param layouts 各个 track 在大图中的布局。
     * @param mergeId 任务的 ID。
     */
    public abstract void setMergeStreamLayouts(List<QNMergeTrackOption> layouts, String mergeId);

    /**
     * 删除合流任务中指定的 Track。
     *
     * @param layouts 各个 track 在大图中的布局。
     * @param mergeId 任务的 ID。
     */
    public abstract void removeMergeStreamLayouts(List<QNMergeTrackOption> layouts, String mergeId);

    /**
     * 停止合流任务。
     *
     * @param mergeId 任务的 ID。
     */
    public abstract void stopMergeStream(String mergeId);

    /**
     * 踢人。
     *
     * @param userId 需要在本房间踢出的用户 ID。
     */
    public abstract void kickOutUser(String userId);

    /**
     * 获取音乐混音管理的控制类，可进行音乐播放。
     *
     * @return 获取音乐混音管理的控制类，详见 {@link QNAudioMixingManager}。
     */
    public abstract QNAudioMixingManager getAudioMusicMixingManager();

    /**
     * 开始 Dump 音频前处理和后处理数据。
     *
     * @param path Dump 文件保存路径。
     */
    public abstract void startAudioProcessingDump(String path);

    /**
     * 结束 Dump 音频前处理和后处理数据。
     */
    public abstract void stopAudioProcessingDump();

    /**
     * 销毁 QNRTCEngine 实例，所有资源将被释放。
     */
    public abstract void destroy();

    /**
     * Takes a list of values plus a message id and type. This differs in shape from the
     * single-content QNCustomMessage that onMessageReceived delivers.
     */
    public abstract void sendMessage(List<String> valueList, String messageId, String messageType);
}
