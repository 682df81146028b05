/*
 * Holds the state of one audio/video session: setting, application context, EGL context, local
 * tracks, listeners, audio routing and mixers, and a random session id. The constructor creates
 * the EGL context and main-thread handler and loads the native library. destroy() then tears
 * everything down and zeroes the id, so that isCurrentSession rejects ids from before the
 * teardown. The two inner observers carry platform callbacks onward: audio route changes go to the
 * event listener on the main thread, and network type changes go to native QoS reporting.
 */
package com.qiniu.droid.rtc.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNLocalTrack;
import com.qiniu.droid.rtc.QNRTCEventListener;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.model.QNAudioDevice;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.renderer.audio.AudioDeviceSelector;
import com.qiniu.droid.rtc.renderer.audio.AudioRouteListener;
import com.qiniu.droid.rtc.renderer.audio.AudioRouteManager;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioEffectMixer;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioMusicMixer;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioSourceMixer;
import com.qiniu.droid.rtc.utils.TraceLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.webrtc.EglBase;
import org.webrtc.NativeLibrary;
import org.webrtc.NetworkMonitor;
import org.webrtc.NetworkMonitorAutoDetect;

/**
 * 音视频会话信息
 */
public final class SessionHost {
    /**
     * 会话信息是否已经销毁
     */
    volatile boolean destroyed = false;

    /**
     * SDK 相关配置
     */
    final QNRTCSetting setting;

    /**
     * 上下文信息
     */
    Context appContext;

    /**
     * EGL 上下文信息
     */
    final EglBase eglBase;

    /**
     * 本地 Track
     */
    final List<QNLocalTrack> localTracks;

    /**
     * 事件监听
     */
    QNRTCEventListener eventListener;

    /**
     * 音频数据监听
     */
    QNAudioFrameListener audioFrameListener;

    /**
     * 主线程 Handler
     */
    final Handler mainHandler;

    /**
     * 会话信息标示 ID
     */
    private long sessionId;

    /**
     * 当前的网络状态
     */
    NetworkMonitorAutoDetect.ConnectionType networkType;

    /**
     * 音频路由管理
     */
    AudioRouteManager audioRouteManager;

    /**
     * 音频设备选择
     */
    AudioDeviceSelector audioDeviceSelector;

    /**
     * effect 混音器
     */
    RTCAudioEffectMixer effectMixer;

    /**
     * music 混音器
     */
    RTCAudioMusicMixer musicMixer;

    /**
     * audio source 混音器
     */
    RTCAudioSourceMixer sourceMixer;

    /**
     * Stores the application context rather than the passed one, and picks a random long as the
     * session id. With no custom library directory, the bare name "qndroid_rtc" goes to the
     * loader. With a directory such as "/data/libs", the full path "/data/libs/libqndroid_rtc.so"
     * is used instead.
     */
    public SessionHost(Context context, QNRTCSetting setting) {
        this.eglBase = EglBase.create();
        this.localTracks = new ArrayList<>();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.appContext = context.getApplicationContext();
        this.setting = setting;
        this.sessionId = new Random().nextLong();

        String nativeLibName;
        if (setting.getCustomSharedLibraryDir() == null) {
            nativeLibName = ("qndroid_rtc");
        } else {
            nativeLibName = setting.getCustomSharedLibraryDir() +
                    File.separator +
                    ("libqndroid_rtc.so");
        }
        NativeLibrary.initialize(new NativeLibrary.DefaultLoader(), nativeLibName);
    }

    /**
     * Lets callers holding an old id detect that this session was destroyed. With id 123, after
     * destroy() the check isCurrentSession(123) returns false, because the stored id became 0.
     */
    public final synchronized boolean isCurrentSession(long sessionId) {
        return sessionId == this.sessionId;
    }

    public final synchronized long getSessionId() {
        return sessionId;
    }

    /**
     * Sets the volatile flag first, so other threads can see the teardown before resources go. The
     * route manager's listener is cleared before release so no route callback reaches a destroyed
     * session. Tracks are destroyed and then the list is cleared so none is destroyed twice.
     */
    public final synchronized void destroy() {
        destroyed = true;

        // 释放音视频设备管理
        if (audioDeviceSelector != null) {
            audioDeviceSelector.stop();
            audioDeviceSelector.release();
            audioDeviceSelector = null;
        }

        // 停止监听网络状态
        NetworkMonitor.getInstance().stopMonitoring();

        // 销毁音频路由管理模块
        if (audioRouteManager != null) {
            audioRouteManager.listener = null;
            audioRouteManager.release();
        }

        // 销毁本地音视频 track
        for (QNLocalTrack localTrack : localTracks) {
            localTrack.destroy();
        }
        localTracks.clear();

        releaseEffectMixer();
        releaseMusicMixer();
        releaseSourceMixer();

        // 销毁 egl 上下文信息
        eglBase.release();

        sessionId = 0;
        TraceLog.trace("destroy()");
    }

    /**
     * 销毁音乐混音器
     */
    final void releaseMusicMixer() {
        if (musicMixer != null) {
            // The native handle is read before release() and destroyed only after the Java-side
            // release. Nulling the field makes a repeated call do nothing.
            long mixerPtr = musicMixer.nativeHandle;
            musicMixer.release();
            QNRTCNative.destroyMusicMixer(mixerPtr);
            musicMixer = null;
        }
    }

    /**
     * 销毁音效混音器
     */
    final void releaseEffectMixer() {
        if (effectMixer != null) {
            // Same order as the music mixer: take the handle, release the Java side, destroy the
            // native mixer, then null the field.
            long mixerPtr = effectMixer.nativeHandle;
            effectMixer.release();
            QNRTCNative.destroyEffectMixer(mixerPtr);
            effectMixer = null;
        }
    }

    /**
     * 销毁音源混音器
     */
    final void releaseSourceMixer() {
        if (sourceMixer != null) {
            // Same order again, so calling it twice, as destroy() may after an earlier release, is
            // harmless.
            long mixerPtr = sourceMixer.nativeHandle;
            sourceMixer.release();
            QNRTCNative.destroySourceMixer(mixerPtr);
            sourceMixer = null;
        }
    }

    /**
     * 音频路由变化监听
     */
    final class AudioRouteObserver implements AudioRouteListener {
        @Override
        public final void onAudioRouteChanged(final QNAudioDevice device) {
            // Moves delivery to the main thread. eventListener is read only when the task runs, so
            // a listener cleared in between is skipped.
            mainHandler.post(() -> {
                if (eventListener != null) {
                    eventListener.onAudioRouteChanged(device);
                }
            });
        }
    }

    /**
     * 网络类型变化监听
     */
    final class NetworkTypeObserver implements NetworkMonitor.NetworkObserver {
        @Override
        public final void onConnectionTypeChanged(NetworkMonitorAutoDetect.ConnectionType newConnectionType) {
            // Reports only when the type differs from the last one seen. The first callback always
            // reports, because networkType starts as null, and a null new type is reported as
            // "NONE". The stored type is updated either way.
            if (networkType == null || !networkType.equals(newConnectionType)) {
                // 负责将 new network type 的变更发送给 native 层
                QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.NetworkType, new PlatformEvent.EventNetworkType(newConnectionType));
            }
            networkType = newConnectionType;
        }
    }
}
