package com.qiniu.droid.rtc;

import android.content.Context;

import com.qiniu.droid.rtc.engine.RtcEngineImpl;
import com.qiniu.droid.rtc.model.QNForwardJob;
import com.qiniu.droid.rtc.model.QNImage;
import com.qiniu.droid.rtc.model.QNMergeJob;
import com.qiniu.droid.rtc.model.QNMergeTrackOption;
import com.qiniu.droid.rtc.model.QNVideoWaterMark;

import java.util.List;

/**
 * RTC 实时音视频引擎
 */
public abstract class QNRTCEngine {

    /**
     * 创建 QNRTCEngine 实例
     * 此方法已被废弃，请使用{@link #create(Context)} 替代。
     *
     * @param context App 的上下文
     * @return QNRTCEngine 实例
     */
    @Deprecated
    public static QNRTCEngine createEngine(Context context) {
        // Fills the missing setting and listener with null and ends in the four-argument overload,
        // which builds the engine.
        return createEngine(context, null, null);
    }

    /**
     * 创建 QNRTCEngine 实例
     * 此方法已被废弃，请使用{@link #create(Context, QNRTCSetting)} 替代。
     *
     * @param context    App 的上下文
     * @param rtcSetting RTC 初始化参数
     * @return QNRTCEngine 实例
     */
    @Deprecated
    public static QNRTCEngine createEngine(Context context, QNRTCSetting rtcSetting) {
        return createEngine(context, rtcSetting, null);
    }

    /**
     * 创建 QNRTCEngine 实例
     * 此方法已被废弃，请使用{@link #create(Context, QNRTCEngineEventListener)} 替代。
     *
     * @param context  App 的上下文
     * @param listener 引擎事件回调
     * @return QNRTCEngine 实例
     */
    @Deprecated
    public static QNRTCEngine createEngine(Context context, QNRTCEngineEventListener listener) {
        return createEngine(context, null, listener);
    }

    /**
     * 创建 QNRTCEngine 实例
     * 此方法已被废弃，请使用{@link #create(Context, QNRTCSetting, QNRTCEngineEventListener)} 替代。
     *
     * @param context    App 的上下文
     * @param rtcSetting RTC 初始化参数
     * @param listener   引擎事件回调
     * @return QNRTCEngine 实例
     */
    @Deprecated
    public static QNRTCEngine createEngine(Context context, QNRTCSetting rtcSetting,
                                           QNRTCEngineEventListener listener) {
        // Builds the same RtcEngineImpl as create, so the deprecated and current factories give
        // engines that behave alike. Each call builds a new instance.
        return new RtcEngineImpl(context, rtcSetting, listener);
    }

    /**
     * 创建 QNRTCEngine 实例
     *
     * @param context App 的上下文
     * @return QNRTCEngine 实例
     */
    public static QNRTCEngine create(Context context) {
        // Passes null for both the setting and the listener; RtcEngineImpl receives those nulls
        // unchanged.
        return create(context, null, null);
    }

    /**
     * 创建 QNRTCEngine 实例
     *
     * @param context    App 的上下文
     * @param rtcSetting RTC 初始化参数
     * @return QNRTCEngine 实例
     */
    public static QNRTCEngine create(Context context, QNRTCSetting rtcSetting) {
        return create(context, rtcSetting, null);
    }

    /**
     * 创建 QNRTCEngine 实例
     *
     * @param context  App 的上下文
     * @param listener 引擎事件回调
     * @return QNRTCEngine 实例
     */
    public static QNRTCEngine create(Context context, QNRTCEngineEventListener listener) {
        return create(context, null, listener);
    }

    /**
     * 创建 QNRTCEngine 实例
     *
     * @param context    App 的上下文
     * @param rtcSetting RTC 初始化参数
     * @param listener   引擎事件回调
     * @return QNRTCEngine 实例
     */
    public static QNRTCEngine create(Context context, QNRTCSetting rtcSetting,
                                     QNRTCEngineEventListener listener) {
        // Every factory here returns an RtcEngineImpl. QNRTCClient casts its engine to that class
        // for join and for publish with a callback, so engines made here work with those calls.
        return new RtcEngineImpl(context, rtcSetting, listener);
    }

