/*
 * Wraps a single RTCManagerCore, made in the constructor, and passes almost every call straight to
 * it: setup, joining and leaving rooms, publishing and subscribing, merge streams, camera control,
 * audio routing, statistics and external frame input. The wrapper keeps no state besides that
 * core. Only two methods add logic of their own. The context-and-view initialize refuses to run
 * until QNRTCEnv reports it is initialized, then builds a default QNRTCSetting. createMergeJob
 * overwrites the video fields of an audio-only job with fixed values before forwarding it.
 */
package com.qiniu.droid.rtc;

import android.content.Context;

import com.qiniu.droid.rtc.core.RTCManagerCore;
import com.qiniu.droid.rtc.model.QNMergeJob;
import com.qiniu.droid.rtc.model.QNMergeOption;
import com.qiniu.droid.rtc.model.QNStretchMode;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.Logging;

@Deprecated
public class QNRTCManager {
  private static final String TAG = "QNRTCManager";
  /**
   * The one object all calls go to; it is set once in the constructor and never replaced.
   */
  private RTCManagerCore mRTCManagerCore;

  public QNRTCManager() {
    mRTCManagerCore = new RTCManagerCore();
  }

  public void initialize(Context context) {
    // The cast picks the view overload over the setting overload, since a bare null would match
    // both.
    initialize(context, (QNLocalSurfaceView) null);
  }

  public void initialize(Context context, QNLocalSurfaceView localSurfaceView) {
    // If QNRTCEnv is not initialized this logs an error and returns, leaving the core untouched.
    // The overloads taking a QNRTCSetting skip this check and call the core directly.
    if (!QNRTCEnv.isInitialized()) {
      Logging.e(TAG, "Error: please invoke QNRTCEnv.init() first!");
      return;
    }
    // A fresh QNRTCSetting carries its defaults, such as 640x480 at 20 fps for both preview and
    // encoding.
    QNRTCSetting setting = new QNRTCSetting();
    initialize(context.getApplicationContext(), setting, localSurfaceView);
  }

  public void initialize(Context context, QNRTCSetting setting) {
    initialize(context, setting, null);
  }

  public void initialize(Context context, QNRTCSetting setting, QNLocalSurfaceView localSurfaceView) {
    // The application context is passed on rather than the caller's context, so an Activity passed
    // in is not handed to the core.
    mRTCManagerCore.initialize(context.getApplicationContext(), setting, localSurfaceView);
  }

  public void setLocalWindow(QNLocalSurfaceView localWindow) {
    mRTCManagerCore.setLocalWindow(localWindow);
  }

  public void addRemoteWindow(QNRemoteSurfaceView remoteWindow) {
    mRTCManagerCore.addRemoteWindow(remoteWindow);
  }

  public void addRemoteAudioCallback(String userId, QNRemoteAudioCallback remoteAudioCallback) {
    mRTCManagerCore.addRemoteAudioCallback(userId, remoteAudioCallback);
  }

  public void setRoomEventListener(QNRoomEventListener roomEventListener) {
    mRTCManagerCore.setRoomEventListener(roomEventListener);
  }

  public QNRoomState getRoomState() {
    return mRTCManagerCore.getRoomState();
  }

  public void joinRoom(String token) {
    mRTCManagerCore.joinRoom(token);
  }

  public ArrayList<String> getUserList() {
    return mRTCManagerCore.getUserList();
  }

  public boolean isFirstUser() {
    return mRTCManagerCore.isFirstUser();
  }

  public ArrayList<String> getPublishingUserList() {
    return mRTCManagerCore.getPublishingUserList();
  }

  public void createMergeJob(QNMergeJob mergeJob) {
    // For an audio-only job, the width, height, fps, bitrate and stretch mode set by the caller
    // are replaced. The job becomes 480x848 at 25 fps with bitrate 1000 * 1000 = 1,000,000 and
    // ASPECT_FILL. Jobs with video keep their own values.
    if (mergeJob.isAudioOnly()) {
      mergeJob.setWidth(480);
      mergeJob.setHeight(848);
      mergeJob.setFps(25);
      mergeJob.setBitrate(1000 * 1000);
      mergeJob.setStretchMode(QNStretchMode.ASPECT_FILL);
    }
    mRTCManagerCore.createMergeJob(mergeJob);
  }

  public void setMergeStreamLayout(QNMergeOption mergeOption) {
    mRTCManagerCore.setMergeStreamLayout(mergeOption);
  }

  public void stopMergeStream(String mergeJobId) {
    mRTCManagerCore.stopMergeStream(mergeJobId);
  }

