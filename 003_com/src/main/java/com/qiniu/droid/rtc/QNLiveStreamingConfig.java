package com.qiniu.droid.rtc;

/*
 * 直播推流配置类
 */
public class QNLiveStreamingConfig {
    /**
     * 直播推流 ID
     */
    protected String mStreamID;
    /**
     * 直播推流地址
     */
    protected String mUrl;

    /**
     * 获取 StreamID
     *
     * @return StreamID
     */
    public String getStreamID() {
        return mStreamID;
    }

    /**
     * 设置 StreamID
     *
     * @param streamID streamID
     */
    public void setStreamID(String streamID) {
        // No validation; values are stored as given, including null. The fields are protected so
        // subclasses can set them directly.
        mStreamID = streamID;
    }

    /**
     * 获取推流地址
     *
     * @return 推流地址
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * 设置推流地址
     *
     * @param url 推流地址
     */
    public void setUrl(String url) {
        mUrl = url;
    }
}
