/*
 * Owns the platform audio path for an RTC session: start() builds a WebRTC JavaAudioDeviceModule,
 * attaches capture, external-source and playback callbacks that fan PCM buffers out to registered
 * listeners, and saves then overrides the AudioManager mode, speaker and mute state. stop()
 * restores that state and releases the module. The output route is chosen by
 * updateAudioDeviceState(), which start(), the wired-headset receiver and the callback handed to
 * AudioRouter all invoke; it rebuilds the set of usable devices from Bluetooth SCO state,
 * wired-headset presence and telephony support, then applies the choice through setAudioDevice().
 * Audio callbacks run under microphoneLock or playLock, while start(), stop() and
 * pushExternalAudioFrame() share the instance monitor.
 */
package com.qiniu.droid.rtc.renderer.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;

import com.qiniu.droid.rtc.QNAudioFormat;
import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNAudioVolumeCallback;
import com.qiniu.droid.rtc.QNMicrophoneEventListener;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNTrack;
import com.qiniu.droid.rtc.util.RtcConfig;
import com.qiniu.droid.rtc.util.RtcLog;
import com.qiniu.droid.rtc.util.SystemUtils;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.model.QNAudioDevice;
import com.qiniu.droid.rtc.qos.PlatformEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * The callbacks are inner classes, so they read audioFormat and the locks of the enclosing manager
 * directly.
 */
public final class AudioDeviceManager {

    /**
     * The constructor moves to INITIALIZED, start() to RUNNING and stop() back to INITIALIZED, so
     * UNINITIALIZED is only the value before construction finishes.
     */
    public enum ManagerState {
        UNINITIALIZED, INITIALIZED, RUNNING
    }

    private final Context context;

    /**
     * Guards the listener lists of microphoneCallback and audioSourceCallback and the gain and
     * volume work on capture buffers, so listeners are never added or removed mid-dispatch.
     */
    public final Object microphoneLock = new Object();
    /**
     * Held while PlayDataCallback hands playback buffers to its listeners.
     */
    public final Object playLock = new Object();

    /**
     * start(), stop() and updateAudioDeviceState() read and drive its state, adapter and profile
     * fields directly.
     */
    public final AudioRouter bluetooth;
    public AudioManager audioManager;
    public JavaAudioDeviceModule audioDeviceModule;
    /**
     * Route last applied by setAudioDevice(); start() resets it to NONE.
     */
    public QNAudioDevice currentDevice;
    /**
     * Notified through onAudioRouteChanged only when setAudioDevice() actually changes
     * currentDevice.
     */
    public AudioRouteListener deviceListener = null;
    /**
     * These callbacks are created anew on each start(); stop() sets microphoneCallback and
     * audioSourceCallback to null, so the listener methods do nothing until the next start().
     */
    public MicrophoneCallback microphoneCallback;
    public PlayDataCallback playDataCallback;
    public AudioSourceFrameCallback audioSourceCallback;
    public AudioRecordErrorHandler recordErrorHandler;

    private ManagerState state = ManagerState.UNINITIALIZED;

    /**
     * Set by start() and WiredHeadsetReceiver, and read by updateAudioDeviceState() to prefer the
     * wired route.
     */
    boolean hasWiredHeadset;
    /**
     * Captured in start() and restored in stop().
     */
    private int savedAudioMode = AudioManager.MODE_INVALID;
    /**
     * Routes found usable by the last updateAudioDeviceState(); setAudioDevice() requires its
     * argument to be a member.
     */
    private Set<QNAudioDevice> availableDevices = new HashSet<>();
    /**
     * Route used when Bluetooth SCO is not connected and no wired headset is present.
     */
    private QNAudioDevice preferredDevice = QNAudioDevice.SPEAKER_PHONE;

    private BroadcastReceiver wiredHeadsetReceiver;
    private boolean savedSpeakerphoneOn = false;
    private boolean savedMicMute = false;

    /**
     * Read only in start(): true selects MODE_IN_COMMUNICATION, the VOICE_COMMUNICATION source and
     * communication mode in the module, false selects MODE_NORMAL and the MIC source, so a change
     * takes effect at the next start().
     */
    public boolean communicationMode = true;