    /**
     * 设置相机数据采集预览窗口（使用 SurfaceView 实现）
     *
     * @param previewView SurfaceView 用于显示预览视频
     */
    public abstract void setCapturePreviewWindow(QNSurfaceView previewView);

    /**
     * 开启视频和音频采集
     */
    @Deprecated
    public abstract void startCapture();

    /**
     * 停止视频和音频采集
     */
    @Deprecated
    public abstract void stopCapture();

    /**
     * 开启相机采集
     */
    public abstract void startCameraCapture();

    /**
     * 停止相机采集
     */
    public abstract void stopCameraCapture();

    /**
     * 设置需要处理的 Camera 数据回调
     *
     * @param callback 相机数据回调
     */
    public abstract void setCaptureVideoCallBack(QNCaptureVideoCallback callback);

    /**
     * 切换前置/后置摄像头
     *
     * @param resultCallback 成功失败回调
     */
    public abstract void switchCamera(QNCameraSwitchResultCallback resultCallback);

    /**
     * 打开闪光灯
     *
     * @return true 成功，false 失败
     */
    public abstract boolean turnLightOn();

    /**
     * 关闭闪光灯
     *
     * @return true 成功，false 失败
     */
    public abstract boolean turnLightOff();

    /**
     * 在指定的区域进行手动对焦处理
     *
     * @param x      点击区域的中心点的横坐标
     * @param y      点击区域的中心点的纵坐标
     * @param width  点击区域的长度
     * @param height 点击区域的宽度
     */
    public abstract void manualFocus(float x, float y, int width, int height);

    /**
     * 设置曝光补偿
     *
     * @param number 在 getMinExposureCompensation 和 getMaxExposureCompensation 之间设置
     */
    public abstract void setExposureCompensation(int number);

    /**
     * 获取最大曝光补偿
     *
     * @return 最大值
     */
    public abstract int getMaxExposureCompensation();

    /**
     * 获取最小曝光补偿
     *
     * @return 最小值
     */
    public abstract int getMinExposureCompensation();

    /**
     * 设置缩放
     *
     * @param value 缩放值
     */
    public abstract void setZoom(float value);

    /**
     * 获取缩放列表
     *
     * @return 返回缩放数组
     */
    public abstract List<Float> getZooms();

    /**
     * 设置相机镜像
     *
     * @param enabled 是否开启镜像
     */
    public abstract void setMirror(boolean enabled);

    /**
     * 设置预览镜像
     *
     * @param enabled 是否开启预览镜像
     */
    public abstract void setPreviewMirror(boolean enabled);

    /**
     * 设置美颜
     *
     * @param beautySetting 美颜参数
     */
    public abstract void setBeauty(QNBeautySetting beautySetting);

    /**
     * 设置默认音频输出设备
     *
     * @param defaultToSpeaker true 则默认扬声器播放，false 则默认听筒播放
     */
    public abstract void setDefaultAudioRouteToSpeakerphone(boolean defaultToSpeaker);

    /**
     * 设置使用扬声器或者听筒播放
     *
     * @param enabled true 使用扬声器播放，false 使用听筒播放
     */
    public abstract void setSpeakerphoneOn(boolean enabled);

    /**
     * 设置是否开启本地预览
     *
     * @param enabled true 开启，false 关闭
     */
    public abstract void setPreviewEnabled(boolean enabled);

    /**
     * 设置远端视频播放窗口（使用 SurfaceView 实现）
     *
     * @param remoteTrack       远端视频 Track
     * @param remoteRenderView  SurfaceView 用于显示视频
     */
    public abstract void setRenderWindow(QNTrack remoteTrack, QNSurfaceView remoteRenderView);

    /**
     * 禁止本地发布音频
     *
     * @param mute true 禁止发布，false 开启发布
     */
    public abstract void muteLocalAudio(boolean mute);

