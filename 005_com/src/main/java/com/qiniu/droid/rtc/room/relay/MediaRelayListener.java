/*
 * Declares the two callbacks through which relay results reach the caller: a room-to-state map on
 * success, or a ResultInfo error.
 */
package com.qiniu.droid.rtc.room.relay;

import android.support.annotation.NonNull;

import com.qiniu.droid.rtc.QNMediaRelayState;
import com.qiniu.droid.rtc.core.ResultInfo;

import java.util.Map;

public interface MediaRelayListener {
    void onRelayStates(Map<String, QNMediaRelayState> relayStates);

    void onRelayFailed(@NonNull ResultInfo error);
}
