/*
 * Carries one live-streaming failure from native code: the operation that failed, a code and a
 * message, all fixed at construction.
 */
package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

/**
 * 直播推流错误信息
 */
public class QNLiveStreamingErrorInfo {
    /**
     * 出错的操作类型
     */
    public enum Type {
        START,
        STOP,
        UPDATE,
    }

    /**
     * The fields are public and final, so the getters return exactly what direct reads return.
     */
    public final Type type;
    public final int code;
    public final String message;

    /**
     * Invoked from native code, so the order of the parameters must stay as it is.
     */
    @CalledByNative
    public QNLiveStreamingErrorInfo(Type type, int code, String message) {
        this.type = type;
        this.code = code;
        this.message = message;
    }

    public Type getType() {
        return type;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "QNLiveStreamingErrorInfo{" +
                "type=" + type +
                ", code=" + code +
                ", message='" + message + '\'' +
                '}';
    }
}
