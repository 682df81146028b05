package com.qiniu.droid.rtc;

/**
 * <p>
 * 房间内发布结果回调
 * </p>
 */
public interface QNPublishResultCallback {
    /**
     * 当前房间内用户发布轨道成功
     */
    void onPublished();

    /**
     * 当前房间用户轨道发布失败
     *
     * @param errorCode 错误码
     * @param msg 错误信息
     */
    void onError(int errorCode, String msg);
}
