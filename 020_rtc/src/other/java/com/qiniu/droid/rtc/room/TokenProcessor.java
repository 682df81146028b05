/*
 * Turns a room token into the values needed to join. parseRoomToken splits the token on colons,
 * Base64-decodes the third part and reads appId, roomName and userId from the resulting JSON.
 * fetchSignalAccessToken then uses those three fields to request accessToken and sessionId from
 * the configured server, so the two calls must run in that order. Results are kept in
 * package-visible fields, and both methods report their outcome as an EngineError whose code is 0
 * on success.
 */
package com.qiniu.droid.rtc.room;

import android.content.Context;

import com.qiniu.droid.rtc.engine.EngineError;
import com.qiniu.droid.rtc.engine.ServerConfig;
import com.qiniu.droid.rtc.util.Base64Utils;
import com.qiniu.droid.rtc.util.HttpRequest;
import com.qiniu.droid.rtc.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class TokenProcessor {
    String appId;
    String roomName;
    String userId;
    String accessToken;
    String sessionId;
    String cachedToken;
    Context context;

    TokenProcessor(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Clears the parsed and fetched values but leaves cachedToken and context untouched.
     */
    protected void reset() {
        appId = null;
        roomName = null;
        userId = null;
        accessToken = null;
        sessionId = null;
    }

    EngineError parseRoomToken(String roomToken) {
        Logger.info("TokenProcessor", "parseRoomToken()");
        if (roomToken == null) {
            return new EngineError(20103,
                    "parseRoomToken error: roomToken is null!");
        }

        // A usable token has exactly three colon-separated parts; only the third is read here.
        String tokenArray[] = roomToken.split(":");
        if (tokenArray.length != 3) {
            return new EngineError(20103,
                    "parseRoomToken error: roomToken does not match the rules that have been agreed!");
        }
        String base64DecodedRoomAccessToken = Base64Utils.decode(tokenArray[2]);
        if (base64DecodedRoomAccessToken == null) {
            return new EngineError(20103,
                    "parseRoomToken error: roomToken contain illegal characters!");
        }
        try {
            JSONObject roomAccess = new JSONObject(base64DecodedRoomAccessToken);
            // optString yields an empty string for a missing key, so a token lacking one of these
            // fields still parses, with that field left empty.
            appId = roomAccess.optString("appId");
            roomName = roomAccess.optString("roomName");
            userId = roomAccess.optString("userId");
        } catch (JSONException e) {
            String errorMessage = "parseRoomToken error: " + e.getMessage();
            return new EngineError(20103, errorMessage);
        }
        return new EngineError(0, null);
    }

    EngineError fetchSignalAccessToken(String roomToken) {
        Logger.info("TokenProcessor", "fetchSignalAccessToken()");

        // Built from the fields set by parseRoomToken; before parsing they are null and string
        // concatenation writes them as the text null.
        String getTokenUrl = ServerConfig.getServerUrl(context) + "/v3/apps/" + appId + "/rooms/" + roomName +
                "/auth?user=" + userId + "&token=" + roomToken;
        HttpRequest httpRequest = new HttpRequest("GET", getTokenUrl, null);
        String jsonResponseText = httpRequest.execute(false);
        // A null body means the request failed; HttpRequest's own error message is passed on.
        if (jsonResponseText == null) {
            return new EngineError(20111, httpRequest.getErrorMessage());
        }

        try {
            JSONObject roomToken_json = new JSONObject(jsonResponseText);
            // Missing keys again become empty strings rather than errors.
            accessToken = roomToken_json.optString("accessToken");
            sessionId = roomToken_json.optString("sessionId");
        } catch (JSONException e) {
            String errorMessage = "getAccessToken error: " + e.getMessage();
            return new EngineError(20111, errorMessage);
        }
        return new EngineError(0, null);
    }

}
