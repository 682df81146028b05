package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

/**
 * CDN 旁路推流事件监听器，回调在主线程中进行
 */
public interface QNCDNStreamingListener {
    /**
     * CDN 旁路推流连接状态改变
     *
     * @param connectionState 连接状态
     * @param code 错误码，无错误时为 0
     * @param msg 错误信息
     */
    @CalledByNative
    void onCDNStreamingConnectionStateChanged(QNConnectionState connectionState, int code, String msg);

    /**
     * CDN 旁路推流统计信息
     *
     * @param cdnStreamingStats 统计信息
     */
    @CalledByNative
    void onCDNStreamingStats(QNCDNStreamingStats cdnStreamingStats);
}
