/*
 * Java side of a native media-file player. Each public method first checks that the native handle
 * is non-zero and then forwards to a static native method. Once the handle is gone they return
 * 50004, or 0, IDLE or null for queries. The constructor registers this object as the native
 * listener, and native callbacks are reposted to the main looper before reaching the user
 * listener. destroy tears things down in a fixed order and zeroes the handle, after which every
 * method takes the invalid-handle path.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.core.RtcCore;
import com.qiniu.droid.rtc.utils.Logger;

import android.os.Handler;
import android.os.Looper;

/**
 * 媒体文件播放器
 */
public class QNMediaPlayer implements QNMediaPlayerListener {
    public static final String TAG = "QNMediaPlayer";

    /**
     * Zero means destroyed or never created; checkNativeHandle tests this in every public method
     * before the native call. It is volatile so a value zeroed by destroy is seen by other
     * threads.
     */
    public volatile long nativePlayer;

    /**
     * Handle returned when this object registered itself with native; destroy passes it back to
     * unregister and then resets it to 0, so unregistering happens at most once.
     */
    public volatile long nativeMediaPlayerListener;

    /**
     * Bound to the main looper so user callbacks run on the main thread whichever thread native
     * invokes them from.
     */
    public final Handler mMainHandler;

    /**
     * Read fresh inside each posted runnable, so clearing it in destroy also drops callbacks that
     * are queued but not yet run.
     */
    public QNMediaPlayerListener mMediaPlayerListener;
    /**
     * Cached by the track getters so destroy can release the last track handed out.
     */
    public QNCustomVideoTrack mVideoTrack;
    public QNCustomAudioTrack mAudioTrack;

    /**
     * Registers this object, not the user listener, with native; the user listener is set later
     * through setMediaPlayerListener and reached via the forwarding callbacks below.
     */
    public QNMediaPlayer(long nativePlayer) {
        this.nativePlayer = nativePlayer;
        mMainHandler = new Handler(Looper.getMainLooper());
        nativeMediaPlayerListener = nativeSetMediaPlayerListener(nativePlayer, this);
    }

    public static native int nativePlay(long nativePlayer, QNMediaSource source);

    public static native int nativeResume(long nativePlayer);

    public static native int nativePause(long nativePlayer);

    public static native int nativeStop(long nativePlayer);

    public static native int nativeSeek(long nativePlayer, long time);

    public static native int nativeGetDuration(long nativePlayer);

    public static native int nativeGetCurrentPosition(long nativePlayer);

    public static native int nativeSetLoopCount(long nativePlayer, int count);

    public static native QNPlayerState nativeGetCurrentPlayerState(long nativePlayer);

    public static native int nativeSetView(long nativePlayer, QNRenderView view);

    public static native QNCustomVideoTrack nativeGetMediaPlayerVideoTrack(long nativePlayer);

    public static native QNCustomAudioTrack nativeGetMediaPlayerAudioTrack(long nativePlayer);

    public static native long nativeSetMediaPlayerListener(long nativePlayer, QNMediaPlayerListener player);

    public static native int nativeUnSetMediaPlayerListener(long nativePlayer, long listener);

    public static native void nativeDestroy(long nativePlayer);

    /**
     * @return 0 - 成功，其他 - 失败
     * @brief 设置播放器回调对象
     */
    public int setMediaPlayerListener(QNMediaPlayerListener listener) {
        // 50004 is the code every int-returning action method uses when the native handle is zero.
        if (!checkNativeHandle()) {
            return 50004;
        }
        mMediaPlayerListener = listener;
        return 0;
    }

    /**
     * @return 0 - 成功，其他 - 失败
     * @brief 开始播放
     */
    public int play(QNMediaSource mediaSource) {
        if (!checkNativeHandle()) {
            return 50004;
        }
        return nativePlay(nativePlayer, mediaSource);
    }

    /**
     * @return 0 - 成功，其他 - 失败
     * @brief 恢复播放
     */
    public int resume() {
        if (!checkNativeHandle()) {
            return 50004;
        }
        return nativeResume(nativePlayer);
    }

    /**
     * @return 0 - 成功，其他 - 失败
     * @brief 暂停播放
     */
    public int pause() {
        if (!checkNativeHandle()) {
            return 50004;
        }
        return nativePause(nativePlayer);
    }

    /**
     * @return 0 - 成功，其他 - 失败
     * @brief 停止播放
     */
    public int stop() {
        if (!checkNativeHandle()) {
            return 50004;
        }
        return nativeStop(nativePlayer);
    }

    /**
     * @return 0 - 成功，其他 - 失败
     * @brief seek到指定时间播放
     */
    public int seekTo(long position) {
        if (!checkNativeHandle()) {
            return 50004;
        }
        return nativeSeek(nativePlayer, position);
    }

    /**
     * @return 当前文件总播放时长
     * @brief 获取文件总播放时长
     */
    public int getDuration() {
        // Without a handle this returns 0, so 0 can mean either no handle or a zero duration.
        if (!checkNativeHandle()) {
            return 0;
        }
        return nativeGetDuration(nativePlayer);
    }

