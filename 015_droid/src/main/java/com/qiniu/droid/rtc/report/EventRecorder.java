/*
 * Collects timestamped event items as JSON and assembles them into one report with device base
 * info, optional user info and the session id. reset starts a new report that carries the cached
 * base block and any user block, and drops the items. addEvent appends items, and buildReport
 * fills in session_id and items, returning the report only when at least one item exists. Every
 * method except itemCount synchronizes on the instance.
 */
package com.qiniu.droid.rtc.report;

import android.content.Context;

import com.qiniu.droid.rtc.event.EventItem;
import com.qiniu.droid.rtc.utils.DeviceInfo;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Logging;

public class EventRecorder {
    private Context context;
    private JSONObject reportJson;
    private String deviceId;
    private String sessionId;
    private String qosVersion;
    private JSONObject baseInfo;
    private JSONObject userInfo;
    private JSONArray items;

    public EventRecorder(Context context, String deviceId, String qosVersion) {
        // The application context is used later by buildBaseInfo to read the package name and app
        // version.
        this.context = context.getApplicationContext();
        this.deviceId = deviceId;
        this.qosVersion = qosVersion;
        // reset builds the base info on its first run and creates the first report, so the
        // recorder works right after construction.
        reset();
    }

    /**
     * Returns the reportJson field itself, not a copy. Returns null when no item was added since
     * the last reset.
     */
    public synchronized JSONObject buildReport() {
        if (null == items || items.length() == 0) {
            return null;
        }
        // With org.json, putting a null value removes the key, so session_id is left out while no
        // session id is set.
        putJson(reportJson, "session_id", sessionId);
        putJson(reportJson, "items", items);
        return reportJson;
    }

    public synchronized void reset() {
        Logging.v("EventRecorder", "reset data");
        reportJson = new JSONObject();
        // Base info is built once and reused by every later reset, since it depends only on
        // constructor values and device data.
        if (null == baseInfo) {
            buildBaseInfo();
        }
        putJson(reportJson, "base", baseInfo);
        // User info set before a reset is carried into each new report.
        if (null != userInfo) {
            putJson(reportJson, "user_base", userInfo);
        }
        // Items are set to null rather than emptied; addEvent creates the array again on demand,
        // and buildReport and itemCount treat null as zero items.
        items = null;
    }

    public synchronized boolean addEvent(EventItem item) {
        if (null == item) {
            Logging.e("EventRecorder", "event item is null!");
            return false;
        }
        JSONObject json = new JSONObject();
        putJson(json, "timestamp", item.timestamp);
        // event_id is written only for positive ids, so zero or negative ids are left out of the
        // item.
        if (item.eventId > 0) {
            putJson(json, "event_id", item.eventId);
        }
        if (null != item.params && !item.params.isEmpty()) {
            // Params are written after timestamp and event_id, so a param with either of those
            // names replaces that field.
            for (Map.Entry<String, Object> entry : item.params.entrySet()) {
                putJson(json, entry.getKey(), entry.getValue());
            }
        }
        if (items == null) {
            items = new JSONArray();
        }
        items.put(json);
        Logging.v("EventRecorder", "new item: " + json.toString());
        return true;
    }

    public int itemCount() {
        return null != items ? items.length() : 0;
    }

    public synchronized void setSessionId(String sessionId) {
        this.sessionId = sessionId;
        Logging.i("EventRecorder", "setSessionId: " + sessionId);
    }

    public synchronized void setUserInfo(String userId, String roomName, String appId) {
        if (null == userInfo) {
            userInfo = new JSONObject();
        }
        putJson(userInfo, "user_id", userId);
        putJson(userInfo, "room_name", roomName);
        putJson(userInfo, "app_id", appId);
        // The block is also written into the current report so it appears before the next reset.
        // The same userInfo object is shared by later reports.
        putJson(reportJson, "user_base", userInfo);
    }

    private void buildBaseInfo() {
        baseInfo = new JSONObject();
        putJson(baseInfo, "qos_version", qosVersion);
        putJson(baseInfo, "device_id", deviceId);
        putJson(baseInfo, "bundle_id", DeviceInfo.getPackageName(context));
        putJson(baseInfo, "app_version", DeviceInfo.getAppVersion(context));
        putJson(baseInfo, "sdk_version", "2.5.0");
        putJson(baseInfo, "device_model", DeviceInfo.getDeviceModel());
        putJson(baseInfo, "os_platform", "Android");
        putJson(baseInfo, "os_version", DeviceInfo.getOsVersion());
    }

    /**
     * JSON errors are logged and swallowed. A value org.json rejects, such as a NaN double, just
     * leaves the key unset.
     */
    private void putJson(JSONObject json, String name, Object value) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
            Logging.e("EventRecorder", "jsonPut error: " + e.getMessage());
        }
    }
}
