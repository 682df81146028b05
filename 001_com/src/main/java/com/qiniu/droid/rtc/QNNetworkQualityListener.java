package com.qiniu.droid.rtc;

/**
 * 网络质量回调监听器，每 3 秒回调一次本端的网络质量
 */
public interface QNNetworkQualityListener {
    /**
     * 网络质量回调
     *
     * @param quality 本端上下行网络质量
     */
    void onNetworkQualityNotified(QNNetworkQuality quality);
}
