/*
 * Runs the Android audio session for real-time calls. start() saves the current mode, speakerphone
 * and mute state, then builds a WebRTC JavaAudioDeviceModule with callbacks for the microphone,
 * the audio source and playout, and begins tracking Bluetooth and wired headsets. stop() restores
 * the saved state and releases the module. Bluetooth events, headset broadcasts, speakerphone
 * requests and communication-mode changes all lead to updateAudioDeviceState, which rebuilds the
 * device set, picks a route and tells the AudioDeviceListener when it changes. A silent dummy
 * AudioTrack keeps Bluetooth SCO audio flowing on newer APIs while neither real record nor real
 * track is initialized.
 */
package com.qiniu.droid.rtc.renderer.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.qiniu.droid.rtc.QNAudioFormat;
import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNAudioVolumeCallback;
import com.qiniu.droid.rtc.QNMicrophoneEventListener;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNTrack;
import com.qiniu.droid.rtc.model.QNAudioDevice;
import com.qiniu.droid.rtc.report.EventReporter;
import com.qiniu.droid.rtc.utils.AssertUtils;
import com.qiniu.droid.rtc.utils.AudioUtils;
import com.qiniu.droid.rtc.utils.DeviceCompat;
import com.qiniu.droid.rtc.utils.Logging;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.webrtc.audio.JavaAudioDeviceModule;

// Manages the audio device module, audio routing and audio frame callbacks.
public class RtcAudioManager {
  private static final String TAG = "RTCAudioManager";

  /**
   * Lifecycle of the manager. Only setCommunicationMode sets RUNNING, and both
   * inputExternalAudioFrame and the SCO branch of updateAudioDeviceState act only in that state.
   */
  public enum AudioManagerState {
    UNINITIALIZED,
    INITIALIZED,
    STARTED,
    RUNNING
  }

  public static RtcAudioManager create(Context context, QNRTCSetting setting) {
    return new RtcAudioManager(context, setting);
  }

  private final AudioManager audioManager;
  private final Context context;

  // Handles all tasks related to Bluetooth headset devices.
  private final BluetoothManager bluetoothManager;

  private AudioManagerState state;
  private JavaAudioDeviceModule audioDeviceModule;
  private QNAudioFormat audioRecordFormat;
  /**
   * System mode captured by start() and written back by resetState; it stays MODE_INVALID until
   * start() has run.
   */
  private int previousAudioMode = AudioManager.MODE_INVALID;
  /**
   * Fallback route used when the speakerphone setting is unset and no headset is present; it is
   * chosen by setDefaultAudioRouteToSpeakerphone.
   */
  private QNAudioDevice defaultAudioDevice = QNAudioDevice.SPEAKER_PHONE;
  /**
   * Last route applied. setAudioDeviceInternal compares against it so the listener fires only on a
   * real change.
   */
  private QNAudioDevice selectedDevice;
  /**
   * Devices currently offered. updateAudioDeviceState replaces the set, and setAudioDeviceInternal
   * asserts that the chosen device is in it.
   */
  private Set<QNAudioDevice> audioDevices = new HashSet<>();

  /**
   * Speakerphone and mute values read in start() before any change, and restored by resetState.
   */
  private boolean savedSpeakerphoneOn = false;
  private boolean savedMicrophoneMute = false;
  private boolean wiredHeadsetConnected = false;
  // -1: not set, 0: speakerphone turned off, 1: speakerphone turned on.
  private int speakerphoneSetting = -1;

  private BroadcastReceiver wiredHeadsetReceiver;
  private AudioDeviceListener audioDeviceListener = null;
  private MicrophoneErrorCallback microphoneErrorCallback;
  private MicrophoneSourceCallback microphoneCallback;
  private SourceFrameCallback audioSourceCallback;
  private PlayDataCallback playDataCallback;
  /**
   * sourceLock guards the microphone listener list, the volume scale and frame delivery in both
   * source callbacks. playLock guards only the playout listener list.
   */
  private final Object sourceLock = new Object();
  private final Object playLock = new Object();
  /**
   * Set by the record and track event listeners and read by startDummyAudioTrack to decide whether
   * a silent track is needed.
   */
  private volatile boolean audioRecordInitialized;
  private volatile boolean audioTrackInitialized;

  /**
   * Read only in createAudioDeviceModule, so they affect the module built by the next start().
   */
  private boolean disableHardwareAec = false;
  private boolean disableHardwareNs = false;
  private boolean useExternalAudioRecord;
  /**
   * Chooses MODE_IN_COMMUNICATION over MODE_NORMAL and the VOICE_COMMUNICATION source over MIC.
   * start() overwrites it from the system mode it finds.
   */
  private boolean communicationMode = true;