    /**
     * @return 当前文件播放位置
     * @brief 获取当前播放时间点
     */
    public int getCurrentPosition() {
        if (!checkNativeHandle()) {
            return 0;
        }
        return nativeGetCurrentPosition(nativePlayer);
    }

    /**
     * @return 0 - 成功，其他 - 失败
     * @brief 设置文件循环播放次数
     */
    public int setLoopCount(int count) {
        if (!checkNativeHandle()) {
            return 50004;
        }
        return nativeSetLoopCount(nativePlayer, count);
    }

    /**
     * @return 当前播放状态
     * @brief 获取当前播放状态
     */
    public QNPlayerState getCurrentPlayerState() {
        if (!checkNativeHandle()) {
            // A destroyed player reports IDLE.
            return QNPlayerState.IDLE;
        }
        return nativeGetCurrentPlayerState(nativePlayer);
    }

    /**
     * @return 0 - 成功，其他 - 失败
     * @brief 设置view使用native绘制内容
     */
    public int setView(QNRenderView renderView) {
        if (!checkNativeHandle()) {
            return 50004;
        }
        // Surface and texture views are initialised with the shared EGL context before native
        // draws into them; other QNRenderView types are passed through as they are.
        if (renderView instanceof QNSurfaceView) {
            ((QNSurfaceView) renderView).init(RtcCore.getEglBaseContext(), null);
        } else if (renderView instanceof QNTextureView) {
            ((QNTextureView) renderView).init(RtcCore.getEglBaseContext(), null);
        }
        // Null skips registration but is still forwarded to native, which is how destroy detaches
        // the view.
        if (renderView != null) {
            RtcCore.addRenderView(renderView);
        }
        return nativeSetView(nativePlayer, renderView);
    }

    /**
     * @return 获取用于渲染的视频轨道
     * @brief 获取用于渲染的视频轨道
     */
    public QNCustomVideoTrack getMediaPlayerVideoTrack() {
        if (!checkNativeHandle()) {
            return null;
        }
        // Each call overwrites the cached track, so destroy only releases the most recent one.
        this.mVideoTrack = nativeGetMediaPlayerVideoTrack(nativePlayer);
        return this.mVideoTrack;
    }

    /**
     * @return 播放器的音频轨道
     * @brief 获取播放器的音频轨道
     */
    public QNCustomAudioTrack getMediaPlayerAudioTrack() {
        if (!checkNativeHandle()) {
            return null;
        }
        this.mAudioTrack = nativeGetMediaPlayerAudioTrack(nativePlayer);
        return this.mAudioTrack;
    }

    @Override
    public void onPlayerStateChanged(QNPlayerState state) {
        // The state is captured here and delivered to the user listener on the main thread.
        mMainHandler.post(() -> {
            QNMediaPlayerListener listener = mMediaPlayerListener;
            if (listener != null) {
                listener.onPlayerStateChanged(state);
            }
        });
    }

    @Override
    public void onPlayerEvent(QNPlayerEvent event, QNPlayerEventInfo info) {
        mMainHandler.post(() -> {
            QNMediaPlayerListener listener = mMediaPlayerListener;
            if (listener != null) {
                listener.onPlayerEvent(event, info);
            }
        });
    }

    @Override
    public void onPlayerPositionChanged(long position) {
        mMainHandler.post(() -> {
            QNMediaPlayerListener listener = mMediaPlayerListener;
            if (listener != null) {
                listener.onPlayerPositionChanged(position);
            }
        });
    }

    /**
     * @brief 释放播放器及其轨道资源
     */
    public void destroy() {
        // Cleared first so no queued or later callback reaches the user during teardown.
        mMediaPlayerListener = null;
        if (checkNativeHandle()) {
            // Detaches the render view while the handle is still valid.
            setView(null);
            if (mVideoTrack != null) {
                mVideoTrack.destroy();
                mVideoTrack = null;
            }
            if (mAudioTrack != null) {
                mAudioTrack.destroy();
                mAudioTrack = null;
            }

            if (QNPlayerState.PLAYING == getCurrentPlayerState()) {
                stop();
            }

            // Unregistering happens before nativeDestroy, while the player handle passed with it
            // is still valid.
            if (nativeMediaPlayerListener != 0) {
                nativeUnSetMediaPlayerListener(nativePlayer, nativeMediaPlayerListener);
                nativeMediaPlayerListener = 0;
            }

            nativeDestroy(nativePlayer);
            // Zeroing makes a second destroy, and every other method, take the invalid-handle
            // branch.
            nativePlayer = 0;
        }
    }

    /**
     * Logs and returns false for a zero handle; the log line includes this object's toString so
     * the instance can be identified.
     */
    private boolean checkNativeHandle() {
        if (nativePlayer != 0) {
            return true;
        }
        Logger.d(TAG, "Invalid native handle " + this + "; check !!!");
        return false;
    }
}