    /**
     * 禁止本地发布视频
     *
     * @param mute true 禁止发布，false 开启发布
     */
    public abstract void muteLocalVideo(boolean mute);

    /**
     * 修改指定 Tracks 的静默状态
     *
     * @param tracks 需要修改状态的 tracks
     */
    public abstract void muteTracks(List<QNTrack> tracks);

    /**
     * 设置远端视频播放窗口（使用 TextureView 实现）
     *
     * @param remoteTrack       远端视频 Track
     * @param remoteRenderView  TextureView 用于显示视频
     */
    public abstract void setRenderTextureWindow(QNTrack remoteTrack, QNTextureView remoteRenderView);

    /**
     * 设置远端音频回调
     *
     * @param remoteTrack   远端音频 Track
     * @param callback      远端音频回调，用于处理音频数据
     */
    public abstract void setRemoteAudioCallback(QNTrack remoteTrack, QNRemoteAudioCallback callback);

    /**
     * 设置远端音频混音后的回调
     *
     * @param callback 远端音频混音后回调
     */
    public abstract void setRemoteTracksMixedAudioCallback(QNRemoteAudioCallback callback);

    /**
     * 设置音频源数据回调
     *
     * @param callback 音频源数据回调
     */
    public abstract void setAudioSourceCallback(QNAudioSourceCallback callback);

    /**
     * 设置本地音频上行前回调
     *
     * @param localTrack        本地音频 Track
     * @param localAudioCallback 本地音频上行前回调，用于处理音频数据
     */
    public abstract void setLocalAudioPacketCallback(QNTrack localTrack, QNLocalAudioPacketCallback localAudioCallback);

    /**
     * 设置远端音频下行前回调
     *
     * @param remoteTrack        远端音频 Track
     * @param remoteAudioCallback 远端音频下行前回调，用于处理音频数据
     */
    public abstract void setRemoteAudioPacketCallback(QNTrack remoteTrack, QNRemoteAudioPacketCallback remoteAudioCallback);

    /**
     * 设置音量回调
     *
     * @param track    音频 Track
     * @param callback 音量回调
     */
    public abstract void setAudioVolumeCallback(QNTrack track, QNAudioVolumeCallback callback);

    /**
     * 设置远端音频播放音量
     *
     * @param remoteTrack   远端音频 Track
     * @param volume        音频音量
     */
    public abstract void setRemoteAudioPlaybackVolume(QNTrack remoteTrack, double volume);

    /**
     * 设置本地音频录音音量大小
     *
     * @param volume 音频音量
     */
    public abstract void setLocalAudioRecordVolume(double volume);

    /**
     * 设置事件监听器
     *
     * @param listener 事件监听器
     */
    public abstract void setEventListener(QNRTCEngineEventListener listener);

    /**
     * 获取当前房间状态
     *
     * @return 当前状态
     */
    public abstract QNRoomState getRoomState();

    /**
     * 获取本地已发布的音视频轨道
     *
     * @return 已发布的本地音视频轨道
     */
    public abstract List<QNTrack> getLocalTracks();

    /**
     * 获取远端发布的音视频轨道
     *
     * @param remoteUserId 远端用户 ID
     * @return 远端用户已发布的音视频轨道
     */
    public abstract List<QNTrack> getRemoteTracks(String remoteUserId);

    /**
     * 获取远端发布音频视频轨道
     *
     * @param remoteUserId 远端用户 ID
     * @param isSubscribe  true 为获取已订阅的音视频轨道，false 为获取未订阅的音视频轨道
     * @return 远端用户的已订阅或未订阅的音视频轨道
     */
    public abstract List<QNTrack> getRemoteTracks(String remoteUserId, boolean isSubscribe);

    /**
     * 设置是否自动订阅音频和视频
     *
     * @param enabled true 开启自动订阅，false 关闭自动订阅
     */
    public abstract void setAutoSubscribe(boolean enabled);

    /**
     * 获取其余用户的信息
     *
     * @return 用户列表
     */
    public abstract List<QNRTCUser> getRemoteUsers();

    /**
     * 开启统计信息
     */
    public abstract void enableStatistics();

