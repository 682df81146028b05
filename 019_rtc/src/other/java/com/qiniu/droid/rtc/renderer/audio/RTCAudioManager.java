/*
 * Manages Android audio for an RTC session: it builds the WebRTC Java audio device module from the
 * session settings, routes playback between Bluetooth SCO, wired headset, speakerphone and
 * earpiece, and dispatches captured and remote PCM buffers to app callbacks. The call order is
 * create, then start, then stop, and the instance cannot be started again after stop. start saves
 * the system audio mode, speakerphone and mute flags, applies session values and runs a first
 * routing pass. After that, headset plug broadcasts trigger updateAudioDeviceState, which
 * recomputes the available devices and the active device. The inner sinks share `lock` with the
 * public setters, so callback swaps and buffer delivery never overlap.
 */
package com.qiniu.droid.rtc.renderer.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;

import com.qiniu.droid.rtc.QNAudioDataCallback;
import com.qiniu.droid.rtc.QNAudioFormat;
import com.qiniu.droid.rtc.QNAudioSourceCallback;
import com.qiniu.droid.rtc.QNAudioVolumeCallback;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNRemoteAudioCallback;
import com.qiniu.droid.rtc.QNTrack;
import com.qiniu.droid.rtc.utils.AudioChecks;
import com.qiniu.droid.rtc.utils.AudioUtils;
import com.qiniu.droid.rtc.utils.DeviceInfoHelper;
import com.qiniu.droid.rtc.utils.QNRTCLogger;
import com.qiniu.droid.rtc.model.QNAudioDevice;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Lifecycle methods and pushExternalAudioFrame synchronize on the instance, while callback setters
 * and the audio sinks synchronize on `lock`.
 */
public class RTCAudioManager {

    private static final String TAG = "RTCAudioManager";

    /**
     * Holds MODE_INVALID until start records the real mode, which stop later writes back.
     */
    private int savedAudioMode = AudioManager.MODE_INVALID;

    /**
     * Route used when neither Bluetooth SCO nor a wired headset is present; it is only
     * SPEAKER_PHONE or EARPIECE, as set in setDefaultAudioRouteToSpeakerphone.
     */
    private QNAudioDevice defaultDevice = QNAudioDevice.SPEAKER_PHONE;

    private boolean savedSpeakerphoneOn = false;
    private boolean savedMicMute = false;
    private final Context context;
    private AudioManager audioManager;
    private AudioState state = AudioState.UNINITIALIZED;
    private QNAudioDevice activeDevice;
    private Set<QNAudioDevice> availableDevices = new HashSet<>();
    private BroadcastReceiver headsetReceiver;
    private AudioDeviceListener audioDeviceListener = null;
    private boolean wiredHeadsetConnected = false;
    private QNAudioFormat audioFormat;
    private AudioSourceDispatcher sourceDispatcher;
    private RemoteAudioSink remoteSink;
    private LocalAudioSink localSourceSink;
    /**
     * Guards the three sink objects and their callback fields; the sinks take it for each
     * delivered buffer.
     */
    private final Object lock = new Object();
    private final BluetoothScoManager scoManager;
    private boolean disableAec = false;
    private boolean disableNs = false;
    private boolean stereo = false;
    private boolean lowSampleRate = false;
    private boolean externalInput;
    private boolean communicationMode = true;
    private JavaAudioDeviceModule audioDeviceModule;

    private RTCAudioManager(Context context, QNRTCSetting setting) {
        this.context = context;

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Built once with a back reference to this manager; start, stop and every routing pass
        // read its BluetoothScoState.
        scoManager = BluetoothScoManager.a(context, this);

        // With a null setting every option keeps its field default: speakerphone default route,
        // built-in AEC and NS requested, mono, default sample rate, no external input,
        // communication mode on.
        if (null != setting) {
            setDefaultAudioRouteToSpeakerphone(setting.isDefaultAudioRouteToSpeakerphone());
            disableAec = setting.isDisableBuildInAEC();
            disableNs = setting.isDisableBuildInNS();
            stereo = setting.isStereo();
            lowSampleRate = setting.isLowAudioSampleRateEnabled();
            externalInput = setting.isExternalAudioInputEnabled();
            communicationMode = setting.isCommunicationModeOn();
        }

        headsetReceiver = new WiredHeadsetReceiver();

        state = AudioState.INITIALIZED;

        QNRTCLogger.debug(TAG, "Default QNAudioDevice: " + defaultDevice);
    }

