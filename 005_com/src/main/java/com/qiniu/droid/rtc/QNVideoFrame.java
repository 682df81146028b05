package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.model.QNTexture;

/**
 * 视频采集帧，用于发送自定义采集数据。
 */

public class QNVideoFrame {
    /**
     * YUV 存储 buffer
     */
    public byte[] buffer;
    /**
     * 数据宽度
     */
    public int width;
    /**
     * 数据高度
     */
    public int height;
    /**
     * 数据采集时的时间戳，纳秒
     */
    public long timestampNs;

    /**
     * 纹理
     */
    public QNTexture texture;
    /**
     * 旋转角度
     */
    public int rotation;
}
