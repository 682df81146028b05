/*
 * Wraps the engine's audio mixing manager for one music file, forwarding play controls and volume
 * settings to it and turning its callbacks into listener events. Control methods run on the
 * calling thread and do nothing when no manager is registered. Every callback that reaches the
 * listener is re-posted to the main looper. The mixer state field is written only inside those
 * posted tasks, so state changes reach the listener in callback order on the main thread.
 */
package com.qiniu.droid.rtc;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.util.MediaUtils;
import com.qiniu.droid.rtc.engine.EngineRegistry;
import com.qiniu.droid.rtc.callback.AudioMixingCallback;
import com.qiniu.droid.rtc.renderer.audio.AudioMixingManager;

public class QNAudioMixer implements AudioMixingCallback {
  /**
   * Fetched once from the engine registry and may be null, which turns every control into a no-op
   * and makes the position read as 0.
   */
  private final AudioMixingManager mAudioMixingManager;
  private final String mMusicPath;
  private final QNAudioMixerListener mAudioMixerListener;
  private volatile QNAudioMixerState mCurrentMixerState;
  private long mDurationUs;
  private Handler mMainHandler;

  /**
   * Registers itself as the manager's callback, so playback events for the file come back through
   * the on-methods below.
   */
  protected QNAudioMixer(String musicPath, QNAudioMixerListener audioMixerListener) {
    this.mMusicPath = musicPath;
    this.mAudioMixerListener = audioMixerListener;
    this.mAudioMixingManager = EngineRegistry.getAudioMixingManager();
    this.mMainHandler = new Handler(Looper.getMainLooper());
    if (this.mAudioMixingManager != null) {
      this.mAudioMixingManager.setCallback(this);
    }

  }

  public void start() {
    // Plays the file once.
    this.start(1);
  }

  public void start(int times) {
    if (this.mAudioMixingManager != null) {
      this.mAudioMixingManager.start(this.mMusicPath, times);
    }
  }

  public void stop() {
    if (this.mAudioMixingManager != null) {
      this.mAudioMixingManager.stop();
    }
  }

  public void resume() {
    if (this.mAudioMixingManager != null) {
      this.mAudioMixingManager.resume();
    }
  }

  public void pause() {
    if (this.mAudioMixingManager != null) {
      this.mAudioMixingManager.pause();
    }
  }

  /**
   * Caches the duration in microseconds, treating 0 as not yet known. It prefers the manager's
   * value and otherwise reads the file's duration in milliseconds and scales it, so 3500 ms gives
   * 3,500,000 µs. If both sources give 0, the lookup runs again on the next call.
   */
  public long getDuration() {
    if (this.mDurationUs != 0L) {
      return this.mDurationUs;
    } else {
      if (this.mAudioMixingManager != null && this.mAudioMixingManager.getDuration() != 0L) {
        this.mDurationUs = this.mAudioMixingManager.getDuration();
      } else {
        this.mDurationUs = MediaUtils.getDurationMs(this.mMusicPath) * 1000L;
      }

      return this.mDurationUs;
    }
  }

  public long getCurrentPosition() {
    return this.mAudioMixingManager != null ? this.mAudioMixingManager.getCurrentPosition() : 0L;
  }

  public void seekTo(long microsecond) {
    if (this.mAudioMixingManager != null) {
      this.mAudioMixingManager.seekTo(microsecond);
    }
  }

  public void setMixingVolume(float microphoneVolume, float musicVolume) {
    if (this.mAudioMixingManager != null) {
      this.mAudioMixingManager.setMixingVolume(microphoneVolume, musicVolume);
    }
  }

  public void setPlayingVolume(float volume) {
    if (this.mAudioMixingManager != null) {
      this.mAudioMixingManager.setPlayingVolume(volume);
    }
  }

  public void enableEarMonitor(boolean enabled) {
    if (this.mAudioMixingManager != null) {
      this.mAudioMixingManager.enableEarMonitor(enabled);
    }
  }

  public void setEarMonitorVolume(float volume) {
    if (this.mAudioMixingManager != null) {
      this.mAudioMixingManager.setEarMonitorVolume(volume);
    }
  }

  public void onPreparing() {
  }

  /**
   * Reports MIXING to the listener only on the first playing event after any other state, then
   * passes each sample time through onMixing. After a pause, this is also how resuming becomes
   * visible, since onResumed is empty.
   */
  public void onPlaying(final long sampleTimeUs, long durationUs) {
    this.mMainHandler.post(() -> {
      if (QNAudioMixer.this.mCurrentMixerState != QNAudioMixerState.MIXING) {
        QNAudioMixer.this.mCurrentMixerState = QNAudioMixerState.MIXING;
        if (QNAudioMixer.this.mAudioMixerListener != null) {
          QNAudioMixer.this.mAudioMixerListener.onStateChanged(QNAudioMixer.this.mCurrentMixerState);
        }
      }

      if (QNAudioMixer.this.mAudioMixerListener != null) {
        QNAudioMixer.this.mAudioMixerListener.onMixing(sampleTimeUs);
      }

    });
  }

  public void onStopped() {
    this.mMainHandler.post(() -> {
      QNAudioMixer.this.mCurrentMixerState = QNAudioMixerState.STOPPED;
      if (QNAudioMixer.this.mAudioMixerListener != null) {
        QNAudioMixer.this.mAudioMixerListener.onStateChanged(QNAudioMixer.this.mCurrentMixerState);
      }

    });
  }

  public void onPaused() {
    this.mMainHandler.post(() -> {
      QNAudioMixer.this.mCurrentMixerState = QNAudioMixerState.PAUSED;
      if (QNAudioMixer.this.mAudioMixerListener != null) {
        QNAudioMixer.this.mAudioMixerListener.onStateChanged(QNAudioMixer.this.mCurrentMixerState);
      }

    });
  }

  public void onResumed() {
  }

  public void onCompleted() {
    this.mMainHandler.post(() -> {
      QNAudioMixer.this.mCurrentMixerState = QNAudioMixerState.COMPLETED;
      if (QNAudioMixer.this.mAudioMixerListener != null) {
        QNAudioMixer.this.mAudioMixerListener.onStateChanged(QNAudioMixer.this.mCurrentMixerState);
      }

    });
  }

  /**
   * Errors are forwarded without changing the stored mixer state.
   */
  public void onError(final int error) {
    this.mMainHandler.post(() -> {
      if (QNAudioMixer.this.mAudioMixerListener != null) {
        QNAudioMixer.this.mAudioMixerListener.onError(error);
      }

    });
  }
}
