/*
 * Immutable value that pairs a room name with its relay token; both are set once in the
 * constructor and are only read after that.
 */
package com.qiniu.droid.rtc;

/**
 * <p>
 * 转发房间信息
 * </p>
 */
public class QNMediaRelayInfo {

    public QNMediaRelayInfo(String roomName, String token) {
        mRoomName = roomName;
        mRelayToken = token;
    }

    public String getRoomName() {
        return mRoomName;
    }

    public String getRelayToken() {
        return mRelayToken;
    }

    private final String mRoomName;
    private final String mRelayToken;
}
