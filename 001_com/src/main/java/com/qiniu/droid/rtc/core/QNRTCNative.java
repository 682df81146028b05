/*
 * Static bridge between the Java SDK and the native engine. init creates the native context from a
 * WebRTC factory, deInit releases it, and the create methods return clients and tracks built by
 * native code. nativeContext is zero whenever no engine exists. APIFired platform events go
 * through a HandlerThread started on first use, so events that arrive while nativeContext is zero
 * are held in pendingEvents and replayed when init posts a flush message. All other event types go
 * straight to native code, and pendingEvents is only read and written on that handler thread.
 */
package com.qiniu.droid.rtc.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import com.qiniu.droid.rtc.QNCameraVideoTrackConfig;
import com.qiniu.droid.rtc.QNClientEventListener;
import com.qiniu.droid.rtc.QNCustomAudioTrackConfig;
import com.qiniu.droid.rtc.QNCustomVideoTrackConfig;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrackConfig;
import com.qiniu.droid.rtc.QNRTCClientConfig;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNScreenVideoTrackConfig;
import com.qiniu.droid.rtc.util.RtcConfig;
import com.qiniu.droid.rtc.util.RtcLog;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.track.CameraVideoTrackImpl;
import com.qiniu.droid.rtc.track.CustomAudioTrackImpl;
import com.qiniu.droid.rtc.track.CustomVideoTrackImpl;
import com.qiniu.droid.rtc.track.MicrophoneAudioTrackImpl;
import com.qiniu.droid.rtc.track.ScreenVideoTrackImpl;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.PeerConnectionFactory;

public class QNRTCNative {
    /**
     * Native engine handle; zero before init and after deInit. The handler thread reads it to
     * decide whether to hold an event.
     */
    private static volatile long nativeContext = 0;
    private static volatile PendingEventHandler eventHandler;
    /**
     * API events held while no native context exists; created on first need and emptied after each
     * replay.
     */
    private static List<Object> pendingEvents;

    public static void init(QNRTCSetting setting,
                            String path,
                            PeerConnectionFactory factory) {
        // The remote-config alignment and the factory's native handles are passed, so the native
        // engine works on the caller's factory.
        nativeContext = nativeInit(setting,
                RtcConfig.getInstance().getResolutionAlignment(),
                path,
                factory.getNativeOwnedFactoryAndThreads());

        // Without a handler there is no event thread to replay on; with one, message 1 replays the
        // events held while nativeContext was zero.
        if (eventHandler != null) {
            eventHandler.sendEmptyMessage(1);
        }
    }

    public static void deInit() {
        // Releases the native engine, then zeroes the handle so that later API events are held
        // again instead of recorded.
        nativeDeInit(nativeContext);

        nativeContext = 0;

        if (eventHandler != null) {
            // Quitting the looper ends the event thread and drops any messages still queued; the
            // next APIFired event starts a fresh thread.
            eventHandler.getLooper().quit();
            eventHandler = null;
        }
    }

    public static long createClient(QNRTCClientConfig config,
                                    QNClientEventListener listener) {
        return nativeCreateClient(config, listener);
    }

    public static void recordPlatformEvent(PlatformEvent.PlatformEventType type, Object event) {
        // APIFired events are posted to the single event thread, which is created on first use, so
        // they are handled in posting order and can be held until init.
        if (PlatformEvent.PlatformEventType.APIFired == type) {
            if (eventHandler == null) {
                HandlerThread thread = new HandlerThread("QNRTC");
                thread.start();
                eventHandler = new PendingEventHandler(thread.getLooper());
            }
            eventHandler.sendMessage(eventHandler.obtainMessage(0, event));
        } else {
            // Other types are recorded on the calling thread, without checking nativeContext.
            nativeRecordPlatformEvent(type, event);
        }
    }

    public static void reportPlatformError(PlatformEvent.EventSDKError error) {
        nativePlatformErrorHappened(error);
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

    private static native long nativeInit(QNRTCSetting setting,
                                          int alignment,
                                          String storagePath,
                                          long provider);

    private static native void nativeDeInit(long nativeEngine);

    private static native long nativeCreateClient(QNRTCClientConfig config,
                                                  QNClientEventListener listener);

    private static native void nativeRecordPlatformEvent(PlatformEvent.PlatformEventType type,
                                                         Object event);

    private static native void nativePlatformErrorHappened(PlatformEvent.EventSDKError error);

    private static native MicrophoneAudioTrackImpl nativeCreateMicrophoneAudioTrack(QNMicrophoneAudioTrackConfig config);

    private static native CustomAudioTrackImpl nativeCreateCustomAudioTrack(QNCustomAudioTrackConfig config);

    private static native CameraVideoTrackImpl nativeCreateCameraVideoTrack(QNCameraVideoTrackConfig config);

    private static native ScreenVideoTrackImpl nativeCreateScreenVideoTrack(QNScreenVideoTrackConfig config);

    private static native CustomVideoTrackImpl nativeCreateCustomVideoTrack(QNCustomVideoTrackConfig config);

    /**
     * Runs on the event thread: message 0 records or holds one API event, and message 1 replays
     * and clears the held ones.
     */
    static final class PendingEventHandler extends Handler {

        public PendingEventHandler(@NonNull Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            int what = msg.what;
            Object obj = msg.obj;
            switch (what) {
                case 0:
                    // With no engine yet, the event is kept and an error is logged for each one.
                    if (nativeContext == 0) {
                        if (pendingEvents == null) {
                            pendingEvents = new ArrayList<>();
                        }

                        pendingEvents.add(obj);
                        RtcLog.error("Please invoke QNRTC.init first!!!");
                    } else {
                        nativeRecordPlatformEvent(PlatformEvent.PlatformEventType.APIFired, obj);
                    }
                    break;
                case 1:
                    if (pendingEvents != null) {
                        for (Object event : pendingEvents) {
                            nativeRecordPlatformEvent(PlatformEvent.PlatformEventType.APIFired, event);
                        }
                        // Clearing after the replay keeps any held event from being recorded
                        // twice.
                        pendingEvents.clear();
                    }
                    break;
            }
        }
    }
}
