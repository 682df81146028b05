/*
 * Bridges a native OpenSL ES player to Java callbacks and controls. Native code first hands over
 * its handle through setNativeOpenSLESPlayer. It then reports playout init, init failure, stop and
 * each chunk of played audio, and each report is passed to whichever optional listener or callback
 * is set. Mute and communication-mode requests go the other way, to static native methods with the
 * stored handle. They are silently skipped, with a warning logged, until a nonzero handle has
 * arrived.
 */
package org.webrtc.audio;

import android.support.annotation.Nullable;

import java.nio.ByteBuffer;

import org.webrtc.CalledByNative;
import org.webrtc.Logging;
import org.webrtc.ThreadUtils;
import org.webrtc.audio.JavaAudioDeviceModule;

class WebRtcOpenSLESPlayer {

    private static final String TAG = "WebRtcOpenSLESPlayer";

    /**
     * Native handle, zero until setNativeOpenSLESPlayer runs; checkNativeHandle treats zero as not
     * yet usable.
     */
    private long nativeOpenSLESPlayer;

    @Nullable
    private final JavaAudioDeviceModule.AudioTrackErrorCallback errorCallback;
    @Nullable
    private JavaAudioDeviceModule.AudioTrackEventListener trackEventListener;
    @Nullable
    private JavaAudioDeviceModule.AudioDataCallback trackPlayDataCallback;

    private final ThreadUtils.ThreadChecker threadChecker = new ThreadUtils.ThreadChecker();

    /**
     * The error callback may be null and is fixed here, while the event listener and data callback
     * can be swapped at any time through the setters.
     */
    public WebRtcOpenSLESPlayer(JavaAudioDeviceModule.AudioTrackErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    public void setAudioTrackEventListener(JavaAudioDeviceModule.AudioTrackEventListener listener) {
        Logging.d(TAG, "Set audio track event listener: " + listener);
        this.trackEventListener = listener;
    }

    public void setPlayDataCallback(JavaAudioDeviceModule.AudioDataCallback callback) {
        Logging.d(TAG, "Set play data callback: " + callback);
        this.trackPlayDataCallback = callback;
    }


    @CalledByNative
    public void setNativeOpenSLESPlayer(long nativeOpenSLESPlayer) {
        Logging.d(TAG, "setNativeOpenSLESPlayer : " + nativeOpenSLESPlayer);
        this.nativeOpenSLESPlayer = nativeOpenSLESPlayer;
    }

    @CalledByNative
    private boolean initPlayout() {
        Logging.d(TAG, "initPlayout");
        if (trackEventListener != null) {
            trackEventListener.onWebRtcAudioTrackInitDone();
        }
        return true;
    }

    @CalledByNative
    private void initPlayoutFailed(final String msg) {
        Logging.e(TAG, "initPlayoutFailed : " + msg);
        if (errorCallback != null) {
            errorCallback.onWebRtcAudioTrackInitError(msg);
        }
    }

    @CalledByNative
    private boolean stopPlayout() {
        Logging.d(TAG, "stopPlayout");
        if (trackEventListener != null) {
            trackEventListener.onWebRtcAudioTrackReleased();
        }
        return true;
    }

    @CalledByNative
    private void OnPlayoutDataGot(ByteBuffer srcBuffer, int bytesRead,
                                  int bitsPerSample, int sampleRate, int channels) {
        if (trackPlayDataCallback != null) {
            trackPlayDataCallback.onAudioDataAvailable(
                    srcBuffer, bytesRead, bitsPerSample, sampleRate, channels, System.nanoTime());
        }
    }

    public void setSpeakerMute(boolean mute) {
        Logging.i(TAG, "setSpeakerMute(" + mute + ")");
        if (checkNativeHandle()) {
            nativeSetSpeakerMute(nativeOpenSLESPlayer, mute);
        }
    }

    public void setUseCommunicationMode(boolean enable) {
        Logging.i(TAG, "setUseCommunicationMode : " + enable);
        if (checkNativeHandle()) {
            nativeSetUseCommunicationMode(nativeOpenSLESPlayer, enable);
        }
    }

    /**
     * Returns true only for a nonzero handle, so calls made before native setup log a warning and
     * become no-ops.
     */
    private boolean checkNativeHandle() {
        if (nativeOpenSLESPlayer != 0) {
            return true;
        }
        Logging.w(TAG, "Invalid native handle " + this + "; check !!!");
        return false;
    }

    private static native void nativeSetSpeakerMute(long nativeWebRtcOpenSLESPlayer, boolean mute);

    private static native void nativeSetUseCommunicationMode(long nativeWebRtcOpenSLESPlayer, boolean enable);

}
