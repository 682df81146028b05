package com.qiniu.droid.rtc;

import android.content.Context;

import com.qiniu.droid.rtc.model.QNForwardJob;
import com.qiniu.droid.rtc.model.QNMergeJob;
import com.qiniu.droid.rtc.model.QNMergeTrackOption;
import com.qiniu.droid.rtc.processing.RTCEngineImpl;

import java.util.List;

/**
 * Public engine API. Apart from the factories and joinRoom(String), every method is abstract, so
 * all behaviour lives in the implementation that createEngine returns.
 */
public abstract class QNRTCEngine {

    /**
     * 创建通信引擎
     *
     * @param context 全局上下文
     * @return 音视频通信引擎
     */
    public static QNRTCEngine createEngine(Context context) {
        // The short overloads pass null for whichever of setting and listener they omit. The
        // four-argument overload must therefore accept null for both.
        return createEngine(context, null, null);
    }

    /**
     * 创建通信引擎
     *
     * @param context 全局上下文
     * @param setting 音视频采集配置
     * @return 音视频通信引擎
     */
    public static QNRTCEngine createEngine(Context context, QNRTCSetting setting) {
        // No listener is supplied here. Events before a later setEventListener call have no
        // receiver on the caller side.
        return createEngine(context, setting, null);
    }

    /**
     * 创建通信引擎
     *
     * @param context  全局上下文
     * @param listener 音视频通信回调
     * @return 音视频通信引擎
     */
    public static QNRTCEngine createEngine(Context context, QNRTCEngineEventListener listener) {
        // A null setting is handed on unchanged. Any defaults for it are up to the implementation.
        return createEngine(context, null, listener);
    }

    /**
     * 创建通信引擎
     *
     * @param context  context
     * @param setting  QNRTCSetting 音视频采集配置
     * @param listener QNRTCEngineEventListener 事件回调
     */
    public static QNRTCEngine createEngine(Context context, QNRTCSetting setting, QNRTCEngineEventListener listener) {
        // Every call builds a new RTCEngineImpl. Nothing is cached or shared, so each engine is
        // independent and needs its own destroy().
        return new RTCEngineImpl(context, setting, listener);
    }

    /**
     * 创建 QNTrackInfoBuilder
     */
    public abstract QNTrackInfoBuilder createTrackInfoBuilder();

    /**
     * 销毁 Track
     *
     * @param trackInfo 轨道信息
     */
    public abstract void destroyTrack(QNTrackInfo trackInfo);

    /**
     * 设置是否同为自动订阅，默认自动订阅
     *
     * @param autoSubscribe 是否同为自动订阅
     */
    public abstract void setAutoSubscribe(boolean autoSubscribe);

    /**
     * 开启音视频采集
     */
    public abstract void startCapture();

    /**
     * 关闭音视频采集
     */
    public abstract void stopCapture();

    /**
     * 设置用于摄像头预览的 view，需要继承自 SurfaceView，在采集启动之后 view 及其 surface 创建之前调用
     *
     * @param surfaceView 用于预览采集的 view
     */
    public abstract void setCapturePreviewWindow(QNSurfaceView surfaceView);

    /**
     * 设置摄像头采集的YUV数据回调
     *
     * @param callback 用于回调数据
     */
    public abstract void setCaptureVideoCallBack(QNCaptureVideoCallback callback);

    /**
     * 设置用于渲染指定画面的 view，需要继承自 SurfaceView，在 autoSubscribe 为 false 情况下，发布成功之后 view 及其 surface 创建之前调用
     *
     * @param trackInfo   轨道信息
     * @param surfaceView 用于渲染的 view
     */
    public abstract void setRenderWindow(QNTrackInfo trackInfo, QNSurfaceView surfaceView);

    /**
     * 设置用于渲染指定画面的 view，需要继承自 TextureView，在 autoSubscribe 为 false 情况下，发布成功之后调用
     *
     * @param trackInfo   轨道信息
     * @param textureView 用于渲染的 view
     */
    public abstract void setRenderTextureWindow(QNTrackInfo trackInfo, QNTextureView textureView);

    /**
     * 设置远端音频数据回调接口，只能在未加入房间时调用
     *
     * @param trackInfo 轨道信息
     * @param callback  用于回调数据
     */
    public abstract void setRemoteAudioCallback(QNTrackInfo trackInfo, QNRemoteAudioCallback callback);

    /**
     * 设置指定轨道的音量大小回调接口
     *
     * @param trackInfo 轨道信息
     * @param callback  用于回调数据
     */
    public abstract void setAudioVolumeCallback(QNTrackInfo trackInfo, QNAudioVolumeCallback callback);

