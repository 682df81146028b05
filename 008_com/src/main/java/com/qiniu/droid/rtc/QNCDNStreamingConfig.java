package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

/**
 * QNCDNStreamingConfig CDN 旁路推流配置类，主要指定推流需要的一些基本信息，如 推流地址、混流轨道等信息
 */
public class QNCDNStreamingConfig {

    // 推流地址，需要外部传入，值为业务服务端提供的单路 CDN 推流地址
    private String mPublishUrl;
    // 本地麦克风轨道，推流时必须传入，单个应用需要复用该轨道（被该房间或者其他房间发布时，外部调用需要保证一致）
    private QNLocalAudioTrack mLocalAudioTrack;
    // 本地摄像头轨道，非推流必传参数，但是传入前需要先发布该视频轨道，否则可能导致推流失败，单个应用需要复用该轨道
    private QNLocalVideoTrack mLocalVideoTrack;
    // 是否启用 quic 连接推流
    private boolean mEnableQuic;
    // 重连次数，默认 3
    private int mReconnectCount = 3;
    // 缓存配置，默认 5000ms
    private int mBufferingTime = 5000;

    /**
     * 获取推流地址
     */
    @CalledByNative
    public String getPublishUrl() {
        // The getters are called from native code when streaming starts, so renaming them or
        // changing their signatures breaks that lookup.
        return mPublishUrl;
    }

    /**
     * 设置推流地址
     *
     * @param publishUrl 推流地址，需要外部传入，值为业务服务端提供的单路 CDN 推流地址
     */
    public QNCDNStreamingConfig setPublishUrl(String publishUrl) {
        // Setters return this so calls can be chained. No setter checks for null or for value
        // ranges.
        mPublishUrl = publishUrl;
        return this;
    }

    /**
     * 获取推流时使用的麦克风轨道
     */
    @CalledByNative
    public QNLocalAudioTrack getAudioTrack() {
        return mLocalAudioTrack;
    }

    /**
     * 设置 CDN 旁路推流使用的麦克风轨道
     *
     * @param localAudioTrack 本地麦克风轨道，推流时必须传入，单个应用需要复用该轨道（被该房间或者其他房间发布时，外部调用需要保证一致）
     */
    public QNCDNStreamingConfig setAudioTrack(QNLocalAudioTrack localAudioTrack) {
        mLocalAudioTrack = localAudioTrack;
        return this;
    }

    /**
     * 获取推流时使用的摄像头轨道
     */
    @CalledByNative
    public QNLocalVideoTrack getVideoTrack() {
        return mLocalVideoTrack;
    }

    /**
     * 设置 CDN 旁路推流使用的摄像头轨道
     *
     * @param localVideoTrack 本地摄像头轨道，非推流必传参数，但是传入前需要先发布该视频轨道，否则可能导致推流失败，单个应用需要复用该轨道
     */
    public QNCDNStreamingConfig setVideoTrack(QNLocalVideoTrack localVideoTrack) {
        mLocalVideoTrack = localVideoTrack;
        return this;
    }

    /**
     * CDN 旁路推流中是否启用 quic 协议
     */
    @CalledByNative
    public boolean isEnableQuic() {
        return mEnableQuic;
    }

    /**
     * 设置 CDN 旁路推流是否启用 quic 协议
     *
     * @param enableQuic 是否启用 quic 协议，开启之后，CDN 旁路推流将使用 udp 协议传输数据，弱网下表现更佳，默认为 false ，仅在确定服务端推流地址支持 quic 时开启
     */
    public QNCDNStreamingConfig setEnableQuic(boolean enableQuic) {
        mEnableQuic = enableQuic;
        return this;
    }

    /**
     * 获取配置的 CDN 旁路推流重试的次数
     */
    @CalledByNative
    public int getReconnectCount() {
        return mReconnectCount;
    }

    /**
     * 设置 CDN 旁路推流自动重试的次数
     *
     * @param reconnectCount 配置 CDN 旁路推流中重试连接的次数，遇到连接失败情况会自动重试，默认为 3 次，达到指定次数后还未连接上抛出连接失败的回调
     */
    public QNCDNStreamingConfig setReconnectCount(int reconnectCount) {
        // The default is 3. After this many failed attempts a connection-failure callback is
        // raised.
        mReconnectCount = reconnectCount;
        return this;
    }

    /**
     * 获取 CDN 旁路推流视频数据的缓存时间
     */
    @CalledByNative
    public int getBufferingTime() {
        return mBufferingTime;
    }

    /**
     * 设置 CDN 旁路推流视频数据的缓存时间
     *
     * @param bufferingTimeMs 配置需要缓存的视频数据长度，默认 5000ms，根据回调 QNCDNStreamingStats 回调中 droppedVideoFrames 信息为 0 为前提可以尽量缩小该值
     */
    public QNCDNStreamingConfig setBufferingTime(int bufferingTimeMs) {
        // The value is in milliseconds and defaults to 5000. It can be lowered only while
        // droppedVideoFrames in the stats stays 0.
        mBufferingTime = bufferingTimeMs;
        return this;
    }
}
