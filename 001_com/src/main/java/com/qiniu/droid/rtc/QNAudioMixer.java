/*
 * Controls playback of one music file through the mixing audio renderer obtained from RtcCore, and
 * reports the player's events back to a listener. Each control method first calls the renderer, if
 * there is one. All but enableEarMonitor then record an API event through QNRTCNative, with their
 * arguments as JSON. The constructor makes this object the renderer's callback and its music
 * source's listener, so player events arrive at the callback methods below. Each callback that
 * reports an event posts its work to the main thread, where the mixer state is updated and the
 * listener is told.
 */
package com.qiniu.droid.rtc;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.util.JsonUtils;
import com.qiniu.droid.rtc.util.RtcLog;
import com.qiniu.droid.rtc.util.MediaMetadataUtils;
import com.qiniu.droid.rtc.core.RtcCore;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.callback.AudioMixerCallback;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.renderer.audio.AudioMixer;

import org.json.JSONObject;

/**
 * <h1>音频混音接口类</h1>
 * 用于混音播放的控制
 */

public class QNAudioMixer implements AudioMixerCallback {


    private final AudioMixer mAudioMixingManager;
    private final String mMusicPath;
    /**
     * The last state reported to the listener. It is written only inside main-thread posts, and
     * onPlaying reads it so that MIXING is reported once per change of state instead of on every
     * progress tick.
     */
    private volatile QNAudioMixerState mCurrentMixerState;
    private final QNAudioMixerListener mAudioMixerListener;
    /**
     * Cached duration in microseconds. Zero means not yet known, so getDuration keeps looking
     * until it finds a nonzero value.
     */
    private long mDurationUs;
    /**
     * Each of these flags makes its getter record the API event only on its first call for this
     * instance.
     */
    private boolean mIsGetDurationFired;
    private boolean mIsGetCurrentPosFired;

    /**
     * Moves listener notifications onto the main looper, whatever thread the renderer calls back
     * on.
     */
    private Handler mMainHandler;

    protected QNAudioMixer(String musicPath, QNAudioMixerListener listener) {
        mMusicPath = musicPath;
        mAudioMixerListener = listener;
        // The renderer may be null, so each method checks it before use; in that case getDuration
        // falls back to the file's metadata.
        mAudioMixingManager = RtcCore.getMixedAudioRenderer();
        mMainHandler = new Handler(Looper.getMainLooper());
        if (mAudioMixingManager != null) {
            // Routes the renderer's and the music source's events to the callback methods of this
            // class.
            mAudioMixingManager.audioMixerCallback = this;
            if (mAudioMixingManager.musicSource != null) {
                mAudioMixingManager.musicSource.setListener(this);
            }
        }
    }

    /**
     * 开始混音
     */
    public void start() {
        // Plays the file once.
        start(1);
    }

