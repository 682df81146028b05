package com.qiniu.droid.rtc.stats;

import com.qiniu.droid.rtc.QNLocalAudioTrackStats;
import com.qiniu.droid.rtc.QNLocalVideoTrackStats;
import com.qiniu.droid.rtc.QNNetworkQuality;
import com.qiniu.droid.rtc.QNNetworkQualityListener;
import com.qiniu.droid.rtc.QNRemoteAudioTrackStats;
import com.qiniu.droid.rtc.QNRemoteVideoTrackStats;

import java.util.List;
import java.util.Map;

/**
 * 状态数据提供者
 */
public interface StatsProvider {

    /**
     * 设置网络质量回调监听器
     */
    void setNetworkQualityListener(QNNetworkQualityListener networkQualityListener);

    /**
     * 获取用户网络质量数据
     */
    Map<String, QNNetworkQuality> getUserNetworkQuality();

    /**
     * 获取远端视频 Track 状态报告
     */
    Map<String, QNRemoteVideoTrackStats> getRemoteVideoTrackStats();

    /**
     * 获取远端音频 Track 状态报告
     */
    Map<String, QNRemoteAudioTrackStats> getRemoteAudioTrackStats();

    /**
     * 获取本地视频 Track 状态报告
     */
    Map<String, List<QNLocalVideoTrackStats>> getLocalVideoTrackStats();

    /**
     * 获取本地音频 Track 状态报告
     */
    Map<String, QNLocalAudioTrackStats> getLocalAudioTrackStats();
}
