/*
 * Mixes a local music file into local audio by driving the AudioMixingManager obtained from
 * EglContextHolder. The constructor installs this object as callback on that manager and on its
 * decoder. Each public control method forwards to the manager when it exists, then records an
 * API-fired platform event whose fields are the call's arguments as JSON. Playback callbacks are
 * reposted to the main thread, where they update mCurrentMixerState and notify the listener. The
 * file's duration is cached after the first nonzero lookup.
 */
package com.qiniu.droid.rtc;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.core.EglContextHolder;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.mixer.AudioMixerCallback;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.renderer.audio.AudioMixingManager;
import com.qiniu.droid.rtc.utils.JsonUtils;
import com.qiniu.droid.rtc.utils.Logger;
import com.qiniu.droid.rtc.utils.MediaFileUtils;

import org.json.JSONObject;

/**
 * QNAudioMixer 混音器，可用于本地音频与一路外部音频数据的混音
 *
 * @deprecated 不建议使用该功能
 */
@Deprecated
public class QNAudioMixer implements AudioMixerCallback {
    /**
     * 混音文件路径
     */
    private final String mMusicPath;

    /**
     * 混音器状态回调接口
     */
    private final QNAudioMixerListener mAudioMixerListener;
    /**
     * May be null; every method checks it, and without a manager the control calls only record
     * their platform events.
     */
    private final AudioMixingManager mAudioMixingManager;

    /**
     * Cached duration in microseconds; 0 means not known yet, so getDuration looks it up again.
     */
    private long mDurationUs;
    /**
     * Together with the next flag, limits each getter's platform event to one per instance,
     * however often the getter is called.
     */
    private boolean mIsGetDurationFired;
    private boolean mIsGetCurrentPosFired;
    private Handler mMainHandler;

    /**
     * 当前混音器状态
     */
    private volatile QNAudioMixerState mCurrentMixerState;

    /**
     * Assigning the callbacks replaces whatever was set on the manager before, so the most
     * recently constructed mixer receives events. The decoder's callback is set only if a decoder
     * exists at construction time.
     */
    protected QNAudioMixer(String musicPath, QNAudioMixerListener audioMixerListener) {
        mMusicPath = musicPath;
        mAudioMixerListener = audioMixerListener;
        mAudioMixingManager = EglContextHolder.getAudioMixingManager();
        mMainHandler = new Handler(Looper.getMainLooper());
        if (mAudioMixingManager != null) {
            mAudioMixingManager.callback = this;
            if (mAudioMixingManager.decoder != null) {
                mAudioMixingManager.decoder.callback = this;
            }
        }
    }

    /**
     * 开始本地音乐播放和混音，本地音乐会完整的通报给远端，并且只播放一次，支持在 {@link QNAudioMixerState#MIXING}
     * 状态重复调用该接口重新开始播放
     */
    public void start() {
        // A loop count of 1 plays the file once.
        start(1);
    }