    /**
     * 开启统计信息
     *
     * @param interval 统计间隔
     */
    public abstract void enableStatistics(int interval);

    /**
     * 关闭统计信息
     */
    public abstract void disableStatistics();

    /**
     * 加入房间
     *
     * @param token 房间 Token
     */
    @Deprecated
    public void joinRoom(String token) {
        // Passes a null userData to the abstract two-argument form, so a subclass only implements
        // joinRoom(String, String).
        joinRoom(token, null);
    }

    /**
     * 加入房间并携带 userData
     *
     * @param roomToken 房间 Token
     * @param userData 用户的 userData
     */
    @Deprecated
    public abstract void joinRoom(String roomToken, String userData);

    /**
     * 加入房间
     *
     * @param token 房间 Token
     */
    public void join(String token) {
        // Same pattern as joinRoom: a null userData goes to the abstract join(String, String).
        join(token, null);
    }

    /**
     * 以指定 userData 加入房间
     *
     * @param token    房间 Token
     * @param userData 用户附加数据
     */
    public abstract void join(String token, String userData);

    /**
     * 发布配置中的所有本地媒体：音频、视频
     */
    @Deprecated
    public abstract void publish();

    /**
     * 取消发布配置中的所有本地媒体：音频、视频
     */
    @Deprecated
    public abstract void unPublish();

    /**
     * 发布配置中的本地音频
     */
    @Deprecated
    public abstract void publishAudio();

    /**
     * 取消发布配置中的本地音频
     */
    @Deprecated
    public abstract void unPublishAudio();

    /**
     * 发布配置中的本地视频
     */
    @Deprecated
    public abstract void publishVideo();

    /**
     * 取消发布配置中的本地视频
     */
    @Deprecated
    public abstract void unPublishVideo();

    /**
     * 发布本地 Tracks
     *
     * @param tracks 需要发布到房间的 Track
     */
    @Deprecated
    public abstract void publishTracks(List<QNTrack> tracks);

    /**
     * 取消发布本地 Tracks
     *
     * @param tracks 需要取消发布的 Track
     */
    @Deprecated
    public abstract void unPublishTracks(List<QNTrack> tracks);

    /**
     * 发布本地 Tracks
     *
     * @param tracks 需要发布到房间的 Track
     */
    public abstract void publish(QNTrack... tracks);

    /**
     * 发布本地 Tracks
     *
     * @param tracks 需要发布到房间的 Track
     */
    public abstract void publish(List<QNTrack> tracks);

    /**
     * 取消发布本地 Tracks
     *
     * @param tracks 需要取消发布的 Track
     */
    public abstract void unpublish(QNTrack... tracks);

    /**
     * 取消发布本地 Tracks
     *
     * @param tracks 需要取消发布的 Track
     */
    public abstract void unpublish(List<QNTrack> tracks);

    /**
     * 订阅指定 Tracks
     * 此方法已被废弃，请使用{@link #subscribe(List)} 替代。
     *
     * @param tracks 需要订阅的 Track
     */
    @Deprecated
    public abstract void subscribeTracks(List<QNTrack> tracks);

    /**
     * 更新订阅 Tracks
     *
     * @param tracks 所有需要订阅的 tracks
     */
    public abstract void updateSubscribeTracks(List<QNTrack> tracks);

    /**
     * 取消订阅已订阅的 Tracks
     * 此方法已被废弃，请使用{@link #unsubscribe(List)} 替代。
     *
     * @param tracks 需要退阅的 Track
     */
    @Deprecated
    public abstract void unSubscribeTracks(List<QNTrack> tracks);

    /**
     * 订阅指定 Tracks
     *
     * @param tracks 需要订阅的 Track
     */
    public abstract void subscribe(QNTrack... tracks);

    /**
     * 订阅指定 Tracks
     *
     * @param tracks 需要订阅的 Track
     */
    public abstract void subscribe(List<QNTrack> tracks);

    /**
     * 取消订阅指定 Tracks
     *
     * @param tracks 需要退阅的 Track
     */
    public abstract void unsubscribe(QNTrack... tracks);

