/*
 * Accumulates event records into one JSON batch object that carries device and app details under
 * "base", optional user details under "user_base", and the events under "items". addEvent turns
 * each EventItem into a JSON object and appends it to items; toJson stamps the session id and
 * items onto the batch and returns it, or null when there is nothing to send; reset starts a fresh
 * batch that reuses the cached base info and user details. Every method that changes the batch is
 * synchronized on the recorder.
 */
package com.qiniu.droid.rtc.event;

import android.content.Context;

import com.qiniu.droid.rtc.utils.DeviceInfo;
import com.qiniu.droid.rtc.utils.Logger;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventRecorder {

    private final static String TAG = "EventRecorder";

    private Context appContext;
    private String sessionId;
    private String deviceId;
    private String qosVersion;

    private JSONObject batch;
    private JSONObject baseInfo;
    private JSONObject userBase;
    private JSONArray items;

    public EventRecorder(Context context, String deviceId, String qosVersion) {
        this.appContext = context.getApplicationContext();
        this.deviceId = deviceId;
        this.qosVersion = qosVersion;
        // reset here creates the first batch and builds baseInfo, so setUserInfo can write into
        // batch straight after construction.
        reset();
    }

    /**
     * Returns the live batch object itself, with session_id read at call time, so a setSessionId
     * made after events were added still applies; a later reset swaps in a new object and leaves
     * the returned one as it was.
     */
    public synchronized JSONObject toJson() {
        if (items == null || items.length() == 0) {
            return null;
        }

        putSafely(batch, "session_id", sessionId);
        putSafely(batch, "items", items);
        return batch;
    }

    public synchronized void reset() {
        Logger.verbose(TAG, "reset data");
        batch = new JSONObject();

        // baseInfo is built once per recorder and then shared by every later batch.
        if (baseInfo == null) {
            buildBaseInfo();
        }

        putSafely(batch, "base", baseInfo);
        // userBase survives reset, so user details set once are carried into each new batch.
        if (userBase != null) {
            putSafely(batch, "user_base", userBase);
        }
        // Null items is read as empty by toJson and getItemCount, and addEvent recreates the array
        // on first use.
        items = null;
    }

    public synchronized boolean addEvent(EventItem event) {
        if (event == null) {
            Logger.error(TAG, "event item is null!");
            return false;
        }
        JSONObject item = new JSONObject();
        // Keys are filled in order, so a param named "timestamp" or "event_id" replaces the
        // earlier value; event_id is only written when positive, so 0 or -1 leave it out.
        putSafely(item, "timestamp", event.timestamp);

        if (event.eventId > 0) {
            putSafely(item, "event_id", event.eventId);
        }

        if (event.params != null && !event.params.isEmpty()) {
            for (Map.Entry<String, Object> entry : event.params.entrySet()) {
                putSafely(item, entry.getKey(), entry.getValue());
            }
        }

        if (items == null) {
            items = new JSONArray();
        }
        items.put(item);

        Logger.verbose(TAG, "new item: " + item.toString());
        return true;
    }

    public int getItemCount() {
        return items != null ? items.length() : 0;
    }

    public synchronized void setSessionId(String sessionId) {
        this.sessionId = sessionId;
        Logger.debug(TAG, "setSessionId: " + this.sessionId);
    }

    public synchronized void setUserInfo(String userId, String roomName, String appId) {
        if (userBase == null) {
            userBase = new JSONObject();
        }

        putSafely(userBase, "user_id", userId);
        putSafely(userBase, "room_name", roomName);
        putSafely(userBase, "app_id", appId);
        // Also written into the current batch, because reset only copies userBase into batches it
        // creates later.
        putSafely(batch, "user_base", userBase);
    }

    private void buildBaseInfo() {
        baseInfo = new JSONObject();
        putSafely(baseInfo, "qos_version", qosVersion);
        putSafely(baseInfo, "device_id", deviceId);
        putSafely(baseInfo, "bundle_id", DeviceInfo.getPackageName(appContext));
        putSafely(baseInfo, "app_version", DeviceInfo.getAppVersion(appContext));
        putSafely(baseInfo, "sdk_version", "4.0.1-beta.7");
        putSafely(baseInfo, "device_model", DeviceInfo.getDeviceModel());
        putSafely(baseInfo, "os_platform", "Android");
        putSafely(baseInfo, "os_version", DeviceInfo.getOsVersion());
    }

    /**
     * JSONObject.put removes the key when value is null, so a null sessionId or user field yields
     * no key at all; a JSONException, such as for a non-finite number, is logged and that key is
     * skipped.
     */
    private void putSafely(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            Logger.error(TAG, "jsonPut error: " + e.getMessage());
        }
    }
}
