/*
 * Static entry point that owns one QNRTCEngine for the process and passes track, rendering, camera
 * and audio calls on to it. init sets up file logging and the config helper, creates the engine
 * only if none exists and always replaces the event listener; destroy tears the engine down and
 * clears it so a later init builds a new one. Every forwarding method checks the engine first and
 * returns null, false or nothing if init has not run or destroy has been called. A DnsManager is
 * also held here, created when the class loads.
 */
package com.qiniu.droid.rtc.core;

import android.content.Context;

import com.qiniu.android.dns.DnsManager;
import com.qiniu.droid.rtc.QNAudioDataCallback;
import com.qiniu.droid.rtc.QNAudioMixingManager;
import com.qiniu.droid.rtc.QNAudioVolumeCallback;
import com.qiniu.droid.rtc.QNCameraSwitchResultCallback;
import com.qiniu.droid.rtc.QNCameraVideoTrackConfig;
import com.qiniu.droid.rtc.QNClientEventListener;
import com.qiniu.droid.rtc.QNCustomAudioTrackConfig;
import com.qiniu.droid.rtc.QNCustomVideoTrackConfig;
import com.qiniu.droid.rtc.QNFileLogHelper;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrackConfig;
import com.qiniu.droid.rtc.QNRTCClient;
import com.qiniu.droid.rtc.QNRTCEventListener;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNScreenVideoTrackConfig;
import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNTrack;
import com.qiniu.droid.rtc.support.DeviceInfo;
import com.qiniu.droid.rtc.support.Logger;
import com.qiniu.droid.rtc.support.RTCConfigHelper;

public class RTCCore {
    /**
     * Created once at class load, so it is unaffected by init and destroy.
     */
    private static final DnsManager dnsManager = DeviceInfo.createDnsManager();
    private static QNRTCEventListener eventListener;
    private static QNRTCEngine engine;

    public static void init(Context context, QNRTCSetting setting, QNRTCEventListener eventListener) {
        Logger.debug("QNRTCCore", "QNRTCCore init, version: WebRTC-afc50a;QNDroidRTC-4.0.1-beta.7");
        QNFileLogHelper.getInstance().init(context);
        RTCConfigHelper.getInstance().init(context);
        // A second init keeps the existing engine, so its new context and setting are not applied
        // to it, while the listener below is still replaced.
        if (engine == null) {
            engine = new QNRTCEngine(context, setting, null);
        }
        // Stored statically and handed only to clients created after this point; clients made
        // earlier keep the listener they were given.
        RTCCore.eventListener = eventListener;
    }

    public static void destroy() {
        if (engine == null) {
            return;
        }
        engine.destroy();
        // Clearing the reference makes every later call a no-op until init runs again;
        // eventListener is left as it was.
        engine = null;
    }

    public static QNRTCClient createClient(QNClientEventListener listener) {
        if (engine == null) {
            return null;
        }
        // Each call makes a new client over the one shared engine.
        QNRTCClient client = new QNRTCClient(engine, listener);
        client.setRTCEventListener(eventListener);
        return client;
    }

    public static QNTrack createMicrophoneAudioTrack(QNMicrophoneAudioTrackConfig config) {
        if (engine == null) {
            return null;
        }
        return engine.createMicrophoneAudioTrack(config);
    }

    public static QNTrack createCustomAudioTrack(QNCustomAudioTrackConfig config) {
        if (engine == null) {
            return null;
        }
        return engine.createCustomAudioTrack(config);
    }

    public static QNTrack createCameraVideoTrack(QNCameraVideoTrackConfig config) {
        if (engine == null) {
            return null;
        }
        return engine.createCameraVideoTrack(config);
    }

    public static QNTrack createScreenVideoTrack(QNScreenVideoTrackConfig config) {
        if (engine == null) {
            return null;
        }
        return engine.createScreenVideoTrack(config);
    }

    public static QNTrack createCustomVideoTrack(QNCustomVideoTrackConfig config) {
        if (engine == null) {
            return null;
        }
        return engine.createCustomVideoTrack(config);
    }

    public static void setCapturePreviewWindow(QNSurfaceView view) {
        if (engine == null) {
            return;
        }
        engine.setCapturePreviewWindow(view);
    }

    public static void setRenderWindow(QNTrack track, QNSurfaceView view) {
        if (engine == null) {
            return;
        }
        engine.setRenderWindow(track, view);
    }

    public static void switchCamera(QNCameraSwitchResultCallback callback) {
        if (engine == null) {
            return;
        }
        engine.switchCamera(callback);
    }

    public static boolean turnLightOn() {
        if (engine == null) {
            // False here looks the same to the caller as the engine reporting failure.
            return false;
        }
        return engine.turnLightOn();
    }

    public static boolean turnLightOff() {
        if (engine == null) {
            return false;
        }
        return engine.turnLightOff();
    }

    public static QNAudioMixingManager getAudioMixingManager() {
        if (engine == null) {
            return null;
        }
        return engine.getAudioMusicMixingManager();
    }

    public static void setLocalAudioRecordVolume(double volume) {
        if (engine == null) {
            return;
        }
        engine.setLocalAudioRecordVolume(volume);
    }

    public static void setRemoteAudioPlaybackVolume(QNTrack track, double volume) {
        if (engine == null) {
            return;
        }
        engine.setRemoteAudioPlaybackVolume(track, volume);
    }

    public static void setAudioVolumeCallback(QNTrack track, QNAudioVolumeCallback callback) {
        if (engine == null) {
            return;
        }
        engine.setAudioVolumeCallback(track, callback);
    }

    public static void addAudioDataCallback(QNTrack track, QNAudioDataCallback callback) {
        if (engine == null) {
            return;
        }
        engine.addAudioDataCallback(track, callback);
    }

    public static void removeAudioDataCallback(QNTrack track, QNAudioDataCallback callback) {
        if (engine == null) {
            return;
        }
        engine.removeAudioDataCallback(track, callback);
    }

    public static DnsManager getDnsManager() {
        return dnsManager;
    }
}