    public static RTCAudioManager create(Context context, QNRTCSetting setting) {
        return new RTCAudioManager(context, setting);
    }

    /**
     * Creates the audio device module, saves the current system audio state and
     * applies the audio mode and device routing for the session.
     */
    public synchronized void start() {
        // After stop the state is UNINITIALIZED again, so calling start on a stopped instance
        // lands here and does nothing.
        if (state == AudioState.UNINITIALIZED) {
            QNRTCLogger.error(TAG, "Error: please initialize first");
            return;
        }

        // If the manager is already started just return from the method
        if (state == AudioState.RUNNING) {
            QNRTCLogger.error(TAG, "AudioManager is already active");
            return;
        }

        QNRTCLogger.info(TAG, "AudioManager starting...");

        audioDeviceModule = createAudioDeviceModule();
        // Format describes captured audio: 2 channels if stereo input is used, else 1; bits per
        // sample is the module's value times 8, so 2 gives 16.
        audioFormat = new QNAudioFormat(
                audioDeviceModule.isUseInputStereo() ? 2 : 1,
                audioDeviceModule.getInputSamplerate(),
                audioDeviceModule.getAudioFormat() * 8);
        // Must follow module creation; pushExternalAudioFrame feeds the module only while state is
        // RUNNING.
        audioDeviceModule.enableExternalAudioRecord(externalInput);

        localSourceSink = new LocalAudioSink();
        audioDeviceModule.setMicrophoneAudioSourceCallback(localSourceSink);
        sourceDispatcher = new AudioSourceDispatcher();
        audioDeviceModule.setAudioSourceCallback(sourceDispatcher);
        remoteSink = new RemoteAudioSink();
        audioDeviceModule.setPlayDataCallback(remoteSink);

        // Set to RUNNING before the first routing pass, and before the receiver can call
        // updateAudioDeviceState.
        state = AudioState.RUNNING;
        wiredHeadsetConnected = hasWiredHeadset();
        activeDevice = QNAudioDevice.NONE;
        // save current audio states
        savedAudioMode = audioManager.getMode();
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        savedMicMute = audioManager.isMicrophoneMute();

        audioManager.setMode(communicationMode ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
        applyMicrophoneMute(false);

        // activeDevice was just reset to NONE, so the first routing pass below always differs and
        // applies a route.
        availableDevices.clear();
        scoManager.start();

        updateAudioDeviceState();
        // ACTION_HEADSET_PLUG is a sticky broadcast, so the receiver may fire at once with the
        // current plug state; it only reroutes when that state differs from wiredHeadsetConnected.
        registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        QNRTCLogger.info(TAG, "AudioManager started");
    }

    private JavaAudioDeviceModule createAudioDeviceModule() {
        JavaAudioDeviceModule.Builder audioDeviceModuleBuilder = JavaAudioDeviceModule.builder(context)
                .setUseCommunicationMode(communicationMode)
                .setAudioSource(communicationMode ? MediaRecorder.AudioSource.VOICE_COMMUNICATION
                        : MediaRecorder.AudioSource.MIC);

        // Stereo
        if (stereo) {
            QNRTCLogger.warn(TAG, "Enable Stereo");
            audioDeviceModuleBuilder.setUseStereoInput(true);
            audioDeviceModuleBuilder.setUseStereoOutput(true);
        }

        // AEC
        if (disableAec) {
            QNRTCLogger.warn(TAG, "Disable built-in AEC even if device supports it");
            audioDeviceModuleBuilder.setUseHardwareAcousticEchoCanceler(false);
        } else {
            QNRTCLogger.info(TAG, "Enable built-in AEC if device supports it");
            audioDeviceModuleBuilder.setUseHardwareAcousticEchoCanceler(true);
        }

        // NS
        if (disableNs) {
            QNRTCLogger.warn(TAG, "Disable built-in NS even if device supports it");
            audioDeviceModuleBuilder.setUseHardwareNoiseSuppressor(false);
        } else {
            QNRTCLogger.info(TAG, "Enable built-in NS if device supports it");
            audioDeviceModuleBuilder.setUseHardwareNoiseSuppressor(true);
        }

        // 16 kHz is forced only without external input. Example: a low-performance device gets 16
        // kHz, but if externalInput is also true it keeps the default rate.
        if ((DeviceInfoHelper.getInstance().isLowPerformanceDevice() || lowSampleRate) && !externalInput) {
            QNRTCLogger.warn(TAG, "use low audio sample rate (16kHz) on " + android.os.Build.MODEL);
            audioDeviceModuleBuilder.setInputSampleRate(16000);
            audioDeviceModuleBuilder.setOutputSampleRate(16000);
        } else {
            QNRTCLogger.info(TAG, "use default audio sample rate on " + android.os.Build.MODEL);
        }

        return (JavaAudioDeviceModule) audioDeviceModuleBuilder.createAudioDeviceModule();
    }

    public JavaAudioDeviceModule getAudioDeviceModule() {
        return audioDeviceModule;
    }

    public QNAudioFormat getAudioFormat() {
        return audioFormat;
    }

    /**
     * Stops the manager, releases the audio device module and restores the system
     * audio state saved when it was started.
     */
    public synchronized void stop() {
        QNRTCLogger.info(TAG, "AudioManager stop");
        // Only a RUNNING manager is torn down; a second stop, or a stop before start, just logs.
        if (state != AudioState.RUNNING) {
            QNRTCLogger.error(TAG, "Trying to stop AudioManager in incorrect state: " + state);
            return;
        }
        state = AudioState.UNINITIALIZED;

        // The receiver goes first so no headset event can start a routing pass while the system
        // state is being restored.
        unregisterReceiver(headsetReceiver);

        scoManager.stop();

        // Restore previously stored audio states.
        applySpeakerphone(savedSpeakerphoneOn);
        applyMicrophoneMute(savedMicMute);
        audioManager.setMode(savedAudioMode);

        // Capture callbacks are detached before release. After this the local and dispatcher
        // setters find null sinks and become no-ops, while remoteSink stays set.
        audioDeviceModule.setMicrophoneAudioSourceCallback(null);
        audioDeviceModule.setAudioSourceCallback(null);
        localSourceSink = null;
        sourceDispatcher = null;
        audioDeviceModule.release();

        QNRTCLogger.info(TAG, "AudioManager stopped");
    }

    /**
     * Updates the set of available audio devices and selects the active one.
     */
    public void updateAudioDeviceState() {
        QNRTCLogger.warn(TAG, "updateAudioDeviceState()");

        // Update the set of available audio devices.
        if (scoManager.getState() == BluetoothScoState.HEADSET_UNAVAILABLE ||
                scoManager.getState() == BluetoothScoState.SCO_DISCONNECTING) {
            scoManager.updateDevice();
        }

        Set<QNAudioDevice> newAudioDevices = new HashSet<>();

        if (scoManager.getState() == BluetoothScoState.SCO_CONNECTED ||
                scoManager.getState() == BluetoothScoState.SCO_CONNECTING ||
                scoManager.getState() == BluetoothScoState.HEADSET_AVAILABLE) {
            newAudioDevices.add(QNAudioDevice.BLUETOOTH);
        }

        // A wired headset replaces the built-in outputs. Without one, speakerphone is always
        // listed and earpiece only on devices with telephony, matching the EARPIECE rule in
        // setDefaultAudioRouteToSpeakerphone.
        if (wiredHeadsetConnected) {
            newAudioDevices.add(QNAudioDevice.WIRED_HEADSET);
        } else {
            newAudioDevices.add(QNAudioDevice.SPEAKER_PHONE);
            if (hasTelephony()) {
                newAudioDevices.add(QNAudioDevice.EARPIECE);
            }
        }

        // Set equality, so routing is reapplied when membership changes even if the chosen device
        // stays the same.
        boolean audioDeviceSetUpdated = !availableDevices.equals(newAudioDevices);

        availableDevices = newAudioDevices;

        boolean needBluetoothAudioStart = scoManager.getState() == BluetoothScoState.HEADSET_AVAILABLE;
        // Start or cancel Bluetooth SCO audio.
        if (scoManager.getState() == BluetoothScoState.SCO_DISCONNECTING ||
                scoManager.getState() == BluetoothScoState.SCO_CONNECTING) {
            // A connection in transition is torn down and re-queried instead of being chosen now.
            scoManager.stopScoAudio();
            scoManager.updateDevice();
        } else if (needBluetoothAudioStart && !scoManager.startScoAudio()) {
            // SCO audio could not be started, so Bluetooth is not selectable.
            availableDevices.remove(QNAudioDevice.BLUETOOTH);
            audioDeviceSetUpdated = true;
        }

        // Priority trace: SCO connected gives BLUETOOTH; else a plugged headset gives
        // WIRED_HEADSET; else defaultDevice. Each choice is in availableDevices, as
        // setAudioDeviceInternal requires.
        QNAudioDevice selectedAudioDevice = defaultDevice;
        // Bluetooth SCO first, then wired headset, else the default device
        if (scoManager.getState() == BluetoothScoState.SCO_CONNECTED) {
            QNRTCLogger.info(TAG, "has bluetooth sco connected.");
            selectedAudioDevice = QNAudioDevice.BLUETOOTH;
        } else if (wiredHeadsetConnected) {
            QNRTCLogger.info(TAG, "has wiredHeadset connected.");
            selectedAudioDevice = QNAudioDevice.WIRED_HEADSET;
        } else {
            QNRTCLogger.info(TAG, "use default audio output.");
        }

        if (selectedAudioDevice != activeDevice || audioDeviceSetUpdated) {
            setAudioDeviceInternal(selectedAudioDevice);
        }
        QNRTCLogger.info(TAG, "update QNAudioDevice state done");
    }

    /**
     * Each setter below is a no-op until start has created the sinks.
     */
    public void setRemoteAudioCallback(QNRemoteAudioCallback remoteAudioCallback) {
        synchronized (lock) {
            if (remoteSink != null) {
                remoteSink.setCallback(remoteAudioCallback);
            }
        }
    }

    public void setAudioVolumeCallback(QNTrack track, QNAudioVolumeCallback audioVolumeCallback) {
        synchronized (lock) {
            if (localSourceSink != null) {
                localSourceSink.setVolumeCallback(track, audioVolumeCallback);
            }
        }
    }

    public void setVolumeScale(double volumeScale) {
        synchronized (lock) {
            if (localSourceSink != null) {
                localSourceSink.setVolumeScale(volumeScale);
            }
        }
    }

    public void setLocalSourceCallback(QNAudioSourceCallback audioSourceCallback) {
        synchronized (lock) {
            if (localSourceSink != null) {
                localSourceSink.setSourceCallback(audioSourceCallback);
            }
        }
    }

    public void setSourceCallback(QNAudioSourceCallback audioSourceCallback) {
        synchronized (lock) {
            if (sourceDispatcher != null) {
                sourceDispatcher.setSourceCallback(audioSourceCallback);
            }
        }
    }

    /**
     * Additions are not de-duplicated, so adding the same callback twice delivers each buffer to
     * it twice.
     */
    public void addAudioDataCallback(QNAudioDataCallback audioDataCallback) {
        synchronized (lock) {
            if (sourceDispatcher != null) {
                sourceDispatcher.addDataCallback(audioDataCallback);
            }
        }
    }

    public void removeAudioDataCallback(QNAudioDataCallback audioDataCallback) {
        synchronized (lock) {
            if (sourceDispatcher != null) {
                sourceDispatcher.removeDataCallback(audioDataCallback);
            }
        }
    }

    /**
     * Requires start to have created the module; the field is null before that.
     */
    public void setSpeakerMute(boolean mute) {
        audioDeviceModule.setSpeakerMute(mute);
    }

    /**
     * The listener is called from setAudioDeviceInternal only when the active device actually
     * changes.
     */
    public void setAudioDeviceListener(AudioDeviceListener deviceListener) {
        audioDeviceListener = deviceListener;
    }

    /**
     * Frames are dropped silently unless the manager is RUNNING; they reach capture only if
     * external input was enabled at start.
     */
    public synchronized void pushExternalAudioFrame(byte[] buffer) {
        if (state == AudioState.RUNNING) {
            audioDeviceModule.inputExternalAudioFrame(buffer);
        }
    }

    private void setAudioDeviceInternal(QNAudioDevice device) {
        QNRTCLogger.debug(TAG, "setAudioDeviceInternal(device=" + device + ")");
        // The selected device must be one of the devices just computed by updateAudioDeviceState.
        AudioChecks.check(availableDevices.contains(device));

        if (device == QNAudioDevice.NONE) {
            QNRTCLogger.error(TAG, "Invalid audio device selection");
            return;
        }

        // Speakerphone is the only route set directly; every other device turns it off and leaves
        // the path to the system and the SCO manager.
        applySpeakerphone(device == QNAudioDevice.SPEAKER_PHONE);

        if (activeDevice != device) {
            activeDevice = device;
            if (audioDeviceListener != null) {
                audioDeviceListener.onAudioDeviceChanged(device);
            }
        }
    }

    /**
     * Skips the system call when the flag already matches.
     */
    private void applySpeakerphone(boolean on) {
        if (audioManager.isSpeakerphoneOn() != on) {
            audioManager.setSpeakerphoneOn(on);
        }
    }

    public void setDefaultAudioRouteToSpeakerphone(boolean on) {
        // Rule: on, or no telephony, gives SPEAKER_PHONE; otherwise EARPIECE. It changes routing
        // only at the next updateAudioDeviceState.
        defaultDevice = (on || !hasTelephony()) ? QNAudioDevice.SPEAKER_PHONE : QNAudioDevice.EARPIECE;
    }

    /**
     * Changes the speakerphone flag directly without touching activeDevice; a later routing pass
     * may override it.
     */
    public void setSpeakerphoneOn(boolean on) {
        QNRTCLogger.debug(TAG, "setSpeakerphoneOn " + on);
        applySpeakerphone(on);
        // Switching the speakerphone off while Bluetooth is the active route notifies the SCO
        // manager.
        if (!on && QNAudioDevice.BLUETOOTH.equals(activeDevice)) {
            scoManager.onSpeakerphoneDisabled();
        }
    }

    private void applyMicrophoneMute(boolean mute) {
        if (audioManager.isMicrophoneMute() != mute) {
            audioManager.setMicrophoneMute(mute);
        }
    }

    private boolean hasTelephony() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Before API level 23 the single system flag is used. From then on the device list is scanned,
     * and a USB audio device also counts as a wired headset.
     */
    private boolean hasWiredHeadset() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return audioManager.isWiredHeadsetOn();
        } else {
            final AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
            for (AudioDeviceInfo device : devices) {
                int type = device.getType();
                if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    QNRTCLogger.info(TAG, "mHasWiredHeadset: found wired headset");
                    return true;
                } else if (type == AudioDeviceInfo.TYPE_USB_DEVICE) {
                    QNRTCLogger.info(TAG, "mHasWiredHeadset: found USB audio device");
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
     * Moves UNINITIALIZED to INITIALIZED in the constructor, INITIALIZED to RUNNING in start, and
     * RUNNING back to UNINITIALIZED in stop.
     */
    public enum AudioState {
        UNINITIALIZED,
        /* RTC fully initialized, but not started */
        INITIALIZED,
        RUNNING
    }

    private class WiredHeadsetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            QNRTCLogger.info(TAG, "WiredHeadsetReceiver - onReceive()");
            // The plug intent reports 1 for connected; a missing extra reads as 0, so it is
            // treated as unplugged.
            boolean hasWiredHeadset = 1 == intent.getIntExtra("state", 0);
            if (wiredHeadsetConnected != hasWiredHeadset) {
                wiredHeadsetConnected = hasWiredHeadset;
                updateAudioDeviceState();
            }

        }
    }