    /**
     * 开始本地音乐播放和混流，本地音乐会完整的通报给远端，并且播放 {@code loopTimes} 次，支持在 {@link QNAudioMixerState#MIXING}
     * 状态重复调用该接口重新开始播放或修改播放次数
     *
     * @param loopTimes 文件播放次数
     */
    public void start(int loopTimes) {
        if (mAudioMixingManager != null) {
            mAudioMixingManager.start(mMusicPath, loopTimes);
        }

        // The event is recorded even when no manager exists, so it logs the call and not the
        // outcome.
        JSONObject fieldObj = new JSONObject();
        JsonUtils.put(fieldObj, "loop_times", loopTimes);
        QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.AudioMixerStart, fieldObj.toString()));
    }

    /**
     * 停止本地音乐播放和混流
     */
    public void stop() {
        if (mAudioMixingManager != null) {
            mAudioMixingManager.stop();
        }
        QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.AudioMixerStop));
    }

    /**
     * 继续本地音乐播放和混流
     */
    public void resume() {
        if (mAudioMixingManager != null) {
            mAudioMixingManager.resume();
        }
        QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.AudioMixerResume));
    }

    /**
     * 暂停本地音乐播放和混流
     */
    public void pause() {
        if (mAudioMixingManager != null) {
            mAudioMixingManager.pause();
        }
        QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.AudioMixerPause));
    }

    /**
     * 获取本地音乐总时长
     *
     * @return 音乐总时长
     */
    public long getDuration() {
        if (!mIsGetDurationFired) {
            QNRTCNative.recordPlatformEvent(
                    PlatformEvent.PlatformEventType.APIFired,
                    new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.AudioMixerGetDuration));
            mIsGetDurationFired = true;
        }

        // A nonzero cached value skips both lookups below.
        if (mDurationUs != 0) {
            return mDurationUs;
        }

        // The manager's duration is preferred. Otherwise the media file's duration string is
        // parsed and multiplied by 1000, so "215000" becomes 215000000 µs. A null string yields 0,
        // which is not cached. A non-numeric string throws NumberFormatException.
        if (mAudioMixingManager != null && mAudioMixingManager.getDuration() != 0) {
            mDurationUs = mAudioMixingManager.getDuration();
        } else {
            String durationStr = MediaFileUtils.getMediaDuration(mMusicPath);
            mDurationUs = (durationStr == null ? 0 : Long.parseLong(durationStr)) * 1000;
        }
        return mDurationUs;
    }

    /**
     * 获取当前音乐播放的时间戳
     *
     * @return 当前音乐播放时间戳
     */
    public long getCurrentPosition() {
        if (!mIsGetCurrentPosFired) {
            QNRTCNative.recordPlatformEvent(
                    PlatformEvent.PlatformEventType.APIFired,
                    new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.AudioMixerGetCurrentPosition));
            mIsGetCurrentPosFired = true;
        }

        // Position comes from the decoder extractor's current sample time. It is 0 when the
        // manager, decoder or extractor is missing.
        if (mAudioMixingManager != null && mAudioMixingManager.decoder != null &&
                mAudioMixingManager.decoder.extractor != null) {
            return mAudioMixingManager.decoder.extractor.getSampleTime();
        }

        return 0;
    }

    /**
     * 修改音乐播放进度
     *
     * @param seekTimeUs 播放进度时间戳
     */
    public void seekTo(long seekTimeUs) {
        // Without a decoder the seek is skipped, but the event below is still recorded.
        if (mAudioMixingManager != null && mAudioMixingManager.decoder != null) {
            mAudioMixingManager.decoder.seekTo(seekTimeUs);
        }

        JSONObject fieldObj = new JSONObject();
        JsonUtils.put(fieldObj, "time_us", seekTimeUs);
        QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.AudioMixerSeekTo, fieldObj.toString()));
    }

    /**
     * 设置混流时麦克风与音乐的音量比
     *
     * @param musicVolume      音乐的音量，取值范围需要在 [0.0, 1.0] 区间，其中 1.0 表示原始音量
     * @param microphoneVolume 麦克风收音的音量，取值范围需要在 [0.0, 1.0] 区间，其中 1.0 表示原始音量
     */
    public void setMixingVolume(float microphoneVolume, float musicVolume) {
        // The first argument is the microphone volume. Each volume is checked on its own against
        // [0.0, 1.0] with both ends allowed: 0.3 and 1.5 store 0.3 for the microphone and keep the
        // previous music volume, with a warning.
        if (mAudioMixingManager != null) {
            if (!(microphoneVolume < 0.0f) && !(microphoneVolume > 1.0f)) {
                mAudioMixingManager.microphoneVolume = microphoneVolume;
            } else {
                Logger.w("Invalid microphone mixing volume : " + microphoneVolume);
            }
            if (!(musicVolume < 0.0f) && !(musicVolume > 1.0f)) {
                mAudioMixingManager.musicVolume = musicVolume;
            } else {
                Logger.w("Invalid music mixing volume : " + musicVolume);
            }
        }

        JSONObject fieldObj = new JSONObject();
        JsonUtils.put(fieldObj, "microphone_volume", microphoneVolume);
        JsonUtils.put(fieldObj, "music_volume", musicVolume);
        QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.AudioMixerSetMixingVolume, fieldObj.toString()));
    }

    /**
     * 设置本地音乐播放的音量
     *
     * @param volume 本地音乐播放的音量，取值范围需要在 [0.0, 1.0] 区间，其中 1.0 表示原始音量
     */
    public void setPlayingVolume(float volume) {
        if (mAudioMixingManager != null) {
            if (!(volume < 0.0f) && !(volume > 1.0f)) {
                // The value is always stored, but it reaches the player only while ear monitoring
                // is off. Otherwise the player keeps the ear-monitor volume until
                // enableEarMonitor(false) applies this stored value.
                mAudioMixingManager.playingVolume = volume;
                // 耳返开启时播放音量由耳返控制
                if (!mAudioMixingManager.earMonitorEnabled && mAudioMixingManager.audioPlayer != null) {
                    mAudioMixingManager.audioPlayer.setVolume(mAudioMixingManager.playingVolume);
                }
            } else {
                Logger.w("Invalid playing volume : " + volume);
            }
        }

        JSONObject fieldObj = new JSONObject();
        JsonUtils.put(fieldObj, "volume", volume);
        QNRTCNative.recordPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.AudioMixerSetPlayingVolume, fieldObj.toString()));
    }

    /**
     * 是否开启耳返功能，默认不开启；注意：耳返是指将麦克风收集到的声音传输到扬声器中，只有佩戴耳机时才能正常工作
     *
     * @param enabled 是否开启耳返，true : 开启，false : 不开启
     */
    public void enableEarMonitor(boolean enabled) {
        // Toggling switches the player between the ear-monitor and playing volumes. With no
        // player, only the flag changes. No platform event is recorded here.
        if (mAudioMixingManager != null) {
            mAudioMixingManager.earMonitorEnabled = enabled;
            if (mAudioMixingManager.earMonitorEnabled && mAudioMixingManager.audioPlayer != null) {
                mAudioMixingManager.audioPlayer.setVolume(mAudioMixingManager.earMonitorVolume);
            } else if (!mAudioMixingManager.earMonitorEnabled && mAudioMixingManager.audioPlayer != null) {
                mAudioMixingManager.audioPlayer.setVolume(mAudioMixingManager.playingVolume);
            }
        }
    }

    /**
     * Preparing leaves the state and listener untouched.
     */
    @Override
    public void onPreparing() {

    }

    @Override
    public void onPlaying(long currentPosUs, long totalDurationUs) {
        // Only the first onPlaying after another state sets MIXING and reports the state change.
        // onMixing receives the position on every call.
        mMainHandler.post(() -> {
            if (mCurrentMixerState != QNAudioMixerState.MIXING) {
                mCurrentMixerState = QNAudioMixerState.MIXING;
                if (mAudioMixerListener != null) {
                    mAudioMixerListener.onStateChanged(mCurrentMixerState);
                }
            }
            if (mAudioMixerListener != null) {
                mAudioMixerListener.onMixing(currentPosUs);
            }
        });
    }

    @Override
    public void onStopped() {
        mMainHandler.post(() -> {
            // Stop, pause and completion assign their state and notify every time, even if the
            // state is already the same.
            mCurrentMixerState = QNAudioMixerState.STOPPED;
            if (mAudioMixerListener != null) {
                mAudioMixerListener.onStateChanged(mCurrentMixerState);
            }
        });
    }

    @Override
    public void onPaused() {
        mMainHandler.post(() -> {
            mCurrentMixerState = QNAudioMixerState.PAUSED;
            if (mAudioMixerListener != null) {
                mAudioMixerListener.onStateChanged(mCurrentMixerState);
            }
        });
    }

    /**
     * No state change here; after PAUSED, the next onPlaying switches the state back to MIXING and
     * reports it.
     */
    @Override
    public void onResumed() {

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
        // Errors reach the listener but leave mCurrentMixerState unchanged.
        mMainHandler.post(() -> {
            if (mAudioMixerListener != null) {
                mAudioMixerListener.onError(errorCode);
            }
        });
    }

}