    /**
     * 设置回调监听
     *
     * @param listener 回调监听
     */
    public abstract void setEventListener(QNRTCEngineEventListener listener);

    /**
     * 获取当前房间的状态
     */
    public abstract QNRoomState getRoomState();

    /**
     * 加入房间
     *
     * @param token 房间令牌
     */
    public void joinRoom(String token) {
        // Joins with null userData. Remote peers then see no user data in onRemoteUserJoined.
        joinRoom(token, null);
    }

    /**
     * 加入房间
     *
     * @param token    房间令牌
     * @param userData 用户信息
     */
    public abstract void joinRoom(String token, String userData);

    /**
     * 发布音视频
     * 注：初始化 engine 后默认开启本地音视频采集，如果处于未发布状态，可先调用 {@link #publish()} 接口
     */
    public abstract void publish();

    /**
     * 取消发布音视频
     * 注：取消发布只会停止发送音视频流到 SFU，不会停止本地音视频采集，关闭采集请参考{@link #stopCapture()}
     */
    public abstract void unPublish();

    /**
     * 发布音频
     */
    public abstract void publishAudio();

    /**
     * 静音麦克风
     *
     * @param mute 是否静音
     */
    public abstract void muteLocalAudio(boolean mute);

    /**
     * 取消发布音频，不再上麦
     */
    public abstract void unPublishAudio();

    /**
     * 发布视频
     */
    public abstract void publishVideo();

    /**
     * 静音摄像头
     *
     * @param mute 是否静音
     */
    public abstract void muteLocalVideo(boolean mute);

    /**
     * 取消发布视频，不再上麦
     */
    public abstract void unPublishVideo();

    /**
     * 发布多个轨道，请勿发布重复的轨道信息
     *
     * @param trackInfoList 轨道列表
     */
    public abstract void publishTracks(List<QNTrackInfo> trackInfoList);

    /**
     * 取消发布多个轨道
     *
     * @param trackInfoList 轨道列表
     */
    public abstract void unPublishTracks(List<QNTrackInfo> trackInfoList);

    /**
     * 静音多个轨道
     *
     * @param trackInfoList 轨道列表
     */
    public abstract void muteTracks(List<QNTrackInfo> trackInfoList);

    /**
     * 订阅多个轨道
     *
     * @param trackInfoList 轨道列表
     */
    public abstract void subscribeTracks(List<QNTrackInfo> trackInfoList);

    /**
     * 更新多个订阅轨道
     *
     * @param trackInfoList 轨道列表
     */
    public abstract void updateSubscribeTracks(List<QNTrackInfo> trackInfoList);

    /**
     * 取消订阅多个轨道
     *
     * @param trackInfoList 轨道列表
     */
    public abstract void unSubscribeTracks(List<QNTrackInfo> trackInfoList);

    /**
     * 离开房间
     */
    public abstract void leaveRoom();

    /**
     * 获取房间内用户列表
     */
    public abstract List<QNRTCUser> getUserList();

    /**
     * 判断该用户是否是第一个进房的用户
     *
     * @return true 如果该用户是房间内第一个用户，false 反之
     */
    public abstract boolean isFirstUser();

    /**
     * 切换摄像头
     *
     * @param callback 切换结果回调函数
     */
    public abstract void switchCamera(QNCameraSwitchResultCallback callback);

    /**
     * 打开闪光灯，一般为采集之后使用
     */
    public abstract boolean turnLightOn();

    /**
     * 关闭闪光灯，一般为采集之后使用
     */
    public abstract boolean turnLightOff();

    /**
     * 根据触屏坐标手动聚焦。该方法只有在当前相机支持自动聚焦功能时才会生效
     *
     * @param touchX     触屏点的横坐标
     * @param touchY     触屏点的纵坐标
     * @param viewWidth  预览界面宽度
     * @param viewHeight 预览界面高度
     */
    public abstract void manualFocus(float touchX, float touchY, int viewWidth, int viewHeight);

    /**
     * 调整曝光
     *
     * @param exposure 曝光值
     */
    public abstract void setExposureCompensation(int exposure);

    /**
     * 获取最大曝光，当手机不支持调整曝光时返回 0
     */
    public abstract int getMaxExposureCompensation();

    /**
     * 获取最小曝光，当手机不支持调整曝光时返回 0
     */
    public abstract int getMinExposureCompensation();

    /**
     * 改变相机焦距。只支持推流期间调用,连接的时候无效
     *
     * @param zoom 相机焦距，值为浮点型 Float
     */
    public abstract void setZoom(float zoom);

    /**
     * 获取设备支持的相机焦距列表。
     *
     * @return 返回支持的焦距缩放比例列表(zoom scale list)
     */
    public abstract List<Float> getZooms();