    /**
     * Receives microphone capture from the module, applies the volume scale, then hands the same
     * buffer to the source callback and the volume callback.
     */
    private class LocalAudioSink implements JavaAudioDeviceModule.AudioSourceCallback {

        private QNAudioVolumeCallback volumeCallback;
        private QNTrack track;
        private QNAudioSourceCallback sourceCallback;
        private double volumeScale = 1.0;

        void setSourceCallback(QNAudioSourceCallback cb) {
            this.sourceCallback = cb;
        }

        void setVolumeCallback(QNTrack track, QNAudioVolumeCallback cb) {
            this.volumeCallback = cb;
            this.track = track;
        }

        void setVolumeScale(double volumeScale) {
            this.volumeScale = volumeScale;
        }

        @Override
        public void onAudioSourceAvailable(ByteBuffer byteBuffer, int size, long timestamp) {
            synchronized (lock) {
                byteBuffer.rewind();
                // Scaling runs only outside the range 0.99 to 1.0. For example 0.995 passes
                // through unchanged, while 0.5 or 1.2 calls adjustVolume before any callback sees
                // the buffer.
                if (volumeScale < 0.99f || volumeScale > 1.0) {
                    AudioUtils.adjustVolume(byteBuffer, size, volumeScale);
                    byteBuffer.rewind();
                }
                // The source callback gets the buffer twice per capture, first through the short
                // overload and then through the one carrying bits, rate and channels from
                // audioFormat. The buffer is rewound after each call so every consumer starts at
                // position 0.
                if (null != sourceCallback) {
                    sourceCallback.onAudioSourceAvailable(byteBuffer, size, timestamp);
                    byteBuffer.rewind();
                }
                if (null != sourceCallback) {
                    sourceCallback.onAudioSourceAvailable(byteBuffer, size, audioFormat.getBitsPerSample(),
                            audioFormat.getSampleRate(), audioFormat.getChannels(), timestamp);
                    byteBuffer.rewind();
                }
                if (null != volumeCallback) {
                    // Copies exactly size bytes for the level calculation; the reported value is
                    // that result divided by the fixed constant.
                    byte[] bytes = new byte[size];
                    byteBuffer.get(bytes, 0, size);
                    double db = AudioUtils.calculateVolume(bytes);
                    volumeCallback.onVolumeChanged(track, db / 39.11730073691797);
                    byteBuffer.rewind();
                }
            }

        }

    }

