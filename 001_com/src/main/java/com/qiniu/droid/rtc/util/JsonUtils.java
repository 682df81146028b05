/*
 * Puts a key into a JSONObject, logging instead of throwing when a JSONException occurs; put is an
 * alias for jsonPut.
 */
package com.qiniu.droid.rtc.util;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {
    public static void jsonPut(JSONObject obj, String key, Object value) {
        try {
            obj.put(key, value);
        } catch (JSONException e) {
            RtcLog.error("jsonPut error: " + e.getMessage());
        }
    }

    public static void put(JSONObject obj, String key, Object value) {
        jsonPut(obj, key, value);
    }
}