    /**
     * 取消订阅指定 Tracks
     *
     * @param tracks 需要退阅的 Track
     */
    public abstract void unsubscribe(List<QNTrack> tracks);

    /**
     * 离开房间
     * 此方法已被废弃，请使用{@link #leave()} 替代。
     */
    @Deprecated
    public abstract void leaveRoom();

    /**
     * 离开房间
     */
    public abstract void leave();

    /**
     * 判断是否为首个用户
     *
     * @return true 是首个用户，否则 false
     */
    public abstract boolean isFirstUser();

    /**
     * 创建合流任务
     *
     * @param mergeJob 合流配置项
     */
    public abstract void createMergeJob(QNMergeJob mergeJob);

    /**
     * 创建转推任务
     *
     * @param job 转推任务配置
     */
    public abstract void createForwardJob(QNForwardJob job);

    /**
     * 设置合流任务的布局
     *
     * @param jobId        任务 ID
     * @param mergeOptions 任务参数
     */
    public abstract void setMergeStreamLayouts(List<QNMergeTrackOption> mergeOptions, String jobId);

    /**
     * 移除合流任务的布局
     *
     * @param jobId        任务 ID
     * @param mergeOptions 任务参数
     */
    public abstract void removeMergeStreamLayouts(List<QNMergeTrackOption> mergeOptions, String jobId);

    /**
     * 设置本地视频 SEI 信息
     *
     * @param localVideoTracks   本地视频 Track
     * @param sei                本地视频 SEI 信息
     * @param key                附加字节数据
     * @param repeatCount        本地视频 SEI 发送次数
     */
    public abstract void setLocalVideoSEI(List<QNTrack> localVideoTracks, String sei, byte[] key, int repeatCount);

    /**
     * 设置本地视频 SEI 信息
     *
     * @param localVideoTracks   本地视频 Track
     * @param sei                本地视频 SEI 信息
     * @param repeatCount        本地视频 SEI 发送次数
     */
    public abstract void setLocalVideoSEI(List<QNTrack> localVideoTracks, String sei, int repeatCount);

    /**
     * 关闭转推
     *
     * @param jobId 任务 ID
     */
    public abstract void stopForwardJob(String jobId);

    /**
     * 关闭转推
     *
     * @param jobId   任务 ID
     * @param timeout 关闭转推的时间
     */
    public abstract void stopForwardJob(String jobId, long timeout);

    /**
     * 关闭混流
     *
     * @param jobId 任务 ID
     */
    public abstract void stopMergeStream(String jobId);

    /**
     * 关闭混流
     *
     * @param jobId   任务 ID
     * @param timeout 关闭混流的时间
     */
    public abstract void stopMergeStream(String jobId, long timeout);

    /**
     * 设置视频水印
     *
     * @param videoWaterMark 配置项参看 {@link com.qiniu.droid.rtc.model.QNVideoWaterMark}
     */
    public abstract void setVideoWaterMark(QNVideoWaterMark videoWaterMark);

    /**
     * 去除水印设置
     */
    public abstract void clearVideoWaterMark();

    /**
     * 使用图片作为相机数据源
     *
     * @param image 图片信息
     */
    public abstract void pushCameraTrackWithImage(QNImage image);

    /**
     * 踢出用户
     *
     * @param userId 房间内的用户 id
     */
    public abstract void kickOutUser(String userId);

    /**
     * 设置是否静音远端音频
     *
     * @param enabled true 静音，false 取消静音
     */
    public abstract void muteRemoteAudio(boolean enabled);

    /**
     * 获取 QNAudioMixingManager
     *
     * @return QNAudioMixingManager 音乐播放实例 {@link QNAudioMixingManager}
     */
    public abstract QNAudioMixingManager getAudioMusicMixingManager();

    /**
     * 开启音频相关处理日志存储
     *
     * @param filePath String 存储文档地址
     */
    public abstract void startAudioProcessingDump(String filePath);

    /**
     * 结束音频相关处理日志存储
     */
    public abstract void stopAudioProcessingDump();

