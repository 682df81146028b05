package com.qiniu.droid.rtc;

import android.content.Context;

import com.qiniu.droid.rtc.core.RTCManagerCore;

import java.util.ArrayList;

import org.webrtc.Logging;

/**
 * Public facade. Every call forwards to the single RTCManagerCore that this object creates.
 */
public class QNRTCManager {
  private static final String TAG = "QNRTCManager";

  private RTCManagerCore mRTCManagerCore;

  public QNRTCManager() {
    mRTCManagerCore = new RTCManagerCore();
  }

  /**
   * 初始化 RTC 环境，使用默认设置。
   *
   * @param context     调用方 context
   * @param localWindow 本地流渲染 surface view
   */

  public void initialize(Context context, QNSurfaceView localWindow) {
    // Only this overload checks QNRTCEnv.init. The overload that takes a custom setting forwards
    // to the core directly.
    if (!QNRTCEnv.isInitialized()) {
      Logging.e(TAG, "Error: please invoke QNRTCEnv.init() first!");
      return;
    }
    QNRTCSetting rtcSetting = new QNRTCSetting();
    initialize(context.getApplicationContext(), rtcSetting, localWindow);
  }

  /**
   * 初始化 RTC 环境，使用定制设置。
   *
   * @param context     调用方 context
   * @param rtcSetting  RTC 设置对象
   * @param localWindow 本地流渲染 surface view
   */

  public void initialize(Context context, QNRTCSetting rtcSetting, QNSurfaceView localWindow) {
    // Only the application context is passed on, so the caller's Activity context never reaches
    // the core.
    mRTCManagerCore.initialize(context.getApplicationContext(), rtcSetting, localWindow);
  }

  /**
   * 指定远端流渲染 surface view
   *
   * @param remoteWindow 远端流渲染 surface view
   */

  public void addRemoteWindow(QNSurfaceView remoteWindow) {
    mRTCManagerCore.addRemoteWindow(remoteWindow);
  }

  /**
   * 设置房间事件监听器
   *
   * @param eventListener 房间事件监听器
   */

  public void setRoomEventListener(QNRoomEventListener eventListener) {
    mRTCManagerCore.setRoomEventListener(eventListener);
  }

  /**
   * 获取房间状态
   */

  public QNRoomState getRoomState() {
    return mRTCManagerCore.getRoomState();
  }

  /**
   * 开始加入房间
   * <p>
   * 建议进行加入房间操作之前，将事件监听器初始化好
   *
   * @param roomToken 房间凭证，建议在服务端生成以增强安全性
   */

  public void joinRoom(String roomToken) {
    mRTCManagerCore.joinRoom(roomToken);
  }

  /**
   * 获取房间中的用户 Id 列表。
   *
   * @return 用户 Id 列表
   */

  public ArrayList<String> getUserList() {
    return mRTCManagerCore.getUserList();
  }

  /**
   * 获取房间中已发布过流的用户 Id 列表。
   *
   * @return 用户 Id 列表
   */

  public ArrayList<String> getPublishingUserList() {
    return mRTCManagerCore.getPublishingUserList();
  }

  /**
   * 发布本地流
   */

  public void publish() {
    mRTCManagerCore.publish();
  }

  /**
   * 取消发布本地流
   */

  public void unpublish() {
    mRTCManagerCore.unpublish();
  }

  /**
   * 订阅指定用户的远端流
   */
  public void subscribe(String userId) {
    mRTCManagerCore.subscribe(userId);
  }

  /**
   * 取消订阅指定用户的远端流
   */

  public void unsubscribe(String userId) {
    mRTCManagerCore.unsubscribe(userId);
  }

  /**
   * 离开房间
   */

  public void leaveRoom() {
    mRTCManagerCore.leaveRoom();
  }

  /**
   * 切换前后摄像头，以异步的方式通知切换结果
   *
   * @param resultCallback 切换结果的回调
   */

  public void switchCamera(QNCameraSwitchResultCallback resultCallback) {
    // The call returns before the switch completes. The outcome arrives later through
    // resultCallback.
    mRTCManagerCore.switchCamera(resultCallback);
  }

  /**
   * 打开闪光灯
   * <p>
   * 返回结果指示是否成功打开闪光灯
   */

  public boolean turnLightOn() {
    return mRTCManagerCore.turnLightOn();
  }

  /**
   * 关闭闪光灯。
   * <p>
   * 返回结果指示是否成功关闭闪光灯
   */

  public boolean turnLightOff() {
    return mRTCManagerCore.turnLightOff();
  }

  /**
   * 设置本地预览镜像
   */

  public void setMirror(boolean isMirrorEnabled) {
    mRTCManagerCore.setMirror(isMirrorEnabled);
  }

  /**
   * 手动聚焦。
   * 说明：会将摄像头中的该点设置为对焦点
   *
   * @param x      手动聚焦点的 x 轴坐标
   * @param y      手动聚焦点的 y 轴坐标
   * @param width  view 的宽度
   * @param height view 的高度
   */

  public void manualFocus(float x, float y, int width, int height) {
    // The focus point is given in view coordinates together with that view's size. The values go
    // to the core unchecked.
    mRTCManagerCore.manualFocus(x, y, width, height);
  }

  /**
   * 设置是否静音远端音频
   */

  public void muteRemoteAudio(boolean mute) {
    mRTCManagerCore.muteRemoteAudio(mute);
  }

  /**
   * 设置音频数据的 mute 标记
   */

  public void muteLocalAudio(boolean mute) {
    mRTCManagerCore.muteLocalAudio(mute);
  }

  /**
   * 设置视频数据的 mute 标记
   */

  public void muteLocalVideo(boolean mute) {
    mRTCManagerCore.muteLocalVideo(mute);
  }

  /**
   * 设置是否开始预览
   */

  public void setPreviewEnabled(boolean enabled) {
    mRTCManagerCore.setPreviewEnabled(enabled);
  }

  /**
   * 设置美颜效果
   */
  public void setBeauty(QNBeautySetting beautySetting) {
    mRTCManagerCore.setBeauty(beautySetting);
  }

  /**
   * 设置获取指定用户的统计信息的开关以及统计信息时间间隔
   */
  public void setStatisticsInfoEnabled(String userId, boolean isEnabled, int intervalInMs) {
    // intervalInMs is in milliseconds and is forwarded without any range check. Statistics apply
    // per user, so each userId is toggled separately.
    mRTCManagerCore.setStatisticsInfoEnabled(userId, isEnabled, intervalInMs);
  }

  /**
   * 销毁对象，释放资源
   * <p>
   * 在 Activity／Fragment 的 onDestroy() 函数中调用
   */

  public void destroy() {
    // Only the core is destroyed. This object keeps its core reference, and the constructor is the
    // only place that creates one.
    mRTCManagerCore.destroy();
  }

  /**
   * 踢出用户。
   *
   * @param userId 要踢出的用户 Id
   */

  public void kickOutUser(String userId) {
    mRTCManagerCore.kickOutUser(userId);
  }
}
