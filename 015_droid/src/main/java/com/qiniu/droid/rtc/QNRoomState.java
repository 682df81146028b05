package com.qiniu.droid.rtc;

/**
 * 房间连接状态
 */
public enum QNRoomState {
    IDLE,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    RECONNECTED
}
