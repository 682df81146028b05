/*
 * Builds one JSON telemetry report from a header of device fields, the fields setUserInfo adds,
 * and an items array holding one object per event passed to addEvent. getData adds the session id
 * and items to the header only once an event exists. reset starts a new header and drops all
 * items, but keeps the session id.
 */
package com.qiniu.droid.rtc.telemetry;

import android.content.Context;

import com.qiniu.droid.rtc.event.EventItem;
import com.qiniu.droid.rtc.utils.DeviceInfo;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Logging;

public class EventRecorder {
    private static final String TAG = "EventRecorder";

    private JSONArray items;
    private JSONObject data;
    private Context context;
    private String deviceId;
    private String sessionId;

    public EventRecorder(Context ac, String div) {
        context = ac.getApplicationContext();
        deviceId = div;
        // reset reads context and deviceId through addDeviceInfo, so both must be assigned before
        // this call.
        reset();
    }

    public synchronized JSONObject getData() {
        // With no events the header comes back without session_id or items. The same object is
        // returned each time, so later events and setUserInfo calls show up in it until reset
        // replaces it.
        if (items != null && items.length() > 0) {
            putJson(data, "session_id", sessionId);
            putJson(data, "items", items);
        }
        return data;
    }

    public synchronized void reset() {
        Logging.i(TAG, "reset data");
        // A new object also drops user_id, room_name and app_id, so setUserInfo must be called
        // again after each reset.
        data = new JSONObject();
        addDeviceInfo(data);
        items = null;
    }

    public synchronized boolean addEvent(EventItem item) {
        if (item == null) {
            Logging.e(TAG, "event item is null!");
            return false;
        }

        JSONObject data = new JSONObject();
        putJson(data, "timestamp", item.timestamp);
        // Zero or negative ids are left out of the item.
        if (item.eventId > 0) {
            putJson(data, "event_id", item.eventId);
        }
        // Params are written after timestamp and event_id, so a param with either key replaces
        // that value.
        if (item.params != null && !item.params.isEmpty()) {
            for (Map.Entry<String, Object> entry : item.params.entrySet()) {
                putJson(data, entry.getKey(), entry.getValue());
            }
        }
        if (items == null) {
            items = new JSONArray();
        }
        items.put(data);
        Logging.d(TAG, "new item: " + data.toString());
        return true;
    }

    public int getItemCount() {
        return items != null ? items.length() : 0;
    }

    public synchronized void setSessionId(String id) {
        sessionId = id;
        Logging.i(TAG, "setSessionId: " + sessionId);
    }

    public synchronized void setUserInfo(String userId, String roomName, String appId) {
        putJson(data, "user_id", userId);
        putJson(data, "room_name", roomName);
        putJson(data, "app_id", appId);
    }

    private void addDeviceInfo(JSONObject data) {
        putJson(data, "qos_version", "1.0");
        putJson(data, "device_id", deviceId);
        putJson(data, "bundle_id", DeviceInfo.getBundleId(context));
        putJson(data, "app_version", DeviceInfo.getAppVersion(context));
        putJson(data, "sdk_version", "2.0.0");
        putJson(data, "device_model", DeviceInfo.getDeviceModel());
        putJson(data, "os_platform", "Android");
        putJson(data, "os_version", DeviceInfo.getOsVersion());
    }

    /**
     * A put that throws is logged and skipped, so the report simply lacks that key.
     */
    private void putJson(JSONObject obj, String key, Object value) {
        try {
            obj.put(key, value);
        } catch (JSONException e) {
            Logging.e(TAG, "jsonPut error: " + e.getMessage());
        }
    }
}
