/*
 * Holds one relay target, built from a caller-supplied relay token, together with a factory that
 * turns a QNMediaRelayConfiguration's destination list into a map keyed by room name.
 * parseDestination splits the token, decodes its last part as JSON and reads appId, roomName and
 * userId from it. parseDestinations runs that step on each entry and returns null at the first
 * failure. MediaRelayController later fills accessToken on each instance before building its
 * signaling requests.
 */
package com.qiniu.droid.rtc.room.relay;

import android.text.TextUtils;

import com.qiniu.droid.rtc.QNMediaRelayConfiguration;
import com.qiniu.droid.rtc.QNMediaRelayInfo;
import com.qiniu.droid.rtc.QNMediaRelayState;
import com.qiniu.droid.rtc.util.BitmapUtils;
import com.qiniu.droid.rtc.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaRelayDestination {
    public final String relayToken;
    public final String appId;
    public final String roomName;
    public final String userId;
    /**
     * Null until the controller's token fetch fills it on the work thread.
     */
    public String accessToken;
    public QNMediaRelayState state;

    public MediaRelayDestination(String relayToken, String appId, String roomName, String userId) {
        this.relayToken = relayToken;
        this.appId = appId;
        this.roomName = roomName;
        this.userId = userId;
        this.accessToken = null;
        this.state = QNMediaRelayState.Unknown;
    }

    public static class DestinationFactory {
        /**
         * All or nothing: an empty list, or any destination that fails to parse, makes the whole
         * result null. Entries are keyed by the caller's room name, so two entries for room r1
         * leave only the later one.
         */
        public static Map<String, MediaRelayDestination> parseDestinations(QNMediaRelayConfiguration configuration) {
            if (configuration.getDestinationInfoList().isEmpty()) {
                Logger.e("RTCMediaRelay", "QNMediaRelayConfiguration with empty Destination Info");
                return null;
            }
            Map<String, MediaRelayDestination> destinations = new HashMap<>();
            for (QNMediaRelayInfo info : configuration.getDestinationInfoList()) {
                MediaRelayDestination destination = parseDestination(info);
                if (destination == null) {
                    return null;
                }
                destinations.put(info.getRoomName(), destination);
            }
            return destinations;
        }

        public static MediaRelayDestination parseDestination(QNMediaRelayInfo info) {
            if (TextUtils.isEmpty(info.getRelayToken()) || TextUtils.isEmpty(info.getRoomName())) {
                Logger.e("RTCMediaRelay", "QNMediaRelayInfo destination relayToken/roomName should not be null or empty");
                return null;
            }
            // The relay token has three ':'-separated parts; the last one carries the encoded JSON body.
            String[] relayParts = info.getRelayToken().split(":");
            // String.split drops trailing empty strings, so a token such as a:b: yields two parts
            // and is rejected, as is one with four parts; neither case is logged.
            if (relayParts.length != 3) {
                return null;
            }
            String decodeStr = BitmapUtils.decode(relayParts[2]);
            if (decodeStr == null) {
                Logger.e("RTCMediaRelay", "fail to parse destination QNMediaRelayInfo");
                return null;
            }
            try {
                JSONObject relayBody = new JSONObject(decodeStr);
                String appId = relayBody.optString("appId");
                String roomName = relayBody.optString("roomName");
                String userId = relayBody.optString("userId");
                // The room name inside the token must match the one the caller supplied, while
                // appId and userId come only from the token body.
                if (!info.getRoomName().equals(roomName)) {
                    return null;
                }
                return new MediaRelayDestination(info.getRelayToken(), appId, roomName, userId);
            } catch (JSONException ex) {
                return null;
            }
        }
    }
}
