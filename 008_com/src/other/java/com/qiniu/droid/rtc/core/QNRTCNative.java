/*
 * Bridges Java to the native RTC engine through static wrappers around native calls. init stores
 * the engine handle that nativeInit returns, and deInit releases it and resets it to 0. Three
 * platform event types are not sent to native directly but are posted to a lazily created handler
 * thread. On that thread, records that arrive while no engine exists are held in a list and
 * replayed when init posts the flush message. Every other wrapper simply forwards its arguments,
 * and the create/destroy mixer pairs exchange a native long handle.
 */
package com.qiniu.droid.rtc.core;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import com.qiniu.droid.rtc.QNAudioEffectMixerListener;
import com.qiniu.droid.rtc.QNAudioMusicMixerListener;
import com.qiniu.droid.rtc.QNAudioSourceMixerListener;
import com.qiniu.droid.rtc.QNCameraVideoTrackConfig;
import com.qiniu.droid.rtc.QNClientEventListener;
import com.qiniu.droid.rtc.QNCustomAudioTrackConfig;
import com.qiniu.droid.rtc.QNCustomVideoTrackConfig;
import com.qiniu.droid.rtc.QNLogConfig;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrackConfig;
import com.qiniu.droid.rtc.QNRTCClientConfig;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNScreenVideoTrackConfig;
import com.qiniu.droid.rtc.QNUploadLogResultCallback;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.track.CameraVideoTrackImpl;
import com.qiniu.droid.rtc.track.CustomAudioTrackImpl;
import com.qiniu.droid.rtc.track.CustomVideoTrackImpl;
import com.qiniu.droid.rtc.track.MicrophoneAudioTrackImpl;
import com.qiniu.droid.rtc.track.ScreenVideoTrackImpl;
import com.qiniu.droid.rtc.utils.Logger;
import com.qiniu.droid.rtc.utils.PeerConnectionFactoryUtils;

import java.util.ArrayList;
import java.util.List;

public class QNRTCNative {
    /**
     * Written by init and deInit on the caller's thread and read on the event handler thread,
     * which is why it is volatile; 0 means no engine exists.
     */
    private static volatile long engineHandle = 0L;
    private static volatile PlatformEventHandler eventHandler;
    /**
     * Read and written only inside handleMessage, so every access happens on the single handler
     * thread and needs no locking; it is created on the first event queued before init.
     */
    private static List<PlatformEventHandler.PlatformEventRecord> pendingEvents;

    /**
     * Serialises the deferred event types onto one looper thread; message 0 carries one record in
     * obj, and message 1 flushes the queued records.
     */
    static final class PlatformEventHandler extends Handler {
        static final class PlatformEventRecord {
            PlatformEvent.PlatformEventType eventType;
            Object eventData;

            PlatformEventRecord(PlatformEvent.PlatformEventType eventType, Object eventData) {
                this.eventType = eventType;
                this.eventData = eventData;
            }
        }