    /**
     * 销毁 RTCEngine 实例
     */
    public abstract void destroy();

    /**
     * 获取用户列表
     *
     * @return 用户列表
     */
    public abstract List<QNRTCUser> getUserList();

    /**
     * 发送消息
     *
     * @param userIds 接受消息的用户 id
     * @param type    消息类型
     * @param content 消息内容
     */
    public abstract void sendMessage(List<String> userIds, String type, String content);

    /**
     * 创建自定义音频 Track
     *
     * @param config 自定义音频 Track 配置
     * @return 自定义音频 Track
     */
    public abstract QNTrack createCustomAudioTrack(QNCustomAudioTrackConfig config);

    /**
     * 创建相机视频 Track
     *
     * @param config 相机视频 Track 配置
     * @return 相机视频 Track
     */
    public abstract QNTrack createCameraVideoTrack(QNCameraVideoTrackConfig config);

    /**
     * 创建屏幕视频 Track
     *
     * @param config 屏幕视频 Track 配置
     * @return 屏幕视频 Track
     */
    public abstract QNTrack createScreenVideoTrack(QNScreenVideoTrackConfig config);

    /**
     * 创建 QNTrackInfoBuilder 实例
     * <p>
     * 此方法已被废弃
     *
     * @return QNTrackInfoBuilder 实例
     */
    @Deprecated
    public abstract QNTrackInfoBuilder createTrackInfoBuilder();

    /**
     * 创建麦克风音频 Track
     *
     * @param config 麦克风音频 Track 配置
     * @return 麦克风音频 Track
     */
    public abstract QNTrack createMicrophoneAudioTrack(QNMicrophoneAudioTrackConfig config);

    /**
     * 设置远端用户音频音量，请使用 {@link #setRemoteAudioPlaybackVolume(QNTrack, double)} 替代
     *
     * @param userId 远端用户 ID
     * @param volume 音频音量
     */
    @Deprecated
    public abstract void setRemoteAudioVolume(String userId, double volume);

    /**
     * 创建自定义视频 Track，通过 {@link #pushVideoBuffer(String, QNVideoFrame)} 推送视频帧数据
     *
     * @param config 自定义视频 Track 配置
     * @return 自定义视频 Track
     */
    public abstract QNTrack createCustomVideoTrack(QNCustomVideoTrackConfig config);

    /**
     * 销毁 Track
     *
     * @param track 视频或者音频 Track
     */
    public abstract void destroyTrack(QNTrack track);

    /**
     * 添加音频数据回调
     *
     * @param track    音频 Track
     * @param callback 音频数据回调
     */
    public abstract void addAudioDataCallback(QNTrack track, QNAudioDataCallback callback);

    /**
     * 移除音频数据回调
     *
     * @param track      音频 Track
     * @param callback   音频数据回调
     */
    public abstract void removeAudioDataCallback(QNTrack track, QNAudioDataCallback callback);

    /**
     * 添加视频数据回调
     *
     * @param track    视频 Track
     * @param callback 视频数据回调
     */
    public abstract void addVideoDataCallback(QNTrack track, QNVideoDataCallback callback);

    /**
     * 移除视频数据回调
     *
     * @param track      视频 Track
     * @param callback   视频数据回调
     */
    public abstract void removeVideoDataCallback(QNTrack track, QNVideoDataCallback callback);

    /**
     * 推送视频帧数据
     *
     * @param trackId    Track ID
     * @param videoFrame 视频帧数据
     */
    public abstract void pushVideoBuffer(String trackId, QNVideoFrame videoFrame);

    /**
     * 推送音频数据
     *
     * @param buffer 音频数据
     */
    @Deprecated
    public abstract void pushAudioBuffer(byte[] buffer);

    /**
     * 推送指定格式的音频数据
     *
     * @param buffer       音频数据
     * @param pcmAudioFormat 音频数据格式 {@link QNAudioFormat}
     */
    public abstract void pushAudioBuffer(byte[] buffer, QNAudioFormat pcmAudioFormat);
}
