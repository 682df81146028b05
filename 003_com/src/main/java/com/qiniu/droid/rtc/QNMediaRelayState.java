/*
 * Lists the relay states, each with a fixed int code, and converts a code back to its state.
 */
package com.qiniu.droid.rtc;

/**
 * <p>
 * 多房间媒体流转发状态
 * </p>
 */
public enum QNMediaRelayState {

    UNKNOWN(-1),
    SUCCESS(0),
    STOPPED(1),
    INVALID_TOKEN(2),
    NO_ROOM(3),
    ROOM_CLOSED(4),
    PLAYER_EXISTED(5);

    private final int mValue;

    QNMediaRelayState(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Maps codes 0 to 5 to their states. Any other code, -1 included, falls through to UNKNOWN, so
     * parseFrom(UNKNOWN.getValue()) still gives UNKNOWN.
     */
    public static QNMediaRelayState parseFrom(int state) {
        switch (state) {
            case 0:
                return SUCCESS;
            case 1:
                return STOPPED;
            case 2:
                return INVALID_TOKEN;
            case 3:
                return NO_ROOM;
            case 4:
                return ROOM_CLOSED;
            case 5:
                return PLAYER_EXISTED;
            default:
                return UNKNOWN;
        }
    }
}