        public PlatformEventHandler(@NonNull Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 0:
                    PlatformEventHandler.PlatformEventRecord record = (PlatformEventHandler.PlatformEventRecord) msg.obj;
                    // With no engine yet, the record is kept for replay rather than passed to a
                    // native engine that does not exist.
                    if (engineHandle == 0L) {
                        if (pendingEvents == null) {
                            pendingEvents = new ArrayList<>();
                        }
                        pendingEvents.add(record);
                        Logger.w("pending report event before init");
                    } else {
                        QNRTCNative.nativeRecordPlatformEvent(record.eventType, record.eventData);
                    }
                    break;
                case 1:
                    // Records are replayed in list order and the list is then cleared, so a second
                    // flush sends nothing twice.
                    if (pendingEvents != null) {
                        for (PlatformEventRecord pendingEvent : pendingEvents) {
                            QNRTCNative.nativeRecordPlatformEvent(pendingEvent.eventType, pendingEvent.eventData);
                        }
                        pendingEvents.clear();
                    }
            }
        }
    }

    /**
     * Must run before records can reach native; events of the deferred types recorded earlier wait
     * in pendingEvents until this call.
     */
    public static void init(QNRTCSetting setting, String appId, boolean disableLogging, PeerConnectionFactoryUtils.Builder builder) {
        // Passes 2 to native when hardware coding is off; when it is on, passes 32 if
        // Build.MANUFACTURER equals "huawei" ignoring case, else 16.
        int hwCodecType = 2;
        if (setting.isHWCodecEnabled()) {
            hwCodecType = "huawei".equalsIgnoreCase(Build.MANUFACTURER) ? 32 : 16;
        }

        engineHandle = nativeInit(setting, hwCodecType, appId, disableLogging, builder);

        // The flush is posted only after engineHandle is assigned, so replayed records reach an
        // existing engine; if no handler exists yet, nothing can have been queued.
        if (eventHandler != null) {
            eventHandler.sendEmptyMessage(1);
        }
    }

    public static void deInit() {
        nativeDeInit(engineHandle);
        engineHandle = 0L;
        if (eventHandler != null) {
            // Looper.quit drops messages not yet delivered, so records still waiting in the queue
            // are never sent; the next deferred event starts a new thread.
            eventHandler.getLooper().quit();
            eventHandler = null;
        }
    }

    /**
     * Returns whatever long the native side gives for the client; the Java side keeps no reference
     * to it.
     */
    public static long createClient(QNRTCClientConfig config, QNClientEventListener clientEventListener) {
        return nativeCreateClient(config, clientEventListener);
    }

    public static long createCDNStreamingClient() {
        return nativeCreateCDNStreamingClient();
    }

    public static void recordPlatformEvent(PlatformEvent.PlatformEventType eventType, Object eventData) {
        // APIFired, DeviceChanged and AudioModeChanged go through the handler thread so that they
        // can be held back before init; every other type is sent at once.
        if (eventType == PlatformEvent.PlatformEventType.APIFired || eventType == PlatformEvent.PlatformEventType.DeviceChanged
                || eventType == PlatformEvent.PlatformEventType.AudioModeChanged
        ) {
            if (eventHandler == null) {
                HandlerThread handlerThread = new HandlerThread("QNRTC");
                handlerThread.start();
                eventHandler = new PlatformEventHandler(handlerThread.getLooper());
            }
            // Reads the volatile field once, so the obtain and send below use the same handler
            // even if deInit sets the field to null meanwhile.
            PlatformEventHandler handler = eventHandler;
            handler.sendMessage(handler.obtainMessage(0,
                    new PlatformEventHandler.PlatformEventRecord(eventType, eventData)));
        } else {
            // Runs on the caller's thread with no check of engineHandle, unlike the deferred
            // types.
            nativeRecordPlatformEvent(eventType, eventData);
        }
    }

    public static void platformErrorHappened(PlatformEvent.EventSDKError eventError) {
        nativePlatformErrorHappened(eventError);
    }

    public static MicrophoneAudioTrackImpl createMicrophoneAudioTrack(QNMicrophoneAudioTrackConfig config) {
        return nativeCreateMicrophoneAudioTrack(config);
    }

    public static CustomAudioTrackImpl createCustomAudioTrack(QNCustomAudioTrackConfig config) {
        return nativeCreateCustomAudioTrack(config);
    }

    public static CameraVideoTrackImpl createCameraVideoTrack(QNCameraVideoTrackConfig config) {
        return nativeCreateCameraVideoTrack(config);
    }

    public static ScreenVideoTrackImpl createScreenVideoTrack(QNScreenVideoTrackConfig config) {
        return nativeCreateScreenVideoTrack(config);
    }

    public static CustomVideoTrackImpl createCustomVideoTrack(QNCustomVideoTrackConfig config) {
        return nativeCreateCustomVideoTrack(config);
    }

    public static void setLogConfig(QNLogConfig config) {
        nativeSetLogConfig(config);
    }

    public static void uploadLog(String memo, QNUploadLogResultCallback callback) {
        nativeUploadLog(memo, callback);
    }

    public static void updateVolumeLevel(byte[] volume, long timestamp) {
        nativeUpdateVolumeLevel(volume, timestamp);
    }

    public static String getSdkVersion() {
        return nativeGetSdkVersion();
    }

    /**
     * The returned long identifies the native mixer and is the value to pass back to
     * destroyAudioMusicMixer; the effect and source mixers follow the same pairing.
     */
    public static long createAudioMusicMixer(String filePath, QNAudioMusicMixerListener listener) {
        return nativeCreateAudioMusicMixer(filePath, listener);
    }

    public static void destroyAudioMusicMixer(long handle) {
        nativeDestroyAudioMusicMixer(handle);
    }

    public static long createAudioEffectMixer(QNAudioEffectMixerListener listener) {
        return nativeCreateAudioEffectMixer(listener);
    }

    public static void destroyAudioEffectMixer(long handle) {
        nativeDestroyAudioEffectMixer(handle);
    }

    public static long createAudioSourceMixer(QNAudioSourceMixerListener listener) {
        return nativeCreateAudioSourceMixer(listener);
    }

    public static void destroyAudioSourceMixer(long handle) {
        nativeDestroyAudioSourceMixer(handle);
    }

    /**
     * Receives the codec value chosen in init; the long it returns becomes engineHandle and is
     * later handed back to nativeDeInit.
     */
    private static native long nativeInit(QNRTCSetting setting, int hwCodecType, String appId, boolean disableLogging, PeerConnectionFactoryUtils.Builder builder);

    private static native void nativeDeInit(long handle);

    private static native long nativeCreateClient(QNRTCClientConfig config, QNClientEventListener clientEventListener);

    private static native long nativeCreateCDNStreamingClient();

    private static native void nativeRecordPlatformEvent(PlatformEvent.PlatformEventType eventType, Object eventData);

    private static native void nativePlatformErrorHappened(PlatformEvent.EventSDKError eventError);

    private static native MicrophoneAudioTrackImpl nativeCreateMicrophoneAudioTrack(QNMicrophoneAudioTrackConfig config);

    private static native CustomAudioTrackImpl nativeCreateCustomAudioTrack(QNCustomAudioTrackConfig config);

    private static native CameraVideoTrackImpl nativeCreateCameraVideoTrack(QNCameraVideoTrackConfig config);

    private static native ScreenVideoTrackImpl nativeCreateScreenVideoTrack(QNScreenVideoTrackConfig config);

    private static native CustomVideoTrackImpl nativeCreateCustomVideoTrack(QNCustomVideoTrackConfig config);

    private static native void nativeSetLogConfig(QNLogConfig config);

    private static native void nativeUploadLog(String memo, QNUploadLogResultCallback callback);

    private static native void nativeUpdateVolumeLevel(byte[] volume, long timestamp);

    private static native String nativeGetSdkVersion();

    private static native long nativeCreateAudioMusicMixer(String filePath, QNAudioMusicMixerListener listener);

    private static native void nativeDestroyAudioMusicMixer(long handle);

    private static native long nativeCreateAudioEffectMixer(QNAudioEffectMixerListener listener);

    private static native void nativeDestroyAudioEffectMixer(long handle);

    private static native long nativeCreateAudioSourceMixer(QNAudioSourceMixerListener listener);

    private static native void nativeDestroyAudioSourceMixer(long handle);
}