    /**
     * <h3>开始混音</h3>
     *
     * @param loopTimes 循环播放次数
     */
    public void start(int loopTimes) {
        if (mAudioMixingManager != null) {
            // loopTimes is passed through without any check here.
            mAudioMixingManager.start(mMusicPath, loopTimes);
        }

        // The event is recorded even when there is no renderer and nothing was started.
        JSONObject paramJSON = new JSONObject();
        JsonUtils.jsonPut(paramJSON, "loop_times", loopTimes);

        QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.AudioMixerStart,
                        paramJSON.toString()));
    }

    /**
     * <h3>中止混音</h3>
     */
    public void stop() {
        if (mAudioMixingManager != null) {
            mAudioMixingManager.stop();
        }
        QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.AudioMixerStop));
    }

    /**
     * <h3>恢复播放</h3>
     */
    public void resume() {
        if (mAudioMixingManager != null) {
            mAudioMixingManager.resume();
        }

        QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.AudioMixerResume));
    }

    /**
     * <h3>暂停播放</h3>
     */
    public void pause() {
        if (mAudioMixingManager != null) {
            mAudioMixingManager.pause();
        }

        QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.AudioMixerPause));
    }

    /**
     * <h3>获取音乐时长，单位：微秒</h3>
     */
    public long getDuration() {
        if (!mIsGetDurationFired) {
            QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                    new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.AudioMixerGetDuration));
            mIsGetDurationFired = true;
        }

        // A cached nonzero duration is returned without querying again.
        if (mDurationUs != 0) {
            return mDurationUs;
        }

        // The renderer's duration is preferred when it is nonzero; it is read twice, once to test
        // it and once to store it.
        if (mAudioMixingManager != null && mAudioMixingManager.getDuration() != 0) {
            mDurationUs = mAudioMixingManager.getDuration();
        } else {
            // Metadata gives milliseconds as a string, so "215000" becomes 215000000 µs. A null
            // result leaves the cache at zero, so the next call tries again.
            String durationMs = MediaMetadataUtils.getDurationMs(mMusicPath);
            mDurationUs = durationMs == null ? 0 : Long.parseLong(durationMs) * 1000;
        }
        return mDurationUs;
    }

    /**
     * <h3>seek到指定的位置</h3>
     *
     * @param positionUs 目标位置，单位：微秒
     */
    public void seekTo(long positionUs) {
        // Seeking needs a music source as well as the renderer; without one, only the event is
        // recorded.
        if (mAudioMixingManager != null && mAudioMixingManager.musicSource != null) {
            mAudioMixingManager.musicSource.seekTo(positionUs);
        }

        JSONObject paramJSON = new JSONObject();
        JsonUtils.jsonPut(paramJSON, "time_us", positionUs);

        QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.AudioMixerSeekTo,
                        paramJSON.toString()));
    }

    /**
     * <h3>获取当前播放进度</h3>
     */
    public long getCurrentPosition() {
        if (!mIsGetCurrentPosFired) {
            QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                    new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.AudioMixerGetCurrentPosition));
            mIsGetCurrentPosFired = true;
        }

        // Returns 0 when the renderer or its music source is missing; otherwise it returns the
        // source's sample time as it is, with no unit conversion here.
        return mAudioMixingManager == null ? 0 :
                mAudioMixingManager.musicSource == null ? 0 :
                        mAudioMixingManager.musicSource.getSampleTime();
    }

    /**
     * <h3>设置混音音量,范围在0-1</h3>
     *
     * @param micVol 麦克风混音音量
     * @param musicVol 音乐混音音量
     */
    public void setMixingVolume(float micVol, float musicVol) {
        if (mAudioMixingManager != null) {
            // Both bounds are inclusive, so 0 and 1 are accepted. A value such as 1.2 is rejected
            // with a warning and the previous volume stays.
            if (!(micVol < 0.0F) && !(micVol > 1.0F)) {
                mAudioMixingManager.microphoneVolume = micVol;
            } else {
                RtcLog.warn("Invalid microphone mixing volume : " + micVol);
            }
            // Each volume is checked on its own, so one bad value does not stop the other from
            // being applied.
            if (!(musicVol < 0.0F) && !(musicVol > 1.0F)) {
                mAudioMixingManager.musicVolume = musicVol;
            } else {
                RtcLog.warn("Invalid music mixing volume : " + musicVol);
            }
        }

        // The event logs the requested values, including any that were rejected above.
        JSONObject paramJSON = new JSONObject();
        JsonUtils.jsonPut(paramJSON, "microphone_volume", micVol);
        JsonUtils.jsonPut(paramJSON, "music_volume", musicVol);

        QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.AudioMixerSetMixingVolume,
                        paramJSON.toString()));

    }

    /**
     * <h3>设置播放音乐的音量</h3>
     *
     * @param volume float类型
     */
    public void setPlayingVolume(float volume) {
        if (mAudioMixingManager != null) {
            if (!(volume < 0.0F) && !(volume > 1.0F)) {
                // The stored playingVolume is kept even while the ear monitor is on, so that
                // turning it off can restore this value.
                mAudioMixingManager.playingVolume = volume;
                // 耳返开启时播放音量由耳返控制
                if (!mAudioMixingManager.earMonitorEnabled && mAudioMixingManager.audioPlayer != null) {
                    mAudioMixingManager.audioPlayer.setVolume(mAudioMixingManager.playingVolume);
                }
            } else {
                RtcLog.warn("Invalid playing volume : " + volume);
            }
        }

        // The requested volume is logged even if it was rejected.
        JSONObject paramJSON = new JSONObject();
        JsonUtils.jsonPut(paramJSON, "volume", volume);

        QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.AudioMixerSetPlayingVolume,
                        paramJSON.toString()));
    }

    /**
     * <h3>耳返开关</h3>
     *
     * @param enabled 开关
     */
    public void enableEarMonitor(boolean enabled) {
        if (mAudioMixingManager != null) {
            // Switches the player between earMonitorVolume and playingVolume. With no audio player
            // only the flag changes, and unlike the other controls no API event is recorded.
            mAudioMixingManager.earMonitorEnabled = enabled;
            if (mAudioMixingManager.earMonitorEnabled && mAudioMixingManager.audioPlayer != null) {
                mAudioMixingManager.audioPlayer.setVolume(mAudioMixingManager.earMonitorVolume);
            } else if (!mAudioMixingManager.earMonitorEnabled && mAudioMixingManager.audioPlayer != null) {
                mAudioMixingManager.audioPlayer.setVolume(mAudioMixingManager.playingVolume);
            }
        }
    }

    /**
     * Does nothing; the state is reported only once playback begins, in onPlaying.
     */
    @Override
    public void onPreparing() {

    }

    @Override
    public void onPlaying(long position, long duration) {
        // After a pause, the next onPlaying finds the state is not MIXING, so it reports MIXING
        // again; after that it only passes on the position.
        mMainHandler.post(() -> {
            if (mCurrentMixerState != QNAudioMixerState.MIXING) {
                mCurrentMixerState = QNAudioMixerState.MIXING;
                if (mAudioMixerListener != null) {
                    mAudioMixerListener.onStateChanged(mCurrentMixerState);
                }
            }
            if (mAudioMixerListener != null) {
                mAudioMixerListener.onMixing(position);
            }
        });
    }


    @Override
    public void onPaused() {
        mMainHandler.post(() -> {
            // PAUSED, STOPPED and COMPLETED are set without comparing to the current state, so a
            // repeated event notifies the listener again.
            mCurrentMixerState = QNAudioMixerState.PAUSED;
            if (mAudioMixerListener != null) {
                mAudioMixerListener.onStateChanged(mCurrentMixerState);
            }
        });
    }

    /**
     * Does nothing; resuming shows up through the next onPlaying, which switches the state back to
     * MIXING.
     */
    @Override
    public void onResumed() {

    }

    @Override
    public void onStopped() {
        mMainHandler.post(() -> {
            mCurrentMixerState = QNAudioMixerState.STOPPED;
            if (mAudioMixerListener != null) {
                mAudioMixerListener.onStateChanged(mCurrentMixerState);
            }
        });
    }

    @Override
    public void onCompleted() {
        mMainHandler.post(() -> {
            mCurrentMixerState = QNAudioMixerState.COMPLETED;
            if (mAudioMixerListener != null) {
                mAudioMixerListener.onStateChanged(mCurrentMixerState);
            }
        });
    }

    @Override
    public void onError(int errorCode) {
        // Errors go to the listener without changing the mixer state.
        mMainHandler.post(() -> {
            if (mAudioMixerListener != null) {
                mAudioMixerListener.onError(errorCode);
            }
        });
    }

}