    /**
     * Both flags start false and have no setter here, so start() asks the module for hardware AEC
     * and NS whenever the device offers them.
     */
    private boolean disableAec = false;
    private boolean disableNs = false;
    /**
     * When true, the 16 kHz forcing in start() and the early return in setInputAudioParams() are
     * skipped, and frames pushed through pushExternalAudioFrame() feed the module.
     */
    private boolean externalAudioRecord;
    /**
     * Capture format passed to frame listeners; rebuilt from the module after it is created and
     * after setInputAudioParams().
     */
    public QNAudioFormat audioFormat;

    /**
     * Touches no audio hardware and registers nothing; that waits for start().
     */
    public AudioDeviceManager(Context context, QNRTCSetting setting) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.bluetooth = new AudioRouter(context, this::updateAudioDeviceState);
        if (setting != null) {
            // A null setting keeps SPEAKER_PHONE, and a device without telephony always gets
            // SPEAKER_PHONE, because EARPIECE never enters the available set there and
            // setAudioDevice() checks membership.
            this.preferredDevice = (setting.isDefaultAudioRouteToSpeakerphone() || !hasTelephony()) ? QNAudioDevice.SPEAKER_PHONE : QNAudioDevice.EARPIECE;
        }
        this.wiredHeadsetReceiver = new WiredHeadsetReceiver();
        this.state = ManagerState.INITIALIZED;
        RtcLog.info("Default QNAudioDevice: " + preferredDevice);
    }

    /**
     * Capture callback: scales the buffer in place by gain, hands it to each listener, then
     * derives a volume level from the same bytes and reports it.
     */
    public final class MicrophoneCallback implements JavaAudioDeviceModule.AudioSourceCallback {

        final List<QNAudioFrameListener> listeners = new ArrayList<>();
        private QNAudioVolumeCallback volumeCallback;
        private QNTrack track;
        /**
         * Linear multiplier for each 16-bit sample; any value from 0.99 to 1.0 skips the scaling
         * loop entirely.
         */
        public double gain = 1.0;
        /**
         * Volatile so other threads can read the latest level without taking microphoneLock.
         */
        public volatile double volume = 1.0;

        private MicrophoneCallback() {
        }

        @Override
        public void onAudioSourceAvailable(ByteBuffer byteBuffer, int capacityInBytes, long nanos) {
            synchronized (microphoneLock) {
                // Rewound so listeners and the copy below read from position 0 wherever the
                // producer left it.
                byteBuffer.rewind();
                if (gain < 0.99f || gain > 1.0) {
                    double g = gain;
                    ByteBuffer buf = byteBuffer;
                    ByteOrder oldOrder = buf.order();
                    // Absolute 16-bit reads and writes use native order, and the caller's order is
                    // put back afterwards.
                    buf.order(ByteOrder.nativeOrder());
                    for (int i = 0; i < capacityInBytes; i += 2) {
                        // The product is clamped to 16 bits, e.g. a sample of 20000 with gain 2.0
                        // gives 40000 and is stored as 32767, while -20000 gives -40000 and is
                        // stored as -32768.
                        int a = (int) (buf.getShort(i) * g);
                        if (a < -0x8000) {
                            a = -0x8000;
                        } else if (a > 0x7fff) {
                            a = 0x7fff;
                        }
                        buf.putShort(i, (short) a);
                    }
                    buf.order(oldOrder);
                    byteBuffer.rewind();
                }
                // Listeners see the gain-adjusted samples, and the rewind after each call hands
                // the next listener the buffer from its start even if the previous one consumed
                // it.
                for (QNAudioFrameListener listener : listeners) {
                    listener.onAudioFrameAvailable(byteBuffer, capacityInBytes, audioFormat.getBitsPerSample(), audioFormat.getSampleRate(), audioFormat.getChannels());
                    byteBuffer.rewind();
                }

                // The samples are copied out so the volume pass reads them without touching the
                // buffer's contents; the rewind below then resets its position.
                byte[] buffer = new byte[capacityInBytes];
                byteBuffer.get(buffer, 0, capacityInBytes);
                double sum = 0.0;
                for (int i=0; i<buffer.length; i+=2) {
                    // Samples are assembled low byte first into 0..65535, and values from 32768 up
                    // are negative samples folded to a magnitude, e.g. 0x8000 becomes 32767.
                    int sample = ((buffer[i] & 0xFF) | (buffer[i+1] & 0xFF) << 8);
                    if (sample >= 32768) {
                        sample = 65535 - sample;
                    }
                    sum += Math.abs(sample);
                }
                // The magnitude sum is divided by the byte count and by 2, compressed with
                // 10*log10(1+x) and scaled. Silence gives 0, while two samples of magnitude 100 in
                // 4 bytes give 200/4/2 = 25, 10*log10(26) ≈ 14.15 and a volume of about 0.36.
                volume = (10 * Math.log10(1d + sum / buffer.length / 2)) / 39.11730073691797d;
                byteBuffer.rewind();
                if (volumeCallback != null) {
                    volumeCallback.onVolumeChanged(track, volume);
                }
            }
        }
    }

    /**
     * Playback callback: hands each rendered buffer to every listener with the format the module
     * supplies, rewinding between listeners.
     */
    public final class PlayDataCallback implements JavaAudioDeviceModule.AudioDataCallback {
        public final List<QNAudioFrameListener> listeners = new ArrayList<>();

        private PlayDataCallback() {
        }

        @Override
        public void onAudioDataAvailable(ByteBuffer data, int bufferSizeInBytes, int bitsPerSample, int sampleRate, int numberOfChannels, long nanos) {
            synchronized (playLock) {
                for (QNAudioFrameListener listener : listeners) {
                    listener.onAudioFrameAvailable(data, bufferSizeInBytes, bitsPerSample, sampleRate, numberOfChannels);
                    data.rewind();
                }
            }
        }
    }

    /**
     * Registered through setAudioSourceCallback; unlike MicrophoneCallback it applies no gain and
     * computes no volume, and only relays buffers with the current audioFormat.
     */
    public final class AudioSourceFrameCallback implements JavaAudioDeviceModule.AudioSourceCallback {

        public final List<QNAudioFrameListener> listeners = new ArrayList<>();

        private AudioSourceFrameCallback() {
        }

        @Override
        public void onAudioSourceAvailable(ByteBuffer data, int bufferSizeInBytes, long nanos) {
            // Shares microphoneLock with MicrophoneCallback, so the two capture dispatches never
            // run at the same time.
            synchronized (microphoneLock) {
                data.rewind();
                for (QNAudioFrameListener listener : listeners) {
                    listener.onAudioFrameAvailable(data, bufferSizeInBytes, audioFormat.getBitsPerSample(), audioFormat.getSampleRate(), audioFormat.getChannels());
                    data.rewind();
                }
            }
        }
    }

    /**
     * Logs each capture failure, tells errorListener if one is set, and reports the same code to
     * the native layer; init errors use 23006, while start and runtime errors both use 23007.
     */
    public final class AudioRecordErrorHandler implements JavaAudioDeviceModule.AudioRecordErrorCallback {

        public QNMicrophoneEventListener errorListener;

        private AudioRecordErrorHandler() {
        }

        @Override
        public void onWebRtcAudioRecordInitError(String s) {
            RtcLog.error("Audio record init error : " + s);
            if (errorListener != null) {
                errorListener.onError(23006, s);
            }
            QNRTCNative.reportPlatformError(new PlatformEvent.EventSDKError(23006, s));
        }

        @Override
        public void onWebRtcAudioRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode, String s) {
            RtcLog.error("Audio record start error : [" + errorCode + ", " + s + "]");
            if (errorListener != null) {
                errorListener.onError(23007, s);
            }
            QNRTCNative.reportPlatformError(new PlatformEvent.EventSDKError(23007, s));
        }

        @Override
        public void onWebRtcAudioRecordError(String s) {
            RtcLog.error("Audio record  error : " + s);
            if (errorListener != null) {
                errorListener.onError(23007, s);
            }
            QNRTCNative.reportPlatformError(new PlatformEvent.EventSDKError(23007, s));
        }
    }

    /**
     * Playback failures are only logged, with no listener and no native report.
     */
    final class AudioTrackErrorHandler implements JavaAudioDeviceModule.AudioTrackErrorCallback {

        private AudioTrackErrorHandler() {
        }

        @Override
        public void onWebRtcAudioTrackInitError(String s) {
            RtcLog.error("Audio track init error : " + s);
        }

        @Override
        public void onWebRtcAudioTrackStartError(JavaAudioDeviceModule.AudioTrackStartErrorCode errorCode, String s) {
            RtcLog.error("Audio track start error : [" + errorCode + ", " + s + "]");
        }

        @Override
        public void onWebRtcAudioTrackError(String s) {
            RtcLog.error("Audio track error : " + s);
        }
    }

    /**
     * Stored for the next start() and, when a module already exists, applied to it at once.
     */
    public final void setExternalAudioRecord(boolean enable) {
        externalAudioRecord = enable;
        if (null != audioDeviceModule) {
            audioDeviceModule.enableExternalAudioRecord(externalAudioRecord);
        }
    }

    public final void setInputAudioParams(int sampleRate, int channels) {
        // On models flagged by RtcConfig, requested params are ignored unless capture is external,
        // which keeps the 16 kHz rates set in start().
        if (RtcConfig.getInstance().isAudioSampleRateSupported() && !externalAudioRecord) {
            RtcLog.warn("Should use low audio sample rate (16kHz) on " + Build.MODEL);
            return;
        }
        if (null != audioDeviceModule) {
            // audioFormat is rebuilt so listeners see the new rate and channel count; with no
            // module the call does nothing and nothing is remembered.
            audioDeviceModule.setInputAudioParams(sampleRate, channels);
            resetAudioRecordFormat();
        }
    }

    /**
     * Builds the module, wires the callbacks, takes over AudioManager state, brings up Bluetooth
     * routing, selects the first route, then listens for wired headsets.
     */
    public final synchronized void start() {
        if (state == ManagerState.UNINITIALIZED) {
            RtcLog.error("Error: please initialize first");
            return;
        }
        if (state == ManagerState.RUNNING) {
            RtcLog.error("AudioManager is already active");
            return;
        }
        RtcLog.debug("AudioManager starting...");

        // A fresh handler is made on each start, so its errorListener is null again after every
        // restart.
        recordErrorHandler = new AudioRecordErrorHandler();
        JavaAudioDeviceModule.Builder adBuilder = JavaAudioDeviceModule.builder(context)
                .setUseCommunicationMode(communicationMode)
                .setAudioSource(communicationMode ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC)
                .setAudioRecordErrorCallback(recordErrorHandler)
                .setAudioTrackErrorCallback(new AudioTrackErrorHandler());
        if (disableAec) {
            RtcLog.warn("Disable built-in AEC even if device supports it");
            adBuilder.setUseHardwareAcousticEchoCanceler(false);
        } else {
            RtcLog.debug("Enable built-in AEC if device supports it");
            adBuilder.setUseHardwareAcousticEchoCanceler(true);
        }
        if (disableNs) {
            RtcLog.warn("Disable built-in NS even if device supports it");
            adBuilder.setUseHardwareNoiseSuppressor(false);
        } else {
            RtcLog.debug("Enable built-in NS if device supports it");
            adBuilder.setUseHardwareNoiseSuppressor(true);
        }
        if (RtcConfig.getInstance().isAudioSampleRateSupported() && !externalAudioRecord) {
            RtcLog.warn("use low audio sample rate (16kHz) on " + Build.MODEL);
            // Both directions are forced to 16 kHz on flagged models unless capture is external.
            adBuilder.setInputSampleRate(16000);
            adBuilder.setOutputSampleRate(16000);
        } else {
            RtcLog.debug("use default audio sample rate on " + Build.MODEL);
        }
        audioDeviceModule = (JavaAudioDeviceModule) adBuilder.createAudioDeviceModule();
        // Must follow module creation, because audioFormat reads the module's input settings and
        // the callbacks below depend on it.
        resetAudioRecordFormat();
        audioDeviceModule.enableExternalAudioRecord(externalAudioRecord);
        // The callbacks exist before state becomes RUNNING, so listeners added once start()
        // returns land on live lists.
        microphoneCallback = new MicrophoneCallback();
        audioDeviceModule.setMicrophoneAudioSourceCallback(microphoneCallback);
        audioSourceCallback = new AudioSourceFrameCallback();
        audioDeviceModule.setAudioSourceCallback(audioSourceCallback);
        playDataCallback = new PlayDataCallback();
        audioDeviceModule.setPlayDataCallback(playDataCallback);
        state = ManagerState.RUNNING;

        this.hasWiredHeadset = detectWiredHeadset();
        // NONE never equals a selectable device, so the first updateAudioDeviceState() always
        // selects and announces a device.
        this.currentDevice = QNAudioDevice.NONE;

        // Store current audio state so it can be restored in stop().
        savedAudioMode = audioManager.getMode();
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        savedMicMute = audioManager.isMicrophoneMute();

        // The mode is changed only after the old values are saved, and the microphone is then
        // unmuted for capture.
        audioManager.setMode(communicationMode ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
        setMicrophoneMute(false);

        // Emptied so the first updateAudioDeviceState() treats its non-empty set as a change.
        availableDevices.clear();

        // Start Bluetooth headset handling.
        RtcLog.info("start...");
        Context btContext = bluetooth.context;
        // A missing permission, a router that is not UNINITIALIZED, no adapter, SCO unavailable
        // off call or a failed profile proxy request each skip Bluetooth setup without failing
        // start(). When the router stays UNINITIALIZED, no BLUETOOTH route is offered.
        boolean hasBluetoothPermission = btContext != null
                && btContext.checkPermission("android.permission.BLUETOOTH", android.os.Process.myPid(),
                android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        if (!hasBluetoothPermission) {
            RtcLog.error("Process (pid=" + android.os.Process.myPid() + ") lacks BLUETOOTH permission");
        } else if (bluetooth.state != AudioRouteState.UNINITIALIZED) {
            RtcLog.error("Invalid BT state");
        } else {
            // Resets the per-session Bluetooth fields and the SCO attempt count before a new
            // session.
            bluetooth.headsetProfile = null;
            bluetooth.connectedDevice = null;
            bluetooth.scoAttempts = 0;
            bluetooth.adapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetooth.adapter == null) {
                RtcLog.error("Device does not support Bluetooth");
            } else if (!bluetooth.audioManager.isBluetoothScoAvailableOffCall()) {
                RtcLog.error("Bluetooth SCO audio is not available off call");
            } else if (!bluetooth.adapter.getProfileProxy(bluetooth.context, bluetooth.serviceListener, BluetoothProfile.HEADSET)) {
                RtcLog.error("BluetoothAdapter.getProfileProxy(HEADSET) failed");
            } else {
                IntentFilter btFilter = new IntentFilter();
                btFilter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
                btFilter.addAction("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED");
                bluetooth.context.registerReceiver(bluetooth.receiver, btFilter);
                // HEADSET_UNAVAILABLE is what makes the next updateAudioDeviceState() call
                // startSco().
                bluetooth.state = AudioRouteState.HEADSET_UNAVAILABLE;
                RtcLog.info("start done: BT state=" + bluetooth.state);
            }
        }

        // Selects the initial route; since currentDevice is NONE and every candidate differs from
        // it, setAudioDevice() is always reached here.
        updateAudioDeviceState();

        // Register receiver for broadcast intents related to adding/removing a
        // wired headset (Intent.ACTION_HEADSET_PLUG).
        context.registerReceiver(wiredHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        RtcLog.debug("AudioManager started");
    }

    /**
     * Stops and closes all components related to QNAudioDevice handling. Requires
     * start() to be called again in order to restart QNAudioDevice support.
     */
    public final synchronized void stop() {
        RtcLog.debug("AudioManager stop");
        // stop() before start(), or a second stop(), only logs.
        if (state != ManagerState.RUNNING) {
            RtcLog.error("Trying to stop AudioManager in incorrect state: " + state);
            return;
        }
        // Marked INITIALIZED first, so pushExternalAudioFrame, which holds the same monitor,
        // stops feeding the module before it is released, and start() may run again later.
        state = ManagerState.INITIALIZED;

        // Unregister receiver for broadcast intents related to wired headset.
        context.unregisterReceiver(wiredHeadsetReceiver);

        // Stop Bluetooth headset handling.
        RtcLog.info("stop: BT state=" + bluetooth.state);
        // Bluetooth teardown mirrors start(): the receiver, profile proxy and adapter are released
        // only if start() moved the router out of UNINITIALIZED, which leaves it ready for another
        // start().
        if (bluetooth.adapter != null) {
            bluetooth.stopSco();
            if (bluetooth.state != AudioRouteState.UNINITIALIZED) {
                bluetooth.context.unregisterReceiver(bluetooth.receiver);
                bluetooth.cleanup();
                if (bluetooth.headsetProfile != null) {
                    bluetooth.adapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetooth.headsetProfile);
                    bluetooth.headsetProfile = null;
                }
                bluetooth.adapter = null;
                bluetooth.connectedDevice = null;
                bluetooth.state = AudioRouteState.UNINITIALIZED;
                RtcLog.info("stop done: BT state=" + bluetooth.state);
            }
        }

        // Restore previously stored audio states.
        setSpeakerphone(savedSpeakerphoneOn);
        setMicrophoneMute(savedMicMute);
        audioManager.setMode(savedAudioMode);

        // The capture callbacks are detached before release, so the module stops calling into
        // objects about to be dropped.
        audioDeviceModule.setMicrophoneAudioSourceCallback(null);
        audioDeviceModule.setAudioSourceCallback(null);

        microphoneCallback = null;
        audioSourceCallback = null;

        // The released module stays referenced until start() replaces it with a new one.
        audioDeviceModule.release();
        RtcLog.debug("AudioManager stopped");
    }

    /**
     * Runs under microphoneLock so the list never changes during dispatch; before start() or after
     * stop() the listener is dropped, not kept for later.
     */
    public final void addAudioFrameListener(QNAudioFrameListener listener) {
        synchronized (microphoneLock) {
            if (microphoneCallback != null) {
                microphoneCallback.listeners.add(listener);
            }
        }
    }

    /**
     * Same lock and the same no-op rule as addAudioFrameListener().
     */
    public final void removeAudioFrameListener(QNAudioFrameListener listener) {
        synchronized (microphoneLock) {
            if (microphoneCallback != null) {
                microphoneCallback.listeners.remove(listener);
            }
        }
    }

    /**
     * Holds the monitor used by start() and stop(), so a frame either reaches a live module or is
     * dropped when not RUNNING.
     */
    public final synchronized void pushExternalAudioFrame(byte[] data) {
        if (state == ManagerState.RUNNING) {
            audioDeviceModule.inputExternalAudioFrame(data);
        }
    }

    private void setAudioDevice(QNAudioDevice device) {
        RtcLog.info("setAudioDeviceInternal(device=" + device + ")");
        // The requested device must be in the set built by updateAudioDeviceState(). NONE is
        // refused even when checked.
        SystemUtils.checkCondition(availableDevices.contains(device));
        if (device == QNAudioDevice.NONE) {
            RtcLog.error("Invalid audio device selection");
            return;
        }
        // Only SPEAKER_PHONE turns the speaker on; every other route turns it off.
        setSpeakerphone(device == QNAudioDevice.SPEAKER_PHONE);
        // The listener hears only real changes, but the speaker setting is reapplied on every
        // call.
        if (currentDevice != device) {
            currentDevice = device;
            if (deviceListener != null) {
                deviceListener.onAudioRouteChanged(device);
            }
        }
    }

    /**
     * Writes to AudioManager only when the value differs; setMicrophoneMute() follows the same
     * rule.
     */
    public final void setSpeakerphone(boolean enable) {
        boolean enabled = audioManager.isSpeakerphoneOn();
        if (enabled != enable) {
            audioManager.setSpeakerphoneOn(enable);
        }
    }

    private void resetAudioRecordFormat() {
        // Channels come from the stereo flag (2 or 1), and bits per sample are the module's format
        // size times 8, e.g. a value of 2 gives 16.
        audioFormat = new QNAudioFormat(audioDeviceModule.isUseInputStereo() ? 2 : 1, audioDeviceModule.getInputSamplerate(), audioDeviceModule.getAudioFormat() * 8);
        RtcLog.info("reset audio record format : " + audioFormat.toString());
    }

    private void setMicrophoneMute(boolean on) {
        boolean mute = audioManager.isMicrophoneMute();
        if (mute != on) {
            audioManager.setMicrophoneMute(on);
        }
    }

    private boolean hasTelephony() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Handles ACTION_HEADSET_PLUG broadcasts; registered in start() and unregistered in stop().
     */
    final class WiredHeadsetReceiver extends BroadcastReceiver {

        private WiredHeadsetReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            RtcLog.debug("WiredHeadsetReceiver - onReceive()");
            // Only state 1 counts as plugged, and a missing extra defaults to 0, so it reads as
            // unplugged; routing is recomputed only when the flag flips.
            int state = intent.getIntExtra("state", 0);
            boolean hasHeadset = (state == 1);
            if (hasWiredHeadset != hasHeadset) {
                hasWiredHeadset = hasHeadset;
                updateAudioDeviceState();
            }
        }
    }

    /**
     * Updates list of possible audio devices and make new device selection.
     */
    public final void updateAudioDeviceState() {
        RtcLog.warn("updateAudioDeviceState()");
        // A headset without SCO, or a link being torn down, gets an SCO start attempt first, so
        // the checks below see the resulting state.
        if (bluetooth.state == AudioRouteState.HEADSET_UNAVAILABLE || bluetooth.state == AudioRouteState.SCO_DISCONNECTING) {
            bluetooth.startSco();
        }

        // Update the set of available audio devices.
        Set<QNAudioDevice> newAudioDevices = new HashSet<>();
        // BLUETOOTH is usable while a headset is available, SCO is connecting or SCO is connected.
        if (bluetooth.state == AudioRouteState.SCO_CONNECTED
                || bluetooth.state == AudioRouteState.SCO_CONNECTING
                || bluetooth.state == AudioRouteState.HEADSET_AVAILABLE) {
            newAudioDevices.add(QNAudioDevice.BLUETOOTH);
        }
        if (hasWiredHeadset) {
            newAudioDevices.add(QNAudioDevice.WIRED_HEADSET);
        } else {
            // No wired headset, hence the audio-device list can contain speaker
            // phone (on a tablet), or speaker phone and earpiece (on mobile phone).
            newAudioDevices.add(QNAudioDevice.SPEAKER_PHONE);
            if (hasTelephony()) {
                newAudioDevices.add(QNAudioDevice.EARPIECE);
            }
        }
        // Compared with the previous set, so reselection is forced even when the chosen device
        // stays the same, e.g. when the earpiece appears or disappears.
        boolean audioDeviceSetUpdated = !availableDevices.equals(newAudioDevices);
        availableDevices = newAudioDevices;
        // A connecting or disconnecting link is restarted with stopSco() then startSco(); a merely
        // available headset whose SCO is reported unavailable is dropped from the set, which
        // counts as a change.
        boolean stopBluetoothSco = bluetooth.state == AudioRouteState.HEADSET_AVAILABLE;
        boolean needRestartBluetoothSco = bluetooth.state == AudioRouteState.SCO_DISCONNECTING
                || bluetooth.state == AudioRouteState.SCO_CONNECTING;
        if (needRestartBluetoothSco) {
            bluetooth.stopSco();
            bluetooth.startSco();
        } else if (stopBluetoothSco && !bluetooth.isScoAvailable()) {
            availableDevices.remove(QNAudioDevice.BLUETOOTH);
            audioDeviceSetUpdated = true;
        }
        // Priority is connected SCO, then wired headset, then preferredDevice; with SCO connected
        // and a wired headset plugged in, BLUETOOTH wins.
        QNAudioDevice newAudioDevice = preferredDevice;
        if (bluetooth.state == AudioRouteState.SCO_CONNECTED) {
            RtcLog.debug("has bluetooth sco connected.");
            newAudioDevice = QNAudioDevice.BLUETOOTH;
        } else if (hasWiredHeadset) {
            // If a wired headset is connected, but Bluetooth is not, then wired headset is used as
            // audio device.
            RtcLog.debug("has wiredHeadset connected.");
            newAudioDevice = QNAudioDevice.WIRED_HEADSET;
        } else {
            // default audio device.
            RtcLog.debug("use default audio output.");
        }
        // Switch to new device but only if there has been any changes.
        if (newAudioDevice != currentDevice || audioDeviceSetUpdated) {
            setAudioDevice(newAudioDevice);
        }

        RtcLog.debug("update QNAudioDevice state done");
    }

    /**
     * Initial probe used by start(); after that, WiredHeadsetReceiver keeps hasWiredHeadset
     * current.
     */
    private boolean detectWiredHeadset() {
        // Before API 23 only the isWiredHeadsetOn() flag is consulted; from 23 on the device list
        // is scanned, and a USB audio device also counts as a wired headset.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return audioManager.isWiredHeadsetOn();
        } else {
            final AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
            for (AudioDeviceInfo device : devices) {
                final int type = device.getType();
                if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    RtcLog.debug("mHasWiredHeadset: found wired headset");
                    return true;
                } else if (type == AudioDeviceInfo.TYPE_USB_DEVICE) {
                    RtcLog.debug("mHasWiredHeadset: found USB audio device");
                    return true;
                }
            }
            return false;
        }
    }
}
