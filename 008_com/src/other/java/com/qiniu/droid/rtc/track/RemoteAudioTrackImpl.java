/*
 * Wraps a native remote audio track handle and exposes playback volume, a level readout, and
 * per-track listeners for decoded frames and decryption. Each method first checks the native track
 * and reports and returns early when it is invalid. Listeners are registered with native code,
 * which returns a handle. The handle is kept so the earlier registration can be removed before a
 * new one is set, and null just removes it. The frame listener is wrapped so each frame is copied
 * and delivered later through the callback handler.
 */
package com.qiniu.droid.rtc.track;

import android.os.Handler;

import com.qiniu.droid.rtc.QNAudioDecryptListener;
import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNRemoteAudioTrack;
import com.qiniu.droid.rtc.core.EglContextHolder;

import java.nio.ByteBuffer;

import org.webrtc.CalledByNative;

public class RemoteAudioTrackImpl extends RemoteTrackImpl implements QNRemoteAudioTrack {

    /**
     * Native handle of the current frame listener registration; 0 means none is registered.
     */
    private long audioFrameListenerHandle;
    /**
     * Native handle of the current decrypt listener registration; 0 means none is registered.
     */
    private long audioDecryptListenerHandle;

    @CalledByNative
    public RemoteAudioTrackImpl(long trackNative) {
        super(trackNative);
    }

    /**
     * 设置远端用户音频轨道播放音量
     * 该设置不影响远端用户的本地音量，仅仅影响本地用户接收到的远端用户音频轨道音量
     */
    @Override
    public synchronized void setVolume(double volume) {
        if (!isNativeTrackValid()) {
            reportInvalidTrack();
            return;
        }
        nativeSetVolume(getNativeTrack(), volume);
    }

    /**
     * 获取远端音频轨道的音量/能量值
     */
    @Override
    public synchronized float getVolumeLevel() {
        if (!isNativeTrackValid()) {
            reportInvalidTrack();
            return 0;
        }
        return nativeGetVolumeLevel(getNativeTrack());
    }

    /**
     * 设置远端用户音频轨道数据帧的回调监听
     *
     * @param listener: 远端用户音频轨道数据帧的回调监听接口
     */
    @Override
    public synchronized void setAudioFrameListener(QNAudioFrameListener listener) {
        if (!isNativeTrackValid()) {
            reportInvalidTrack();
            return;
        }
        // An existing registration is removed first, so at most one frame listener is active per
        // track, and a null argument only clears it.
        if (audioFrameListenerHandle != 0) {
            nativeUnSetAudioFrameListener(getNativeTrack(), audioFrameListenerHandle);
            audioFrameListenerHandle = 0;
        }
        if (null != listener) {
            // The user listener is wrapped so native frames reach it through the callback handler,
            // not by a direct call.
            audioFrameListenerHandle = nativeSetAudioFrameListener(getNativeTrack(), new WrapperFrameListener(listener, EglContextHolder.getCallbackHandler()));
        }
    }

    /**
     * 设置远端音频解密回调
     *
     * @param listener 远端音频解密回调接口
     */
    @Override
    public void setAudioDecryptListener(QNAudioDecryptListener listener) {
        if (!isNativeTrackValid()) {
            reportInvalidTrack();
            return;
        }
        if (audioDecryptListenerHandle != 0) {
            nativeUnSetAudioDecryptListener(getNativeTrack(), audioDecryptListenerHandle);
            audioDecryptListenerHandle = 0;
        }
        if (null != listener) {
            // Unlike the frame listener, the decrypt listener is passed to native code with no
            // wrapper or handler.
            audioDecryptListenerHandle = nativeSetAudioDecryptListener(getNativeTrack(), listener);
        }
    }


    /** Forwards audio frames from native code to the user's listener on the given handler. */
    static class WrapperFrameListener implements QNAudioFrameListener {

        private final QNAudioFrameListener userListener;
        private final Handler handler;

        WrapperFrameListener(QNAudioFrameListener userListener, Handler handler) {
            this.userListener = userListener;
            this.handler = handler;
        }

        @Override
        public void onAudioFrameAvailable(ByteBuffer audioData, int size, int bitsPerSample, int sampleRate, int numberOfChannels) {
            // The frame data is copied, since the user listener runs later, after this method
            // has returned.
            ByteBuffer copy = ByteBuffer.allocateDirect(audioData.remaining()).order(audioData.order());
            // duplicate() gives the copy source its own position and limit, so the native buffer's
            // position is not moved. Only the bytes from position to limit are copied.
            copy.put(audioData.duplicate());
            // flip sets the limit to the bytes written and the position back to 0, so the user
            // listener reads from the start.
            copy.flip();
            // size and the format values pass through unchanged alongside the copied buffer.
            handler.post(() -> userListener.onAudioFrameAvailable(copy, size, bitsPerSample, sampleRate, numberOfChannels));
        }
    }

    @CalledByNative
    @Override
    public synchronized void destroy() {
        // On an invalid track, destroy reports it and returns without calling the parent's
        // destroy.
        if (!isNativeTrackValid()) {
            reportInvalidTrack();
            return;
        }
        // The frame listener registration is released and its handle cleared before the parent's
        // destroy runs.
        if (audioFrameListenerHandle != 0) {
            nativeUnSetAudioFrameListener(getNativeTrack(), audioFrameListenerHandle);
            audioFrameListenerHandle = 0;
        }
        super.destroy();
    }

    private static native long nativeSetAudioFrameListener(long trackNative, QNAudioFrameListener audioFrameListener);

    private static native void nativeUnSetAudioFrameListener(long trackNative, long handle);

    private static native long nativeSetAudioDecryptListener(long trackNative, QNAudioDecryptListener decryptListener);

    private static native void nativeUnSetAudioDecryptListener(long trackNative, long handle);

    private static native void nativeSetVolume(long trackNative, double volume);

    private static native float nativeGetVolumeLevel(long trackNative);
}
