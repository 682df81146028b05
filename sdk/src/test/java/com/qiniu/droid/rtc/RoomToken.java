/*
 * Builds signed room tokens for tests that join rooms. The access JSON is Base64-encoded, the
 * encoded text is signed with HMAC-SHA1 under the secret key, and the access key, signature and
 * payload are joined with colons.
 */
package com.qiniu.droid.rtc;

import android.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Makes a room token the way an app server does: accessKey:sign:access, where access is the
 * URL-safe Base64 of the room access JSON and sign its URL-safe Base64 HMAC-SHA1.
 */
final class RoomToken {
    private RoomToken() {
    }

    static String make(String appId, String roomName, String userId, String accessKey, String secretKey) {
        try {
            // expireAt is in seconds, one hour from now, so a token made when a test starts stays
            // valid for the whole test.
            JSONObject access = new JSONObject()
                    .put("appId", appId)
                    .put("roomName", roomName)
                    .put("userId", userId)
                    .put("expireAt", System.currentTimeMillis() / 1000 + 3600)
                    .put("permission", "user");
            int flags = Base64.URL_SAFE | Base64.NO_WRAP;
            String encoded = Base64.encodeToString(access.toString().getBytes("UTF-8"), flags);
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secretKey.getBytes("UTF-8"), "HmacSHA1"));
            // The MAC is computed over the encoded string, not over the raw JSON.
            String sign = Base64.encodeToString(mac.doFinal(encoded.getBytes("UTF-8")), flags);
            return accessKey + ":" + sign + ":" + encoded;
        } catch (Exception e) {
            // Any encoding, algorithm or key failure becomes an unchecked exception, so callers
            // need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
