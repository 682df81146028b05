package com.qiniu.droid.rtc;

import java.util.Map;

/**
 * <p>
 * 转发结果回调
 * </p>
 */
public interface QNMediaRelayResultCallback {

    /**
     * 开启多房间媒体流转发成功
     *
     * @param state 跨房间媒体转发状态处理一栏
     */
    void onResult(Map<String, QNMediaRelayState> state);

    /**
     * 开启多房间媒体流转发失败
     *
     * @param code    错误码
     * @param message 错误信息
     */
    void onError(int code, String message);
}