  private AudioTrack dummyAudioTrack;
  private Handler dummyHandler;

  /**
   * The error callback is created in createAudioDeviceModule, so a listener set before start() is
   * dropped. Each start() replaces the callback, so the listener must be set again afterwards.
   */
  public void setMicrophoneEventListener(QNMicrophoneEventListener listener) {
    if (microphoneErrorCallback != null) {
      microphoneErrorCallback.setErrorListener(listener);
    }
  }

  /**
   * Ignored before start() or after stop(), because the callback is null then. The scale lives
   * only in the callback, so a new start() resets it to 1.
   */
  public void setMicrophoneVolumeScale(double scale) {
    synchronized (sourceLock) {
      if (microphoneCallback != null) {
        microphoneCallback.setVolumeScale(scale);
      }
    }
  }

  /**
   * Listeners receive the samples after volume scaling. Calls made while the manager is not
   * started are ignored.
   */
  public void addMicrophoneFrameListener(QNAudioFrameListener listener) {
    synchronized (sourceLock) {
      if (microphoneCallback != null) {
        microphoneCallback.addListener(listener);
      }
    }
  }

  public void removeMicrophoneFrameListener(QNAudioFrameListener listener) {
    synchronized (sourceLock) {
      if (microphoneCallback != null) {
        microphoneCallback.removeListener(listener);
      }
    }
  }

  /**
   * Removal takes sourceLock inside SourceFrameCallback, since this method holds no lock itself.
   */
  public void removeAudioSourceFrameListener(QNAudioFrameListener listener) {
    if (audioSourceCallback != null) {
      audioSourceCallback.removeListener(listener);
    }
  }

  /**
   * Ignored until start() has created the playout callback. The list is guarded by playLock inside
   * PlayDataCallback.
   */
  public void addPlayFrameListener(QNAudioFrameListener listener) {
    if (playDataCallback != null) {
      playDataCallback.addListener(listener);
    }
  }

  public void removePlayFrameListener(QNAudioFrameListener listener) {
    if (playDataCallback != null) {
      playDataCallback.removeListener(listener);
    }
  }

  /**
   * Requires audioDeviceModule, which is created only by start().
   */
  public void setSpeakerMute(boolean mute) {
    audioDeviceModule.setSpeakerMute(mute);
  }

  public void setAudioDeviceListener(AudioDeviceListener listener) {
    audioDeviceListener = listener;
  }

  /**
   * Passes external audio data to the audio device module while running.
   *
   * @param buffer The raw audio data.
   */
  public synchronized void inputExternalAudioFrame(byte[] buffer) {
    // Frames are dropped until setCommunicationMode has moved the state to RUNNING.
    if (state != AudioManagerState.RUNNING) {
      return;
    }
    audioDeviceModule.inputExternalAudioFrame(buffer);
  }

  /**
   * Returns the level computed on the latest microphone frame, 1 before the first frame arrives,
   * and 0 when no callback exists.
   */
  public float getMicrophoneVolume() {
    if (microphoneCallback != null) {
      return (float) microphoneCallback.getVolume();
    }
    return 0;
  }

  private RtcAudioManager(Context context, QNRTCSetting setting) {
    this.context = context;
    audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    // Create and initialize the BluetoothManager class.
    bluetoothManager = BluetoothManager.create(context, new BluetoothStateListener());
    if (setting != null) {
      // With a null setting the default route stays SPEAKER_PHONE.
      setDefaultAudioRouteToSpeakerphone(setting.isDefaultAudioRouteToSpeakerphone());
    }
    // Handle wired headset connection
    wiredHeadsetReceiver = new WiredHeadsetReceiver();

    state = AudioManagerState.INITIALIZED;
    Logging.debug(TAG, "Default QNAudioDevice: " + defaultAudioDevice);
  }

  /**
   * Stored so that start() applies it. It also decides whether the 16 kHz override applies, but
   * only when the next module is built.
   */
  public void setExternalAudioRecord(boolean external) {
    useExternalAudioRecord = external;
    if (audioDeviceModule != null) {
      audioDeviceModule.enableExternalAudioRecord(useExternalAudioRecord);
    }
  }

