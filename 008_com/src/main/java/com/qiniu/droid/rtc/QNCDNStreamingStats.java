/*
 * Holds one sample of CDN streaming statistics, built by native code through its four-argument
 * constructor and handed to onCDNStreamingStats. The fields are public and mutable, so a listener
 * sees exactly the values passed in. toString prints all four fields for logging.
 */
package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

/**
 * QNCDNStreamingStats CDN 旁路推流统计信息
 */
public class QNCDNStreamingStats {
    //当前视频发送帧率 单位：帧/s
    public int sendVideoFps;
    //当前视频发送码率, 单位：kbps
    public int videoBitrate;
    //当前音频发送码率，单位：kbps
    public int audioBitrate;
    //由于本地视频数据发送的比较慢导致的累计丢帧数量(注意该回调参数为累积值，单路发送该值一般为 0，否则本地视频编码后发送太慢出现丢帧现象)
    public int droppedVideoFrames;

    /**
     * Argument order matches field order; native code must call it with fps, video kbps, audio
     * kbps, then dropped frames.
     */
    @CalledByNative
    public QNCDNStreamingStats(int sendVideoFps, int videoBitrate, int audioBitrate, int droppedVideoFrames) {
        this.sendVideoFps = sendVideoFps;
        this.videoBitrate = videoBitrate;
        this.audioBitrate = audioBitrate;
        this.droppedVideoFrames = droppedVideoFrames;
    }

    @Override
    public String toString() {
        return "QNCDNStreamingStats{" +
                "sendVideoFps=" + sendVideoFps +
                ", videoBitrate=" + videoBitrate +
                ", audioBitrate=" + audioBitrate +
                ", droppedVideoFrames=" + droppedVideoFrames +
                '}';
    }
}