    /**
     * 镜像。当前界面摄像头镜像，画面镜像。
     *
     * @param mirror 是否镜像
     */
    public abstract void setMirror(boolean mirror);

    /**
     * Preview 镜像，只镜像本地预览画面。
     *
     * @param mirror 是否镜像。默认 false
     */
    public abstract void setPreviewMirror(boolean mirror);

    /**
     * 远端静音
     *
     * @param mute 是否禁用。
     */
    public abstract void muteRemoteAudio(boolean mute);

    /**
     * 启动/停止 本地采集预览
     *
     * @param enabled true 启动，false 停止
     */
    public abstract void setPreviewEnabled(boolean enabled);

    /**
     * 美颜设置
     *
     * @param beautySetting 美颜参数
     */
    public abstract void setBeauty(QNBeautySetting beautySetting);

    /**
     * 设置默认音频路由是否为扬声器
     * (当蓝牙/有线耳机/插入有线耳机后，默认音频路由为 false)
     *
     * @param enableSpeaker 是否开启扬声器
     */
    public abstract void setDefaultAudioRouteToSpeakerphone(boolean enableSpeaker);

    /**
     * 设置是否修改音频路由为扬声器
     *
     * @param enableSpeaker 是否开启扬声器
     */
    public abstract void setSpeakerphoneOn(boolean enableSpeaker);

    /**
     * 设置AudioSourceCallback
     *
     * @param audioSourceCallback 音频数据回调
     */
    public abstract void setAudioSourceCallback(QNAudioSourceCallback audioSourceCallback);

    /**
     * 开启统计功能，使用默认上报周期。【注意】只需开启一次即可，不同的上报周期只取最后一次调用的上报周期
     */
    public abstract void enableStatistics();

    /**
     * 开启统计功能，并设置上报周期。【注意】只需开启一次即可，不同的上报周期只取最后一次调用的上报周期
     *
     * @param interval 单次开启 Statistics 状态的上报周期，单位：s（秒）
     */
    public abstract void enableStatistics(int interval);

    /**
     * 关闭统计功能
     */
    public abstract void disableStatistics();

    /**
     * 视频数据输入(纹理)
     *
     * @param data 视频帧数据
     */
    public abstract void pushVideoBuffer(String trackId, QNVideoFrame data);

    /**
     * 音频数据输入
     *
     * @param data 音频 PCM 数据
     * @deprecated 注意:不推荐使用此接口。
     */
    @Deprecated
    public abstract void pushAudioBuffer(byte[] data);

    /**
     * 音频数据输入
     *
     * @param data   音频 PCM 数据
     * @param format 音频格式
     */
    public abstract void pushAudioBuffer(byte[] data, QNAudioFormat format);

    /**
     * 创建合流任务
     *
     * @param mergeJob 合流任务
     */
    public abstract void createMergeJob(QNMergeJob mergeJob);

    /**
     * 设置合流布局
     *
     * @param mergeOptionList 合流选项配置，设置合流的轨道
     * @param jobId           合流任务 ID
     */
    public abstract void setMergeStreamLayouts(List<QNMergeTrackOption> mergeOptionList, String jobId);

    /**
     * 移除合流布局
     *
     * @param mergeOptionList 合流选项配置，设置合流的轨道
     * @param jobId           合流任务 ID
     */
    public abstract void removeMergeStreamLayouts(List<QNMergeTrackOption> mergeOptionList, String jobId);

    /**
     * 停止合流任务
     *
     * @param mergeJobId 合流任务 ID
     */
    public abstract void stopMergeStream(String mergeJobId);

    /**
     * 转推直播
     *
     * @param forwardJob 直播转推任务
     */
    public abstract void createForwardJob(QNForwardJob forwardJob);

    /**
     * 停止转推直播
     *
     * @param forwardJobId 直播转推任务 ID
     */
    public abstract void stopForwardJob(String forwardJobId);

    /**
     * 踢出用户。
     *
     * @param userId 用户 ID
     */
    public abstract void kickOutUser(String userId);

    /**
     * 获取音乐混音管道
     */
    public abstract QNAudioMixingManager getAudioMusicMixingManager();

    /**
     * 开启 APM 数据 dump
     *
     * @param logDir dump 文件的存储路径
     */
    public abstract void startAudioProcessingDump(String logDir);

    /**
     * 关闭 APM 数据 dump
     */
    public abstract void stopAudioProcessingDump();

    /**
     * 销毁 engine，需要重新使用时建议重新创建对象。
     */
    public abstract void destroy();

    /**
     * 发送消息
     *
     * @param remoteUserIdList 接收消息的用户列表
     * @param message          消息内容
     * @param msgId            消息 ID
     */
    public abstract void sendMessage(List<String> remoteUserIdList, String message, String msgId);
}