  /**
   * The only method that sets RUNNING, which enables external frame input and SCO handling during
   * routing.
   */
  public void setCommunicationMode(boolean communication) {
    Logging.info(TAG, "setUseCommunicationMode : " + communication);
    state = AudioManagerState.RUNNING;
    communicationMode = communication;
    audioManager.setMode(communicationMode ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
    if (audioDeviceModule != null) {
      audioDeviceModule.setUseCommunicationMode(communicationMode);
    }
    // When Bluetooth is enabled but its service is not yet connected, routing is left to
    // onServiceConnectStateChanged.
    if (!bluetoothManager.isEnabled() || bluetoothManager.isServiceConnected()) {
      updateAudioDeviceState();
    }
  }

  public void updateInputAudioParams(int samplerate, int channel) {
    // On devices flagged for low sample rate that use internal capture, the request is refused so
    // the 16 kHz set in createAudioDeviceModule stays in force.
    if (!DeviceCompat.getInstance().shouldUseLowSampleRate() || useExternalAudioRecord) {
      if (audioDeviceModule != null) {
        audioDeviceModule.setInputAudioParams(samplerate, channel);
      }
      // Refreshes the cached format, so frame callbacks report the new rate and channel count.
      updateAudioRecordFormat();
    } else {
      Logging.warn(TAG, "Should use low audio sample rate (16kHz) on " + Build.MODEL);
    }
  }

  public JavaAudioDeviceModule getAudioDeviceModule() {
    return audioDeviceModule;
  }

  /**
   * Null until start() has built the module.
   */
  public QNAudioFormat getAudioRecordFormat() {
    return audioRecordFormat;
  }

  // Saves the audio state, creates the audio device module and starts device tracking.
  public synchronized void start() {
    // Only UNINITIALIZED and RUNNING are refused. From INITIALIZED or STARTED the module is built
    // again.
    if (state == AudioManagerState.UNINITIALIZED) {
      Logging.error(TAG, "Error: please initialize first");
      return;
    } else if (state == AudioManagerState.RUNNING) {
      Logging.error(TAG, "AudioManager is already active");
      return;
    }

    Logging.info(TAG, "AudioManager starting...");
    previousAudioMode = audioManager.getMode();
    // Communication mode follows the system mode found at start, not any earlier
    // setCommunicationMode call.
    communicationMode = previousAudioMode == AudioManager.MODE_IN_COMMUNICATION;
    audioDeviceModule = createAudioDeviceModule();
    // Must follow module creation, because the format is read from the module.
    updateAudioRecordFormat();
    audioDeviceModule.enableExternalAudioRecord(useExternalAudioRecord);
    microphoneCallback = new MicrophoneSourceCallback();
    audioDeviceModule.setMicrophoneAudioSourceCallback(microphoneCallback);
    audioSourceCallback = new SourceFrameCallback();
    audioDeviceModule.setAudioSourceCallback(audioSourceCallback);
    playDataCallback = new PlayDataCallback();
    audioDeviceModule.setPlayDataCallback(playDataCallback);

    // STARTED rather than RUNNING, so the first routing pass below skips the SCO start logic.
    state = AudioManagerState.STARTED;
    wiredHeadsetConnected = hasWiredHeadset();
    // NONE ensures that the first route chosen differs, so the listener is always notified once.
    selectedDevice = QNAudioDevice.NONE;
    // Captured before setMode and applyMicrophoneMute change them, so resetState can restore the
    // originals.
    savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
    savedMicrophoneMute = audioManager.isMicrophoneMute();
    audioManager.setMode(communicationMode ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
    applyMicrophoneMute(false);
    audioDevices.clear();
    bluetoothManager.start();
    Logging.info(TAG, "bluetooth enabled : " + bluetoothManager.isEnabled());

    // Do initial selection of audio device.
    if (!bluetoothManager.isEnabled()) {
      updateAudioDeviceState();
    }

    // ACTION_HEADSET_PLUG is a sticky broadcast, so registering may deliver the current plug state
    // at once. The receiver reroutes only if that state differs from hasWiredHeadset().
    registerReceiver(wiredHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    Logging.info(TAG, "AudioManager started");
  }

  private JavaAudioDeviceModule createAudioDeviceModule() {
    // Each build replaces the error callback, so any earlier microphone listener is dropped.
    microphoneErrorCallback = new MicrophoneErrorCallback();
    JavaAudioDeviceModule.Builder builder = JavaAudioDeviceModule.builder(context)
        .setUseCommunicationMode(communicationMode)
        .setAudioSource(communicationMode ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC)
        .setAudioRecordEventListener(new RecordEventListener())
        .setAudioRecordErrorCallback(microphoneErrorCallback)
        .setAudioTrackEventListener(new TrackEventListener())
        .setAudioTrackErrorCallback(new TrackErrorCallback());
    if (disableHardwareAec) {
      Logging.warn(TAG, "Disable built-in AEC even if device supports it");
      builder.setUseHardwareAcousticEchoCanceler(false);
    } else {
      Logging.info(TAG, "Enable built-in AEC if device supports it");
      builder.setUseHardwareAcousticEchoCanceler(true);
    }
    if (disableHardwareNs) {
      Logging.warn(TAG, "Disable built-in NS even if device supports it");
      builder.setUseHardwareNoiseSuppressor(false);
    } else {
      Logging.info(TAG, "Enable built-in NS if device supports it");
      builder.setUseHardwareNoiseSuppressor(true);
    }
    // The 16 kHz rates apply only to internal capture on flagged devices; for example, with
    // external record on, default rates are used even there.
    boolean useLowSampleRate = DeviceCompat.getInstance().shouldUseLowSampleRate() && !useExternalAudioRecord;
    if (useLowSampleRate) {
      Logging.warn(TAG, "use low audio sample rate (16kHz) on " + Build.MODEL);
      builder.setInputSampleRate(16000);
      builder.setOutputSampleRate(16000);
    } else {
      Logging.info(TAG, "use default audio sample rate on " + Build.MODEL);
    }
    return (JavaAudioDeviceModule) builder.createAudioDeviceModule();
  }

  // Releases resources, stops audio playout and records, resets audio mode to previous state.
  public synchronized void stop() {
    Logging.info(TAG, "AudioManager stop");
    // Only a started or running manager can be stopped; stop() from INITIALIZED just logs.
    if (state != AudioManagerState.RUNNING && state != AudioManagerState.STARTED) {
      Logging.error(TAG, "Trying to stop AudioManager in incorrect state: " + state);
      return;
    }
    // resetState sets state to STARTED, so it is set to INITIALIZED afterwards; start() may then
    // run again, while a repeated stop() is refused.
    state = AudioManagerState.UNINITIALIZED;
    // Unregisters the receiver registered in start(), before Bluetooth and audio state are
    // restored.
    unregisterReceiver(wiredHeadsetReceiver);
    bluetoothManager.stop();
    // Restore previously stored audio states.
    resetState();
    state = AudioManagerState.INITIALIZED;
    // Remove listeners.
    audioDeviceModule.setMicrophoneAudioSourceCallback(null);
    audioDeviceModule.setAudioSourceCallback(null);
    microphoneCallback = null;
    audioSourceCallback = null;
    audioDeviceModule.release();
    Logging.info(TAG, "AudioManager stopped");
  }

  /**
   * Puts back the speakerphone, mute and mode values saved in start(), recomputes
   * communicationMode from that mode and stops SCO. Setting STARTED turns off the RUNNING-only
   * behaviour.
   */
  public void resetState() {
    Logging.info(TAG, "resetState");
    state = AudioManagerState.STARTED;
    applySpeakerphone(savedSpeakerphoneOn);
    applyMicrophoneMute(savedMicrophoneMute);
    audioManager.setMode(previousAudioMode);
    communicationMode = previousAudioMode == AudioManager.MODE_IN_COMMUNICATION;
    bluetoothManager.stopScoAudio();
  }

  public void updateAudioDeviceState() {
    Logging.warn(TAG, "updateAudioDeviceState()");
    // When no headset is seen or SCO is going down, Bluetooth device info is refreshed first, so
    // the state reads below are current.
    if (bluetoothManager.getState() == BluetoothState.HEADSET_UNAVAILABLE ||
        bluetoothManager.getState() == BluetoothState.SCO_DISCONNECTING) {
      bluetoothManager.updateDevice();
    }
    Logging.info(TAG, "Bluetooth state : " + bluetoothManager.getState());

    // A wired headset removes the earpiece, and it keeps the speaker only when speakerphone was
    // forced on (setting 1). Without a wired headset, the speaker is always offered.
    Set<QNAudioDevice> newAudioDevices = new HashSet<>();

    if (bluetoothManager.getState() == BluetoothState.SCO_CONNECTED ||
        bluetoothManager.getState() == BluetoothState.SCO_CONNECTING ||
        bluetoothManager.getState() == BluetoothState.HEADSET_AVAILABLE) {
      newAudioDevices.add(QNAudioDevice.BLUETOOTH);
    }

    if (wiredHeadsetConnected) {
      newAudioDevices.add(QNAudioDevice.WIRED_HEADSET);
      if (speakerphoneSetting == 1) {
        newAudioDevices.add(QNAudioDevice.SPEAKER_PHONE);
      }
    } else {
      newAudioDevices.add(QNAudioDevice.SPEAKER_PHONE);
      if (hasEarpiece()) {
        newAudioDevices.add(QNAudioDevice.EARPIECE);
      }
    }

    // From here audioDevices and newAudioDevices are the same set, so the removal below also drops
    // Bluetooth from the published set.
    audioDevices = newAudioDevices;

    // SCO is managed only while RUNNING and when the speaker is not forced on. A pending SCO
    // transition is stopped and refreshed; a present headset starts SCO.
    if (state == AudioManagerState.RUNNING && speakerphoneSetting != 1) {
      boolean hasHeadset = bluetoothManager.getState() == BluetoothState.HEADSET_AVAILABLE;
      boolean needRestart = bluetoothManager.getState() == BluetoothState.SCO_DISCONNECTING || bluetoothManager.getState() == BluetoothState.SCO_CONNECTING;
      if (needRestart) {
        bluetoothManager.stopScoAudio();
        bluetoothManager.updateDevice();
      } else if (hasHeadset) {
        boolean startBtResult = bluetoothManager.startScoAudio();
        if (startBtResult) {
          // On SCO success routing stops here; onScoAudioConnectStateChanged(true) later switches
          // the route to Bluetooth.
          return;
        }
        Logging.debug(TAG, "startScoAudio failed");
        newAudioDevices.remove(QNAudioDevice.BLUETOOTH);
      }
    } else {
      Logging.debug(TAG, "Audio manager state : " + state + " ForceToSpeakerphone : " + (speakerphoneSetting == 1));
    }

    // Priority is forced speaker, then connected Bluetooth still in the set, then wired headset,
    // then earpiece when speaker was forced off, else the default. For example, setting 0 with a
    // wired headset plugged in gives WIRED_HEADSET, because the headset check comes first.
    QNAudioDevice bsDevice = defaultAudioDevice;
    if (speakerphoneSetting == 1) {
      Logging.info(TAG, "use audio route to speakerphone.");
      bsDevice = QNAudioDevice.SPEAKER_PHONE;
    } else {
      if (bluetoothManager.hasBluetoothConnected() && audioDevices.contains(QNAudioDevice.BLUETOOTH)) {
        Logging.info(TAG, "has bluetooth connected.");
        bsDevice = QNAudioDevice.BLUETOOTH;
      } else if (wiredHeadsetConnected) {
        Logging.info(TAG, "has wiredHeadset connected.");
        bsDevice = QNAudioDevice.WIRED_HEADSET;
      } else {
        if (speakerphoneSetting == 0) {
          Logging.info(TAG, "use audio route to earpiece.");
          bsDevice = QNAudioDevice.EARPIECE;
        } else {
          Logging.info(TAG, "use default audio output.");
        }
      }
    }
    setAudioDeviceInternal(bsDevice);
    Logging.info(TAG, "update QNAudioDevice state done");
  }

  /**
   * The device must already be in audioDevices. The speakerphone flag is applied on every call,
   * even when the route is unchanged.
   */
  private void setAudioDeviceInternal(QNAudioDevice newDevice) {
    Logging.debug(TAG, "setAudioDeviceInternal(device=" + newDevice + ")");
    AssertUtils.assertIsTrue(audioDevices.contains(newDevice));

    if (newDevice == QNAudioDevice.NONE) {
      Logging.error(TAG, "Invalid audio device selection");
      return;
    }

    applySpeakerphone(newDevice == QNAudioDevice.SPEAKER_PHONE);

    if (selectedDevice != newDevice) {
      selectedDevice = newDevice;
      if (audioDeviceListener != null) {
        audioDeviceListener.onAudioDeviceChanged(newDevice);
      }
    }
  }

  /**
   * Touches the system setting only when it differs from the wanted value.
   */
  private void applySpeakerphone(boolean on) {
    if (audioManager.isSpeakerphoneOn() != on) {
      audioManager.setSpeakerphoneOn(on);
    }
  }

  private void updateAudioRecordFormat() {
    // Bits per sample are getAudioFormat() times 8; for example, a value of 2 gives 16 bits, with
    // 2 channels when input is stereo, else 1.
    audioRecordFormat = new QNAudioFormat(audioDeviceModule.isUseInputStereo() ? 2 : 1, audioDeviceModule.getInputSamplerate(),
        audioDeviceModule.getAudioFormat() * 8);
    Logging.debug(TAG, "reset audio record format : " + audioRecordFormat.toString());
  }

  /**
   * While Bluetooth SCO is on and neither audio record nor audio track is initialized,
   * keeps a dummy AudioTrack playing silence.
   */
  private void startDummyAudioTrack() {
    // Also skipped on API 29 and below, so the silent track runs only from API 30 with SCO on and
    // no real record or track initialized.
    if (!audioManager.isBluetoothScoOn()
        || Build.VERSION.SDK_INT <= 29 /* Build.VERSION_CODES.Q */
        || audioRecordInitialized
        || audioTrackInitialized) {
      return;
    }
    Logging.debug(TAG, "Create dummy AudioTrack");
    // Takes its rate and channels from audioRecordFormat, which start() must have set.
    final int sampleRate = audioRecordFormat.getSampleRate();
    final int channelNum = audioRecordFormat.getChannels();
    final int channel = channelNum == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
    // The minimum buffer size is also the length of each silent chunk written below.
    final int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT);
    // An existing track is reused, and play() is called again on it.
    if (dummyAudioTrack == null) {
      dummyAudioTrack = new AudioTrack(
          new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
          new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(sampleRate).setChannelMask(channel).build(), bufferSize,
          AudioTrack.MODE_STREAM, 0);
    }
    dummyAudioTrack.play();
    // One background thread per handler; releaseDummyAudioTrack quits its looper and clears it, so
    // a later call creates a new thread.
    if (dummyHandler == null) {
      HandlerThread thread = new HandlerThread("DummyAudioTrack");
      thread.start();
      dummyHandler = new Handler(thread.getLooper());
    }
    final Handler handler = dummyHandler;
    // Writes a zero-filled buffer, which is silence in 16-bit PCM, every 50 ms. The loop ends when
    // the track is null or not playing.
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (dummyAudioTrack == null) {
          return;
        }
        if (dummyAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
          Logging.info(TAG, "Dummy AudioTrack is not playing");
          return;
        }
        byte[] dummyAudio = new byte[bufferSize];
        dummyAudioTrack.write(dummyAudio, 0, dummyAudio.length);
        handler.postDelayed(this, 50);
      }
    });
  }

  private void releaseDummyAudioTrack() {
    if (dummyAudioTrack == null) {
      return;
    }

    Logging.debug(TAG, "Release dummy AudioTrack");
    // stop() is called only on a playing track before release. Quitting the looper then ends any
    // pending write loop.
    if (dummyAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
      dummyAudioTrack.stop();
    }
    dummyAudioTrack.release();
    dummyAudioTrack = null;
    if (dummyHandler != null) {
      dummyHandler.getLooper().quit();
      dummyHandler = null;
    }
  }

  public void setDefaultAudioRouteToSpeakerphone(boolean defaultSpeakerphone) {
    // Falls back to the speaker when the device lacks telephony. For example, false on such a
    // device still gives SPEAKER_PHONE. It takes effect at the next routing pass.
    defaultAudioDevice = (defaultSpeakerphone || !hasEarpiece()) ? QNAudioDevice.SPEAKER_PHONE : QNAudioDevice.EARPIECE;
  }

  public void setSpeakerphoneOn(boolean on) {
    Logging.debug(TAG, "setSpeakerphoneOn " + on);
    // When the system already matches, the setting is not recorded, so speakerphoneSetting keeps
    // its earlier value.
    if (on == audioManager.isSpeakerphoneOn()) {
      Logging.warn(TAG, "Speakerphone is already " + (on ? "on" : "off"));
      return;
    }

    speakerphoneSetting = on ? 1 : 0;
    // Turning on while SCO is active only stops SCO; routing is not recomputed here in that case.
    if (on && audioManager.isBluetoothScoOn()) {
      bluetoothManager.stopScoAudio();
    } else {
      updateAudioDeviceState();
    }
  }

  private void applyMicrophoneMute(boolean on) {
    if (audioManager.isMicrophoneMute() != on) {
      audioManager.setMicrophoneMute(on);
    }
  }

  private boolean hasEarpiece() {
    // Treats telephony support as the sign of an earpiece.
    return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
  }

  private boolean hasWiredHeadset() {
    // Before API 23 it asks the older isWiredHeadsetOn. From API 23 it scans all devices, and only
    // wired headsets and USB devices count.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return audioManager.isWiredHeadsetOn();
    } else {
      final AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
      for (AudioDeviceInfo device : devices) {
        final int type = device.getType();
        if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
          Logging.info(TAG, "mHasWiredHeadset: found wired headset");
          return true;
        } else if (type == AudioDeviceInfo.TYPE_USB_DEVICE) {
          Logging.info(TAG, "mHasWiredHeadset: found USB audio device");
          return true;
        }
      }
      return false;
    }
  }

  private void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    context.registerReceiver(receiver, filter);
  }

  private void unregisterReceiver(BroadcastReceiver receiver) {
    context.unregisterReceiver(receiver);
  }

  /**
   * Service and headset changes rebuild the route. An SCO connect starts the dummy track and
   * forces Bluetooth; an SCO disconnect releases it and rebuilds the route.
   */
  private class BluetoothStateListener implements BluetoothManager.BluetoothEventListener {

    @Override
    public void onServiceConnectStateChanged(boolean connect) {
      Logging.info(TAG, "onServiceConnectStateChanged : " + connect);
      updateAudioDeviceState();
    }

    @Override
    public void onBluetoothHeadsetConnectStateChanged(boolean connect) {
      Logging.info(TAG, "onBluetoothHeadsetConnectStateChanged : " + connect);
      updateAudioDeviceState();
    }

    @Override
    public void onScoAudioConnectStateChanged(boolean connect) {
      Logging.info(TAG, "onScoAudioConnectStateChanged : " + connect);
      if (connect) {
        startDummyAudioTrack();
        // Added before setAudioDeviceInternal so its membership assertion holds.
        audioDevices.add(QNAudioDevice.BLUETOOTH);
        if (QNAudioDevice.BLUETOOTH != selectedDevice) {
          setAudioDeviceInternal(QNAudioDevice.BLUETOOTH);
        }
      } else {
        releaseDummyAudioTrack();
        updateAudioDeviceState();
      }
    }
  }

  /**
   * Delivers each frame with the cached record format. Rewinding after every listener lets each
   * one read from the start of the buffer.
   */
  private class SourceFrameCallback implements JavaAudioDeviceModule.AudioSourceCallback {
    private final List<QNAudioFrameListener> frameListeners = new ArrayList<>();

    void removeListener(QNAudioFrameListener listener) {
      synchronized (sourceLock) {
        frameListeners.remove(listener);
      }
    }

    @Override
    public void onAudioSourceAvailable(ByteBuffer originBuffer, int size, long timestampNs) {
      synchronized (sourceLock) {
        // read from start
        originBuffer.rewind();
        // callback original audio samples
        for (QNAudioFrameListener listener : frameListeners) {
          listener.onAudioFrameAvailable(originBuffer, size, audioRecordFormat.getBitsPerSample(), audioRecordFormat.getSampleRate(),
              audioRecordFormat.getChannels());
          originBuffer.rewind();
        }
      }
    }
  }

  /**
   * Passes through the format values supplied by the module. playLock is shared with add and
   * remove, so the list cannot change during delivery.
   */
  private class PlayDataCallback implements JavaAudioDeviceModule.AudioDataCallback {
    private final List<QNAudioFrameListener> frameListeners = new ArrayList<>();

    void addListener(QNAudioFrameListener listener) {
      synchronized (playLock) {
        frameListeners.add(listener);
      }
    }

    void removeListener(QNAudioFrameListener listener) {
      synchronized (playLock) {
        frameListeners.remove(listener);
      }
    }

    @Override
    public void onAudioDataAvailable(ByteBuffer audioData, int samblesCount, int sampleBitsCount, int sampleRate, int channelCount,
        long presentationTimeNs) {
      // callback play data
      synchronized (playLock) {
        for (QNAudioFrameListener listener : frameListeners) {
          listener.onAudioFrameAvailable(audioData, samblesCount, sampleBitsCount, sampleRate, channelCount);
          audioData.rewind();
        }
      }
    }
  }

  /**
   * Scales microphone samples in place, hands them to listeners, then measures a level for
   * getMicrophoneVolume. The add and remove methods rely on callers holding sourceLock.
   */
  private class MicrophoneSourceCallback implements JavaAudioDeviceModule.AudioSourceCallback {
    private final List<QNAudioFrameListener> frameListeners = new ArrayList<>();
    private QNTrack track;
    private double volumeScale = 1;
    private volatile double volume = 1;
    private QNAudioVolumeCallback volumeCallback;

    void addListener(QNAudioFrameListener listener) {
      frameListeners.add(listener);
    }

    void removeListener(QNAudioFrameListener listener) {
      frameListeners.remove(listener);
    }

    void setVolumeScale(double scale) {
      volumeScale = scale;
    }

    double getVolume() {
      return volume;
    }

    @Override
    public void onAudioSourceAvailable(ByteBuffer originBuffer, int size, long timestampNs) {
      synchronized (sourceLock) {
        // read from start
        originBuffer.rewind();
        // change volume and callback processed audio samples
        if (volumeScale < 0.99f || volumeScale > 1.0f) {
          AudioUtils.adjustVolume(originBuffer, size, volumeScale);
          originBuffer.rewind();
        }
        for (QNAudioFrameListener listener : frameListeners) {
          listener.onAudioFrameAvailable(originBuffer, size, audioRecordFormat.getBitsPerSample(), audioRecordFormat.getSampleRate(),
              audioRecordFormat.getChannels());
          originBuffer.rewind();
        }
        // compute the normalized volume level
        byte[] buffer = new byte[size];
        originBuffer.get(buffer, 0, size);
        volume = AudioUtils.calculateVolumeLevel(buffer) / 39.11730073691797;
        originBuffer.rewind();
        // callback volume
        if (volumeCallback != null) {
          volumeCallback.onVolumeChanged(track, volume);
        }
      }
    }
  }

  /**
   * Forwards record failures to the app listener, if one is set, and always reports them to
   * EventReporter. Start errors and runtime errors share one code.
   */
  private class MicrophoneErrorCallback implements JavaAudioDeviceModule.AudioRecordErrorCallback {
    private QNMicrophoneEventListener errorListener;

    public void setErrorListener(QNMicrophoneEventListener listener) {
      this.errorListener = listener;
    }

    @Override
    public void onWebRtcAudioRecordInitError(String errorMessage) {
      if (errorListener != null) {
        errorListener.onError(23006, errorMessage);
      }
      EventReporter.getInstance().reportAudioRecordError("audio_record_init_error", errorMessage);
    }

    @Override
    public void onWebRtcAudioRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode, String errorMessage) {
      if (errorListener != null) {
        errorListener.onError(23007, errorMessage);
      }
      EventReporter.getInstance().reportAudioRecordError("audio_record_start_error", errorMessage);
    }

    @Override
    public void onWebRtcAudioRecordError(String errorMessage) {
      if (errorListener != null) {
        errorListener.onError(23007, errorMessage);
      }
      EventReporter.getInstance().reportAudioRecordError("audio_record_error", errorMessage);
    }
  }

  /**
   * Once real recording is initialized, the silent track is released. When recording is released,
   * startDummyAudioTrack may start the track again, subject to its own checks.
   */
  private class RecordEventListener implements JavaAudioDeviceModule.AudioRecordEventListener {

    @Override
    public void onWebRtcAudioRecordInitDone() {
      Logging.info(TAG, "onWebRtcAudioRecordInitDone");
      audioRecordInitialized = true;
      releaseDummyAudioTrack();
    }

    @Override
    public void onWebRtcAudioRecordReleased() {
      Logging.info(TAG, "onWebRtcAudioRecordReleased");
      audioRecordInitialized = false;
      startDummyAudioTrack();
    }
  }

  /**
   * Same handling as RecordEventListener, applied to playout.
   */
  private class TrackEventListener implements JavaAudioDeviceModule.AudioTrackEventListener {

    @Override
    public void onWebRtcAudioTrackInitDone() {
      Logging.info(TAG, "onWebRtcAudioTrackInitDone");
      audioTrackInitialized = true;
      releaseDummyAudioTrack();
    }

    @Override
    public void onWebRtcAudioTrackReleased() {
      Logging.info(TAG, "onWebRtcAudioTrackReleased");
      audioTrackInitialized = false;
      startDummyAudioTrack();
    }
  }

  /**
   * Playout errors are only reported to EventReporter; no app listener is told.
   */
  private class TrackErrorCallback implements JavaAudioDeviceModule.AudioTrackErrorCallback {
    @Override
    public void onWebRtcAudioTrackInitError(String errorMessage) {
      EventReporter.getInstance().reportAudioPlayoutError("audio_playout_init_error", errorMessage);
    }

    @Override
    public void onWebRtcAudioTrackStartError(JavaAudioDeviceModule.AudioTrackStartErrorCode errorCode, String errorMessage) {
      EventReporter.getInstance().reportAudioPlayoutError("audio_playout_start_error", errorMessage);
    }

    @Override
    public void onWebRtcAudioTrackError(String errorMessage) {
      EventReporter.getInstance().reportAudioPlayoutError("audio_playout_error", errorMessage);
    }
  }

  private class WiredHeadsetReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      Logging.info(TAG, "WiredHeadsetReceiver - onReceive()");
      // An intent without the "state" extra counts as unplugged. Routing is rebuilt only when the
      // plug state changes.
      boolean newDeviceConnected = intent.getIntExtra("state", 0) == 1;
      if (wiredHeadsetConnected != newDeviceConnected) {
        wiredHeadsetConnected = newDeviceConnected;
        updateAudioDeviceState();
      }
    }
  }
}
