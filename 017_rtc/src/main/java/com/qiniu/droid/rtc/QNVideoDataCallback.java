package com.qiniu.droid.rtc;

import org.webrtc.VideoFrame;

/**
 * 视频数据回调
 */
public interface QNVideoDataCallback {
    void onVideoDataAvailable(VideoFrame frame);
}