    /**
     * Fans captured audio out to one source callback and any number of data callbacks, in that
     * order, rewinding after each.
     */
    private class AudioSourceDispatcher implements JavaAudioDeviceModule.AudioSourceCallback {
        /**
         * Mutated only under `lock`, so delivery never iterates it while it is being changed.
         */
        private List<QNAudioDataCallback> dataCallbacks = new ArrayList<>();
        private QNAudioSourceCallback sourceCallback;

        void setSourceCallback(QNAudioSourceCallback cb) {
            this.sourceCallback = cb;
        }

        void addDataCallback(QNAudioDataCallback cb) {
            // Re-entrant: the public add and remove already hold `lock` when they call in here.
            synchronized (lock) {
                dataCallbacks.add(cb);
            }
        }

        void removeDataCallback(QNAudioDataCallback cb) {
            synchronized (lock) {
                // ArrayList.remove drops only the first matching entry, so a callback added twice
                // needs two removals.
                dataCallbacks.remove(cb);
            }
        }

        @Override
        public void onAudioSourceAvailable(ByteBuffer byteBuffer, int size, long timestamp) {
            synchronized (lock) {
                byteBuffer.rewind();
                if (null != sourceCallback) {
                    sourceCallback.onAudioSourceAvailable(byteBuffer, size, timestamp);
                    byteBuffer.rewind();
                }
                if (null != sourceCallback) {
                    // Format fields come from audioFormat set in start, not from the buffer
                    // itself.
                    sourceCallback.onAudioSourceAvailable(byteBuffer, size, audioFormat.getBitsPerSample(),
                            audioFormat.getSampleRate(), audioFormat.getChannels(), timestamp);
                    byteBuffer.rewind();
                }
                for (QNAudioDataCallback cb : dataCallbacks) {
                    cb.onAudioDataAvailable(byteBuffer, size, audioFormat.getBitsPerSample(),
                            audioFormat.getSampleRate(), audioFormat.getChannels());
                    byteBuffer.rewind();
                }
            }
        }

    }

    /**
     * Passes each playback buffer from the module to the remote callback. Sample count, bytes per
     * sample, rate and channels are forwarded; the timestamp is not.
     */
    private class RemoteAudioSink implements JavaAudioDeviceModule.AudioDataCallback {

        private QNRemoteAudioCallback callback;

        void setCallback(QNRemoteAudioCallback remoteAudioCallback) {
            this.callback = remoteAudioCallback;
        }

        @Override
        public void onAudioDataAvailable(ByteBuffer byteBuffer, int samples, int bytesPerSample, int samplerate,
                                         int channels, long timestamp) {
            synchronized (lock) {
                if (null != callback) {
                    // The track argument is always null here, and the buffer is rewound for any
                    // later reader.
                    callback.onRemoteAudioAvailable(null, byteBuffer, samples, bytesPerSample, samplerate, channels);
                    byteBuffer.rewind();
                }
            }
        }
    }

}
