/*
 * Turns a colon-separated room token into app, room and user identifiers, then uses them to fetch
 * a signalling access token and session id over HTTP. parseRoomToken must succeed before
 * fetchSignalAccessToken is called, because the request URL is built from the fields it fills.
 * Both methods report their outcome as a Result whose code is 0 on success, and reset clears the
 * parsed and fetched values between sessions.
 */
package com.qiniu.droid.rtc.signal2;

import android.content.Context;

import com.qiniu.droid.rtc.common.Result;
import com.qiniu.droid.rtc.common.ServerUrls;
import com.qiniu.droid.rtc.utils.HttpRequest;
import com.qiniu.droid.rtc.utils.Logger;
import com.qiniu.droid.rtc.utils.TokenDecoder;

import org.json.JSONException;
import org.json.JSONObject;

class TokenProcessor {

    String appId;

    String roomName;

    String userId;

    String accessToken;

    String sessionId;

    String roomToken;

    Context appContext;

    TokenProcessor(Context context) {
        // Only the application context is kept, so the processor does not hold on to a
        // shorter-lived context; ServerUrls later reads the server base URL from it.
        appContext = context.getApplicationContext();
    }

    protected void reset() {
        appId = null;
        roomName = null;
        userId = null;
        accessToken = null;
        sessionId = null;
    }

    Result parseRoomToken(String roomToken) {
        Logger.info("TokenProcessor", "parseRoomToken()");
        int sdkErrorCode = 20103;
        String tag = "parseRoomToken error: ";
        if (roomToken == null) {
            return new Result(sdkErrorCode, tag + "roomToken is null!");
        }
        // String.split drops trailing empty strings, so "a:b:c" passes with three parts while
        // "a:b:" yields two parts and is rejected.
        String[] split = roomToken.split(":");
        if (split.length != 3) {
            return new Result(sdkErrorCode, tag + "roomToken does not match the rules that have been agreed!");
        }
        // The third part of the token carries the encoded JSON payload.
        String payload = TokenDecoder.decode(split[2]);
        if (payload == null) {
            return new Result(sdkErrorCode, tag + "roomToken contain illegal characters!");
        }
        try {
            JSONObject json = new JSONObject(payload);
            // optString gives an empty string for a missing key, so a payload without these keys
            // still returns success with empty fields.
            appId = json.optString("appId");
            roomName = json.optString("roomName");
            userId = json.optString("userId");
            return new Result(0, null);
        } catch (JSONException e) {
            return new Result(sdkErrorCode, tag + e.getMessage());
        }
    }

    Result fetchSignalAccessToken(String roomToken) {
        Logger.info("TokenProcessor", "fetchSignalAccessToken()");
        int httpErrorCode = 20111;
        // Built from the fields set by parseRoomToken; if it has not run, string concatenation
        // puts the text "null" in their place.
        String url = ServerUrls.getServerUrl(appContext) + "/v3/apps/" + appId + "/rooms/" + roomName + "/auth?user=" + userId + "&token=" + roomToken;
        HttpRequest request = new HttpRequest("GET", url, null);
        // A null response means the request failed, and the reason is taken from the request's own
        // error message.
        String response = request.execute(false);
        if (response == null) {
            return new Result(httpErrorCode, request.getErrorMessage());
        }
        try {
            JSONObject json = new JSONObject(response);
            // Missing keys leave accessToken or sessionId as empty strings rather than failing.
            accessToken = json.optString("accessToken");
            sessionId = json.optString("sessionId");
            return new Result(0, null);
        } catch (JSONException e) {
            return new Result(httpErrorCode, "getAccessToken error: " + e.getMessage());
        }
    }
}
