package com.qiniu.droid.rtc;

/**
 * 自定义消息。
 */
public class QNCustomMessage {
    private String mId;
    private String mUserId;
    private String mContent;
    private long mTimestamp;

    /**
     * Values are stored as given, nulls included; no setter validates either.
     */
    public QNCustomMessage(String id,String userId, String content, long timestamp) {
        mId = id;
        mUserId = userId;
        mContent = content;
        mTimestamp = timestamp;
    }

    /**
     * 获取自定义消息 ID。
     *
     * @return 自定义消息 ID。
     */
    public String getId() {
        return mId;
    }

    /**
     * 设置自定义消息 ID。
     *
     * @param id 自定义消息 ID。
     */
    public void setId(String id) {
        this.mId = id;
    }

    /**
     * 获取用户 ID。
     *
     * @return 用户 ID。
     */
    public String getUserId() {
        return mUserId;
    }

    /**
     * 设置用户 ID。
     *
     * @param userId 用户 ID。
     */
    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    /**
     * 获取自定义消息内容。
     *
     * @return 自定义消息内容。
     */
    public String getContent() {
        return mContent;
    }

    /**
     * 设置自定义消息内容。
     *
     * @param text 自定义消息内容。
     */
    public void setContent(String text) {
        this.mContent = text;
    }

    /**
     * 获取时间戳。
     *
     * @return 时间戳。
     */
    public long getTimestamp() {
        return mTimestamp;
    }

    /**
     * 设置时间戳。
     *
     * @param timestamp 需要设置的时间戳。
     */
    public void setTimestamp(long timestamp) {
        this.mTimestamp = timestamp;
    }
}
