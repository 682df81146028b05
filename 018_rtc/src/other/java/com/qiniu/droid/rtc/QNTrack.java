package com.qiniu.droid.rtc;

import android.text.TextUtils;

import java.util.List;

/**
 * track 是对 音频/视频 基本数据信息的打包
 * <p>
 * 音视频的各项基本数据信息都包含在本对象之中
 * <p>
 * 而可以用于发布、改变状态等的操作也由本对象完成
 */
public abstract class QNTrack {

    /**
     * 本 track 的唯一 id
     */
    protected String mTrackID;

    /**
     * 发布本 track 的用户 id
     */
    protected String mUserID;

    /**
     * 本 track 的业务标记
     */
    private String mTag;

    /**
     * 本 track 的类型
     */
    protected QNTrackKind mTrackKind;

    /**
     * 分层发布的配置
     */
    protected List<QNTrackSubConfiguration> mConfigures;

    /**
     * 是否已静音
     * 本地Track 调用 {@link QNTrack#setMuted(boolean)} 设置
     */
    private boolean mMuted;

    /**
     * Only stored here. Neither this class nor its setter acts on the flag.
     */
    private boolean mIsMaster;

    /**
     * 获取本 track 的唯一 id
     *
     * @return 本 track 的唯一 id
     */
    public String getTrackID() {
        return mTrackID;
    }

    /**
     * 获取发布本 track 的用户 id
     *
     * @return 发布本 track 的用户 id
     */
    public String getUserID() {
        return mUserID;
    }

    /**
     * 获取本 track 的类型
     *
     * @return 本 track 的类型
     */
    public QNTrackKind getTrackKind() {
        return mTrackKind;
    }

    /**
     * 是否是一个重要 track
     *
     * @return true: 重要 track; false: 普通 track
     */
    public boolean isMaster() {
        return mIsMaster;
    }

    /**
     * 设置一个 track 为重要 track
     *
     * @param isMaster true: 重要 track; false: 普通 track
     */
    public void setMaster(boolean isMaster) {
        mIsMaster = isMaster;
    }

    /**
     * 获取本 track 的分层发布配置
     *
     * @return 返回该 track 的分层发布配置
     */
    public List<QNTrackSubConfiguration> getSubConfigures() {
        // Returns the stored list itself, which may be null if no configuration was set.
        return mConfigures;
    }

    /**
     * 获取本 track 的静音状态
     *
     * @return 返回本 track 的静音状态
     */
    public boolean isMuted() {
        // In this class the mute flag is only stored. setMuted has no other effect unless a
        // subclass overrides it.
        return mMuted;
    }

    /**
     * 设置本 Track 的静音状态
     *
     * @param muted 是否静音
     */
    public void setMuted(boolean muted) {
        this.mMuted = muted;
    }

    /**
     * 获取该 QNTrack 对应的业务标记
     * @return 该 QNTrack 对应的业务标记
     */
    public String getTag() {
        return mTag;
    }

    /**
     * 设置业务标记
     * @param tag 额外的业务标记
     */
    public void setTag(String tag) {
        this.mTag = tag;
    }

    /**
     * 本 track 是否是一个音频 track
     *
     * @return 是音频 track 返回 true 否则返回 false
     */
    public boolean isAudio() {
        // Calling equals on the constant avoids a NullPointerException. A track with a null kind
        // is neither audio nor video.
        return QNTrackKind.AUDIO.equals(getTrackKind());
    }

    /**
     * 本 track 是否是一个视频 track
     *
     * @return 是视频 track 返回 true 否则返回 false
     */
    public boolean isVideo() {
        return QNTrackKind.VIDEO.equals(getTrackKind());
    }

    /**
     * 发送一个视频帧，用于支持用户自处理视频数据
     *
     * @param videoFrame 需要被发送的视频帧
     */
    public abstract void pushVideoFrame(QNVideoFrame videoFrame);

    /**
     * 将音频帧的 pcm 数据发送给 SDK，用于支持用户自定义的方式处理音频数据
     *
     * @param frame 要发送的原始音频帧 PCM 数据
     */
    public abstract void pushAudioFrame(QNAudioFrame frame);

    /**
     * 设置音量大小
     *
     * @param volume 音量大小
     */
    public abstract void setVolume(double volume);

    /**
     * 播放此音频或视频 Track。
     *
     * @param videoView 用于渲染的视图
     */
    public abstract void play(QNSurfaceView videoView);

    /**
     * 设置音量监听回调
     *
     * @param callback 监听回调
     */
    public abstract void setAudioVolumeCallback(QNAudioVolumeCallback callback);

    /**
     * 添加本地音频数据监听回调
     *
     * @param callback 监听回调
     */
    public abstract void addAudioDataCallback(QNAudioDataCallback callback);

    /**
     * 移除本地音频数据监听回调
     *
     * @param callback 监听回调
     */
    public abstract void removeAudioDataCallback(QNAudioDataCallback callback);

    /**
     * 添加本地视频数据回调监听
     *
     * @param callback 视频帧监听回调
     */
    public abstract void addVideoDataCallback(QNVideoDataCallback callback);

    /**
     * 移除本地视频数据回调监听
     *
     * @param callback 视频帧监听回调
     */
    public abstract void removeVideoDataCallback(QNVideoDataCallback callback);

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("trackId: ").append(getTrackID());
        builder.append(", master: ").append(isMaster());
        if (getTrackKind() != null) {
            builder.append(", kind: ").append(getTrackKind().name());
        }
        if (!TextUtils.isEmpty(getTag())) {
            builder.append(", tag: ").append(getTag());
        }
        builder.append(", muted: ").append(isMuted());
        builder.append("}");
        return builder.toString();
    }
}
