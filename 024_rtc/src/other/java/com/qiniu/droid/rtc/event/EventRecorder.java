/*
 * Accumulates events into one JSON payload made of base device info, an optional user_base, a
 * session_id and an items array. The constructor calls reset to start the first payload. addEvent
 * appends items, while setUserInfo and setSessionId attach context. buildMessage hands out the
 * payload, and reset starts a fresh one. Base info and user info are built once and reused by
 * every later payload.
 */
package com.qiniu.droid.rtc.event;

import android.content.Context;

import com.qiniu.droid.rtc.util.Logger;
import com.qiniu.droid.rtc.util.TokenDecoder;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 打点堆栈器<br>
 * <p>
 * 用于收集打点事件 <br>
 */
public class EventRecorder {

  private static final String TAG = "EventRecorder";
  private String deviceId;
  private String qosVersion;
  private Context appContext;

  private JSONObject baseInfo;
  private JSONObject userBase;
  private JSONObject payload;
  private JSONArray items;
  private String sessionId;

  public EventRecorder(Context context, String deviceId, String qosVersion) {
    this.appContext = context.getApplicationContext();
    this.deviceId = deviceId;
    this.qosVersion = qosVersion;
    reset();
  }

  /**
   * payload 的格式为：<br>
   * <p>
   * {"base": {},"user_base":{}, "items": [{}, {}, ...], "session_id": "111"}<br>
   */
  public synchronized JSONObject buildMessage() {
    // With no items there is nothing to send, so the method returns null and leaves the payload
    // untouched. Otherwise it returns the live payload object itself, so later addEvent or
    // setUserInfo calls still change it.
    if (items == null || items.length() == 0) {
      return null;
    }

    // JSONObject.put removes the key when given a null value, so a null sessionId leaves no
    // session_id in the payload.
    jsonPut(payload, "session_id", sessionId);
    jsonPut(payload, "items", items);

    return payload;
  }

  public synchronized void reset() {
    Logger.verbose(TAG, "reset data");
    payload = new JSONObject();
    // baseInfo is built only by the first reset, the one called from the constructor, and is
    // shared by all later payloads.
    if (baseInfo == null) {
      buildBaseInfo();
    }
    jsonPut(payload, "base", baseInfo);
    if (userBase != null) {
      jsonPut(payload, "user_base", userBase);
    }
    items = null;
  }

  /**
   * 添加一条 item<br>
   */
  public synchronized boolean addEvent(Event event) {
    if (event == null) {
      Logger.error(TAG, "event item is null!");
      return false;
    }

    JSONObject eventJson = new JSONObject();

    //move event to base level
    jsonPut(eventJson, "timestamp", event.timestamp);
    // event_id is written only when positive, so zero means the event has no id.
    if (event.eventId > 0) {
      jsonPut(eventJson, "event_id", event.eventId);
    }

    // Params become top-level keys and are put after timestamp and event_id, so a param with
    // either of those names overwrites the value.
    if (event.params != null && !event.params.isEmpty()) {
      for (Map.Entry<String, Object> entry : event.params.entrySet()) {
        jsonPut(eventJson, entry.getKey(), entry.getValue());
      }
    }

    if (items == null) {
      items = new JSONArray();
    }
    items.put(eventJson);
    Logger.verbose(TAG, "new item: " + eventJson.toString());
    return true;
  }

  public int getItemCount() {
    return items != null ? items.length() : 0;
  }

  public synchronized void setSessionId(String sessionId) {
    this.sessionId = sessionId;
    Logger.debug(TAG, "setSessionId: " + this.sessionId);
  }

  /**
   * 设置 user base 信息
   * userId 用户的 id
   * roomName 用户当前处于的房间号
   * appId 用户绑定的 appId
   */
  public synchronized void setUserInfo(String userId, String roomName, String appId) {
    // userBase is the same object that payload already holds and that every reset reuses, so
    // updating it also updates the current payload. The put below covers the case where userBase
    // was just created.
    if (userBase == null) {
      userBase = new JSONObject();
    }
    jsonPut(userBase, "user_id", userId);
    jsonPut(userBase, "room_name", roomName);
    jsonPut(userBase, "app_id", appId);
    jsonPut(payload, "user_base", userBase);
  }

  //--------------------------------------------------------------------------
  //                                private method
  //--------------------------------------------------------------------------

  private void buildBaseInfo() {
    baseInfo = new JSONObject();
    jsonPut(baseInfo, "qos_version", qosVersion);
    jsonPut(baseInfo, "device_id", deviceId);
    jsonPut(baseInfo, "bundle_id", TokenDecoder.getBundleId(appContext));
    jsonPut(baseInfo, "app_version", TokenDecoder.getAppVersion(appContext));
    jsonPut(baseInfo, "sdk_version", "3.1.2-WebRTC-1b32780339e7;QNDroidRTC-93bd4077");
    jsonPut(baseInfo, "device_model", TokenDecoder.getDeviceModel());
    jsonPut(baseInfo, "os_platform", "Android");
    jsonPut(baseInfo, "os_version", TokenDecoder.getOsVersion());
  }

  /**
   * Wraps put so that a JSONException, such as one for a non-finite number, is logged and the key
   * skipped instead of the exception propagating.
   */
  private void jsonPut(JSONObject json, String key, Object value) {
    try {
      json.put(key, value);
    } catch (JSONException e) {
      Logger.error(TAG, "jsonPut error: " + e.getMessage());
    }
  }
}