  /**
   * Positions one user's stream in the merged picture using x, y, z and a size. This overload
   * leaves out the offscreen and muted flags that the next one forwards.
   */
  public void setMergeStreamLayout(String userId, int x, int y, int z, int width, int height) {
    mRTCManagerCore.setMergeStreamLayout(userId, x, y, z, width, height);
  }

  public void setMergeStreamLayout(String userId, int x, int y, int z, int width, int height,
                                   boolean offscreen, boolean muted) {
    mRTCManagerCore.setMergeStreamLayout(userId, x, y, z, width, height, offscreen, muted);
  }

  public void stopMergeStream() {
    // Forwards a null job id to the core through the String overload.
    stopMergeStream(null);
  }

  public void publish() {
    mRTCManagerCore.publish();
  }

  public void unpublish() {
    mRTCManagerCore.unpublish();
  }

  public void subscribe(String userId) {
    mRTCManagerCore.subscribe(userId);
  }

  public void unsubscribe(String userId) {
    mRTCManagerCore.unsubscribe(userId);
  }

  public void leaveRoom() {
    mRTCManagerCore.leaveRoom();
  }

  public void switchCamera(QNCameraSwitchResultCallback callback) {
    mRTCManagerCore.switchCamera(callback);
  }

  public boolean turnLightOn() {
    return mRTCManagerCore.turnLightOn();
  }

  public boolean turnLightOff() {
    return mRTCManagerCore.turnLightOff();
  }

  public void setMirror(boolean enable) {
    mRTCManagerCore.setMirror(enable);
  }

  /**
   * Passes the tap position together with the view size, so the core can relate x and y to that
   * view.
   */
  public void manualFocus(float x, float y, int viewWidth, int viewHeight) {
    mRTCManagerCore.manualFocus(x, y, viewWidth, viewHeight);
  }

  public void setExposureCompensation(int exposureCompensation) {
    mRTCManagerCore.setExposureCompensation(exposureCompensation);
  }

  public int getMaxExposureCompensation() {
    return mRTCManagerCore.getMaxExposureCompensation();
  }

  public int getMinExposureCompensation() {
    return mRTCManagerCore.getMinExposureCompensation();
  }

  public void setZoom(float value) {
    mRTCManagerCore.setZoom(value);
  }

  public List<Float> getZooms() {
    return mRTCManagerCore.getZooms();
  }

  public void setPreviewMirror(boolean enabled) {
    mRTCManagerCore.setPreviewMirror(enabled);
  }

  public void muteRemoteAudio(boolean isMute) {
    mRTCManagerCore.muteRemoteAudio(isMute);
  }

  public void muteLocalAudio(boolean isMute) {
    mRTCManagerCore.muteLocalAudio(isMute);
  }

  public void muteLocalVideo(boolean isMute) {
    mRTCManagerCore.muteLocalVideo(isMute);
  }

  public void setPreviewEnabled(boolean enabled) {
    mRTCManagerCore.setPreviewEnabled(enabled);
  }

  public void setBeauty(QNBeautySetting beautySetting) {
    mRTCManagerCore.setBeauty(beautySetting);
  }

  public void setDefaultAudioRouteToSpeakerphone(boolean enable) {
    mRTCManagerCore.setDefaultAudioRouteToSpeakerphone(enable);
  }

  public void setSpeakerphoneOn(boolean on) {
    mRTCManagerCore.setSpeakerphoneOn(on);
  }

  public void setAudioSourceCallback(QNAudioSourceCallback callback) {
    mRTCManagerCore.setAudioSourceCallback(callback);
  }

  /**
   * The interval is passed through unchecked, and the same call both turns statistics on and off
   * for the given user.
   */
  public void setStatisticsInfoEnabled(String userId, boolean isEnabled, int interval) {
    mRTCManagerCore.setStatisticsInfoEnabled(userId, isEnabled, interval);
  }

  public void destroy() {
    mRTCManagerCore.destroy();
  }

  public void kickOutUser(String userId) {
    mRTCManagerCore.kickOutUser(userId);
  }

  public void switchWindow(QNRemoteSurfaceView remoteRenderView) {
    mRTCManagerCore.switchWindow(remoteRenderView);
  }

  /**
   * Hands raw frame bytes to the core as they are. Size, rotation angle and timestamp travel with
   * them, and the wrapper checks none of them.
   */
  public void inputVideoFrame(byte[] data, int width, int height, int angle, long timestamp) {
    mRTCManagerCore.inputVideoFrame(data, width, height, angle, timestamp);
  }

  public void inputAudioFrame(byte[] data) {
    mRTCManagerCore.inputAudioFrame(data);
  }
}
