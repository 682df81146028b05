/*
 * Coordinates Android audio routing, the system audio mode and a WebRTC JavaAudioDeviceModule for
 * one session. The constructor leaves the manager INITIALIZED; start() builds the module, saves
 * the speakerphone, mute and mode settings, starts the bluetooth manager and registers a headset
 * receiver, and stop() restores and releases all of it. Bluetooth callbacks, headset broadcasts,
 * the speakerphone override and communication mode changes all funnel into updateAudioDeviceState,
 * which picks a device and hands it to applyAudioDevice to notify the listener. Record and track
 * lifecycle callbacks set two flags that updateAudioMode and the bluetooth dummy track depend on.
 * Frame callbacks pass captured and played PCM buffers to listeners under recordLock or playLock.
 */
package com.qiniu.droid.rtc.renderer.audio;

import android.annotation.SuppressLint;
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

import com.qiniu.droid.rtc.QNAudioFormat;
import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNAudioScene;
import com.qiniu.droid.rtc.QNMicrophoneEventListener;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.model.QNAudioDevice;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.utils.AudioGain;
import com.qiniu.droid.rtc.utils.RTCSdkConfig;
import com.qiniu.droid.rtc.utils.RtcAssert;
import com.qiniu.droid.rtc.utils.RtcLogger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * RtcAudioManager manages the Android audio settings for a room: audio mode, audio route and the
 * audio device module used for recording and playback.
 * The RtcAudioManager operates by simple state machine with four states:
 * UNINITIALIZED, INITIALIZED, STARTED, RUNNING
 * An {@link AudioDeviceListener} is notified when the active {@link QNAudioDevice} changes.
 */

public class RtcAudioManager {

    /**
     * Matched exactly against Build.MODEL with List.contains, so case and spacing must be
     * identical. A match, or a config asking for 16k recording, forces 16000 Hz input and output
     * in createAudioDeviceModule and makes setInputAudioParams ignore its arguments, unless
     * external audio record is enabled.
     */
    public static final List<String> lowSampleRateModels = Arrays.asList(
            "MI 8", "MI 5s", "MI 5s Plus", "Nexus 6P",
            "OE106", "OPPO R9s", "vivo X7", "BAH-W09",
            "oi118 V18 Pro", "vivo X9s Plus", "MI 5X",
            "LLD-AL00", "PCRM00", "S3",
            "MI CC 9 Meitu Edition", "OPPO R9s Plus",
            "HWI-AL00", "vivo X21i A", "vivo x9puls",
            "SM-G9750", "SHT-W09", "MI NOTE PRO",
            "vivo X20A", "BND-AL10", "V1913A",
            "MI PAD 4 PLUS", "MI PAD 4", "vivo X7Plus",
            "ANE-AL00", "vivoY7s", "LYA-AL00",
            "V1818CA", "Mi Note 3", "LLD-AL10",
            "V1901A", "vivo X6S A"
    );

    private final Context context;
    /**
     * Created in the constructor with BluetoothEventHandler as its listener, started in start()
     * and stopped in stop().
     */
    private final BluetoothManager bluetoothManager;
    private AudioManager audioManager;
    private AudioDeviceListener deviceListener;
    /**
     * Exists only while bluetooth SCO is on and neither WebRTC record nor track is initialized;
     * startDummyTrack creates it and releaseDummyTrack clears it to null.
     */
    private AudioTrack dummyAudioTrack;

    private MicrophoneFrameCallback microphoneCallback;
    private RecordErrorCallback recordErrorCallback;

    /**
     * Guards the frame listener lists of both capture callbacks and the microphone gain. The
     * capture callbacks hold it while dispatching a frame, so adding or removing a listener waits
     * for the current frame to finish.
     */
    private final Object recordLock = new Object();

    private boolean hardwareAecDisabled = false;
    private boolean hardwareNsDisabled = false;

    /**
     * Read when the module is built and by setInputAudioParams; when true, the 16 kHz forcing for
     * listed models is skipped.
     */
    private boolean externalAudioRecord;

    private RecordCallback recordCallback;

    private final Object playLock = new Object();
    private PlayDataCallback playCallback;

    /**
     * The constructor sets INITIALIZED, start() and resetState() set STARTED,
     * setExternalAudioRecord and setCommunicationMode set RUNNING, and stop() sets UNINITIALIZED.
     * Only RUNNING lets updateAudioDeviceState start a bluetooth SCO link.
     */
    private volatile AudioState state;
    private QNAudioDevice activeDevice; // The current audio device.
    /**
     * Replaced as a whole by updateAudioDeviceState; applyAudioDevice asserts that the device it
     * is given is in this set.
     */
    private Set<QNAudioDevice> availableDevices = new HashSet<>(); // Set of available devices, updated when device events occurred.
    private QNAudioDevice defaultDevice = QNAudioDevice.SPEAKER_PHONE; // The default device setting
    private QNAudioScene audioScene;

    /**
     * Written from the module's record and track event callbacks, on threads other than the
     * caller's, hence volatile; they select the audio mode and decide whether the dummy track may
     * run.
     */
    private volatile boolean recordInitialized;
    private volatile boolean trackInitialized;

    private JavaAudioDeviceModule audioDeviceModule; // Use to manage audio record and play

    /**
     * Null until start() runs updateRecordFormat; the capture callbacks and startDummyTrack read
     * sample rate, channels and bits from it.
     */
    private QNAudioFormat audioFormat;

    private boolean savedSpeakerphoneOn = false; // Stores the audio states to restore when {@link #stop()} is called.

    private boolean savedMicMuted = false;
    /**
     * start() overwrites this with the current system mode before changing it, and resetState()
     * writes it back.
     */
    private int previousAudioMode = -2;
    private BroadcastReceiver wiredHeadsetReceiver;
    /**
     * Written by start() and by the headset receiver, and read by route and mode logic on other
     * threads.
     */
    private volatile boolean wiredHeadsetPlugged = false;
    private RTCSdkConfig sdkConfig;

    /**
     * -1 means no caller choice, 1 forces speakerphone, 0 asks for the earpiece. Only
     * setSpeakerphoneOn writes it, so a choice persists across stop() and start().
     */
    private int speakerphoneOverride = -1;

    /**
     * Factory that returns a new manager already in the INITIALIZED state.
     */
    public static RtcAudioManager create (Context context, QNRTCSetting setting, RTCSdkConfig config) {
        return new RtcAudioManager(context, setting, config);
    }

    @SuppressLint("WrongConstant")
    public synchronized void start () {
        // A stopped manager cannot be restarted through this instance, because nothing shown moves
        // state out of UNINITIALIZED again.
        if (state == AudioState.UNINITIALIZED) {
            RtcLogger.error("RTCAudioManager", "Error: please initialize first");
            return;
        }

        if (state == AudioState.RUNNING) {
            RtcLogger.error("RTCAudioManager", "AudioManager is already active");
            return;
        }

        RtcLogger.debug("RTCAudioManager", "AudioManager starting...");

        // Saved before updateAudioMode can change the mode, so resetState() restores the mode the
        // app had before the session.
        previousAudioMode = audioManager.getMode();

        // Create JavaAudioDeviceModule to manage audio record and play
        audioDeviceModule = createAudioDeviceModule();
        // Must follow module creation, because the format is read back from the module; the frame
        // callbacks below depend on audioFormat being set.
        updateRecordFormat();

        audioDeviceModule.enableExternalAudioRecord(externalAudioRecord);
        microphoneCallback = new MicrophoneFrameCallback();
        audioDeviceModule.setMicrophoneAudioSourceCallback(microphoneCallback);

        recordCallback = new RecordCallback();
        audioDeviceModule.setAudioSourceCallback(recordCallback);

        playCallback = new PlayDataCallback();
        audioDeviceModule.setPlayDataCallback(playCallback);

        // STARTED rather than RUNNING, so route updates during start() do not yet try to open
        // bluetooth SCO; setExternalAudioRecord or setCommunicationMode later moves to RUNNING.
        state = AudioState.STARTED;

        // Check if headset is plugged in to this device.
        wiredHeadsetPlugged = hasWiredHeadset();

        // Resetting to NONE makes the first applyAudioDevice see a change, so the listener and the
        // device-changed event fire for the initial route.
        activeDevice = QNAudioDevice.NONE;

        // Store current audio state so we can restore it when stop() is called.
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        savedMicMuted = audioManager.isMicrophoneMute();

        // Runs after wiredHeadsetPlugged is refreshed, because a plugged headset forces normal
        // mode with no AEC or NS.
        updateAudioMode();
        setMicrophoneMute(false);

        // Cleared before the bluetooth manager starts, so stale devices from an earlier session
        // are never offered.
        availableDevices.clear();
        bluetoothManager.start();
        RtcLogger.debug("RTCAudioManager", "bluetooth enabled : " + bluetoothManager.isBluetoothEnabled());
        // With bluetooth off the route is computed now; otherwise BluetoothEventHandler triggers
        // updateAudioDeviceState as the bluetooth service reports its state.
        if (!bluetoothManager.isBluetoothEnabled()) {
            updateAudioDeviceState();
        }
        // ACTION_HEADSET_PLUG is a sticky broadcast, so the receiver fires at once with the
        // current state; it only acts when that state differs from the value read above.
        registerReceiver(wiredHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        RtcLogger.debug("RTCAudioManager", "AudioManager started");
    }

    /**
     * Builds a fresh module per start(); the record error callback is recreated too, so a
     * microphone event listener set earlier must be set again after each start().
     */
    private JavaAudioDeviceModule createAudioDeviceModule() {
        recordErrorCallback = new RecordErrorCallback();
        // Communication mode and the VOICE_COMMUNICATION source are used only for VOICE_CHAT
        // without a wired headset; every other case records from the plain MIC source.
        boolean userCommunication = audioScene == QNAudioScene.VOICE_CHAT && !wiredHeadsetPlugged;
        JavaAudioDeviceModule.Builder builder = JavaAudioDeviceModule.builder(context)
                .setUseCommunicationMode(userCommunication)
                .setAudioSource(userCommunication ?
                        MediaRecorder.AudioSource.VOICE_COMMUNICATION :
                        MediaRecorder.AudioSource.MIC)
                .setAudioRecordEventListener(new RecordEventListener())
                .setAudioRecordErrorCallback(recordErrorCallback)
                .setAudioTrackEventListener(new TrackEventListener())
                .setAudioTrackErrorCallback(new TrackErrorCallback());
        if (hardwareAecDisabled) {
            RtcLogger.warn("RTCAudioManager", "Disable built-in AEC even if device supports it");
            builder.setUseHardwareAcousticEchoCanceler(false);
        } else {
            RtcLogger.debug("RTCAudioManager", "Enable built-in AEC if device supports it");
            builder.setUseHardwareAcousticEchoCanceler(true);
        }
        // The built-in noise suppressor is also turned off when the SDK's own denoise is enabled,
        // so the two are not stacked.
        if (hardwareNsDisabled || sdkConfig.getAudioSoftAECConfig().enableRtcDenoise) {
            RtcLogger.warn("RTCAudioManager", "Disable built-in NS even if device supports it");
            builder.setUseHardwareNoiseSuppressor(false);
        } else {
            RtcLogger.debug("RTCAudioManager", "Enable built-in NS if device supports it");
            builder.setUseHardwareNoiseSuppressor(true);
        }
        // 对低采样率设备，默认采样率设置为 16kHz
        // 若使用外部采集，则不需要做特殊处理
        if ((lowSampleRateModels.contains(Build.MODEL) || sdkConfig.getAudioRecordSampleRate() == RTCSdkConfig.AudioRecordSampleRate.SampleRate16k) && !externalAudioRecord) {
            RtcLogger.warn("RTCAudioManager", "use low audio sample rate (16kHz) on " + Build.MODEL);
            // Input and output are both pinned to 16000 Hz, so capture and playback run at the
            // same rate.
            builder.setInputSampleRate(16000);
            builder.setOutputSampleRate(16000);
        } else {
            RtcLogger.debug("RTCAudioManager", "use default audio sample rate on " + Build.MODEL);
        }
        // The builder's result is cast to the concrete module type, which exposes the record, play
        // and format methods used by this class.
        JavaAudioDeviceModule adm = (JavaAudioDeviceModule) builder.createAudioDeviceModule();
        return adm;
    }

    public void setExternalAudioRecord(boolean enabled) {
        // Once start() has run, any call, even with false, moves the state to RUNNING, which
        // allows bluetooth SCO to be started on the next route update.
        if (state == AudioState.STARTED) {
            state = AudioState.RUNNING;
        }
        // Stored even before start(), because start() passes the flag to the new module; it also
        // decides whether the 16 kHz forcing applies when that module is built.
        externalAudioRecord = enabled;
        if (audioDeviceModule != null) {
            audioDeviceModule.enableExternalAudioRecord(externalAudioRecord);
        }
    }

    public void setCommunicationMode(boolean communicationMode) {
        RtcLogger.debug("RTCAudioManager", "setUseCommunicationMode : " + communicationMode);
        // Sets RUNNING from any state, which is what allows a bluetooth headset to be moved onto
        // SCO by the route update below.
        state = AudioState.RUNNING;
        if (communicationMode) {
            setAudioScene(QNAudioScene.VOICE_CHAT);
        }
        // The route is recomputed here only when bluetooth is off or SCO is pending; otherwise the
        // bluetooth callbacks drive the next update.
        if (!bluetoothManager.isBluetoothEnabled() || bluetoothManager.isScoPending()) {
            updateAudioDeviceState();
        }
    }

    public void setAudioScene(QNAudioScene scene) {
        // Stored before the early returns, so the scene takes effect later when SCO drops or the
        // headset is unplugged, since both paths call setAudioScene(audioScene) again.
        audioScene = scene;
        if (audioManager.isBluetoothScoOn()) {
            RtcLogger.warn("RTCAudioManager", "BluetoothSco is connected, audio scene will be valid until sco disconnected");
            return;
        }
        if (wiredHeadsetPlugged) {
            RtcLogger.warn("RTCAudioManager", "Wired headset is plugged in, audio scene will be valid until it is plugged out");
            return;
        }
        // When the SDK config selects a hardware AEC mode, the stored scene itself is replaced
        // with DEFAULT, so later reads of audioScene see DEFAULT too.
        if (sdkConfig.getAudioAECMode() != RTCSdkConfig.AudioAECMode.Invalid && sdkConfig.isAudioAECHardware()) {
            RtcLogger.debug("RTCAudioManager", "overwrite audio scene from " + audioScene.name() + " to " + QNAudioScene.DEFAULT.name());
            audioScene = QNAudioScene.DEFAULT;
        }
        RtcLogger.info("RTCAudioManager", "setAudioScene: " + audioScene.name());
        updateAudioMode();
    }

    public void setInputAudioParams(int sampleRate, int channels) {
        // On forced 16 kHz recording the requested rate and channels are dropped entirely and the
        // format stays as the module was built.
        if ((lowSampleRateModels.contains(Build.MODEL) || sdkConfig.getAudioRecordSampleRate() == RTCSdkConfig.AudioRecordSampleRate.SampleRate16k) && !externalAudioRecord) {
            RtcLogger.warn("RTCAudioManager", "Should use low audio sample rate (16kHz) on " + Build.MODEL);
            return;
        }
        if (sdkConfig.getAudioRecordChannel() != RTCSdkConfig.AudioRecordChannel.Invalid) {
            // A configured channel setting overrides the caller: a request of 48000 Hz mono with a
            // Stereo config reaches the module as 48000 Hz with 2 channels.
            channels = sdkConfig.getAudioRecordChannel() == RTCSdkConfig.AudioRecordChannel.Stereo ? 2 : 1;
            RtcLogger.info("RTCAudioManager", "overwrite channel to " + channels);
        }
        if (audioDeviceModule != null) {
            audioDeviceModule.setInputAudioParams(sampleRate, channels);
        }
        // Reads the module's resulting format back, so audioFormat reflects what the module
        // accepted rather than the arguments.
        updateRecordFormat();
    }

    public JavaAudioDeviceModule getAudioDeviceModule() {
        return audioDeviceModule;
    }

    public QNAudioFormat getAudioFormat() {
        return audioFormat;
    }

    /**
     * Restores the audio states stored in start() and stops bluetooth SCO.
     */

    @SuppressLint("WrongConstant")
    public void resetState() {
        RtcLogger.debug("RTCAudioManager", "resetState");
        // STARTED keeps route updates from opening SCO again while the saved settings are being
        // restored.
        state = AudioState.STARTED;
        setSpeakerphone(savedSpeakerphoneOn);
        setMicrophoneMute(savedMicMuted);
        // Restores the mode saved in start(), undoing MODE_IN_COMMUNICATION set by
        // updateAudioMode.
        audioManager.setMode(previousAudioMode);
        // Close bluetooth connection.
        bluetoothManager.stopSco();
    }

    /**
     * Stops and closes all components in RtcAudioManager. Audio device module removes all audio observers and is released.
     */
    public synchronized void stop() {
        RtcLogger.debug("RTCAudioManager", "AudioManager stop");

        // stop() is only valid after start(); a second call finds UNINITIALIZED and returns
        // without releasing anything twice.
        if (state != AudioState.RUNNING && state != AudioState.STARTED) {
            RtcLogger.error("RTCAudioManager", "Trying to stop AudioManager in incorrect state: " + state);
            return;
        }

        // Set before the receiver and bluetooth manager are torn down, so any callback fired
        // during teardown hits the early return in updateAudioDeviceState.
        state = AudioState.UNINITIALIZED;

        unregisterReceiver(wiredHeadsetReceiver); // Unregister receivers
        bluetoothManager.stop(); // Stop bluetooth service

        // Restore previously stored audio states.
        resetState();
        // resetState() leaves the state at STARTED, so UNINITIALIZED must be applied again here.
        state = AudioState.UNINITIALIZED;

        // Release audio observer
        audioDeviceModule.setMicrophoneAudioSourceCallback(null);
        audioDeviceModule.setAudioSourceCallback(null);
        audioDeviceModule.release();
        // Stop and release dummy track
        releaseDummyTrack();

        // With the microphone callback cleared, the gain, level and microphone listener methods
        // become no-ops until the next start().
        microphoneCallback = null;
        recordCallback = null;

        RtcLogger.debug("RTCAudioManager", "AudioManager stopped");
    }

    /**
     * Updates the set of available audio devices and the audio route.
     */

    public synchronized void updateAudioDeviceState() {
        RtcLogger.warn("RTCAudioManager", "updateAudioDeviceState()");
        // Late bluetooth or headset events after stop() end here without touching the route.
        if (state == AudioState.UNINITIALIZED) {
            RtcLogger.error("RTCAudioManager", "RTCAudioManager is already stopped!");
            return;
        }

        // A headset reported unavailable or an SCO link being torn down is re-queried before the
        // device set is built.
        if (bluetoothManager.getState() == BluetoothState.HEADSET_UNAVAILABLE ||
                bluetoothManager.getState() == BluetoothState.SCO_DISCONNECTING) {
            bluetoothManager.refresh();
        }
        RtcLogger.debug("RTCAudioManager", "Bluetooth state : " + bluetoothManager.getState());

        // Update available devices
        Set<QNAudioDevice> newAudioDevices = new HashSet<>();

        // Add bluetooth device if available
        if (bluetoothManager.getState() == BluetoothState.SCO_CONNECTED ||
                bluetoothManager.getState() == BluetoothState.SCO_CONNECTING ||
                bluetoothManager.getState() == BluetoothState.HEADSET_AVAILABLE) {
            newAudioDevices.add(QNAudioDevice.BLUETOOTH);
        }

        // A wired headset replaces the built-in outputs: the earpiece is dropped and speakerphone
        // stays only when forced on.
        if (wiredHeadsetPlugged) {
            newAudioDevices.add(QNAudioDevice.WIRED_HEADSET);
            // Speakerphone stays available when it is forced on.
            if (speakerphoneOverride == 1) {
                newAudioDevices.add(QNAudioDevice.SPEAKER_PHONE);
            }
        } else {
            // Without a wired headset, speakerphone is always offered and the earpiece only on
            // devices with the telephony feature.
            newAudioDevices.add(QNAudioDevice.SPEAKER_PHONE);
            if (hasEarpiece()) {
                newAudioDevices.add(QNAudioDevice.EARPIECE);
            }
        }
        // Update audio device set.
        availableDevices = newAudioDevices;

        // Need to start Bluetooth if it is available and audio manager is running.
        if (state == AudioState.RUNNING && speakerphoneOverride != 1) {
            boolean headsetAvailable = (bluetoothManager.getState() == BluetoothState.HEADSET_AVAILABLE);
            boolean lostSCO = (bluetoothManager.getState() == BluetoothState.SCO_DISCONNECTING ||
                    bluetoothManager.getState() == BluetoothState.SCO_CONNECTING);
            // A half-open SCO link is stopped and the bluetooth state refreshed; the route below
            // is then chosen without bluetooth unless the device is still listed.
            if (lostSCO) {
                bluetoothManager.stopSco();
                bluetoothManager.refresh();
            } else if (headsetAvailable) {
                // Start Bluetooth SCO connection with remote device.
                if (bluetoothManager.startVoiceRecognition()) {
                    // Once SCO start succeeds, routing is left to onScoAudioConnectStateChanged,
                    // which adds BLUETOOTH and applies it when the link comes up.
                    return;
                }
                RtcLogger.info("RTCAudioManager", "startScoAudio failed");
                // Removed so the selection below cannot pick bluetooth after SCO failed to start.
                availableDevices.remove(QNAudioDevice.BLUETOOTH);
            }
        } else {
            RtcLogger.info("RTCAudioManager", "Audio manager state : " + state + " ForceToSpeakerphone : " + (speakerphoneOverride == 1));
        }

        // Priority is forced speakerphone, then connected bluetooth, then wired headset, then a
        // requested earpiece, then the default. A plugged headset with no override gives
        // WIRED_HEADSET; no headset, no bluetooth, override 0 and a telephony device gives
        // EARPIECE.
        QNAudioDevice newAudioDevice = this.defaultDevice;
        if (speakerphoneOverride == 1) {
            RtcLogger.debug("RTCAudioManager", "use audio route to speakerphone.");
            newAudioDevice = QNAudioDevice.SPEAKER_PHONE;
        } else if (bluetoothManager.hasConnectedDevice() && availableDevices.contains(QNAudioDevice.BLUETOOTH)) {
            RtcLogger.debug("RTCAudioManager", "has bluetooth connected.");
            newAudioDevice = QNAudioDevice.BLUETOOTH;
        } else if (wiredHeadsetPlugged) {
            RtcLogger.debug("RTCAudioManager", "has wiredHeadset connected.");
            newAudioDevice = QNAudioDevice.WIRED_HEADSET;
        } else if (speakerphoneOverride == 0) {
            if (hasEarpiece()) {
                RtcLogger.debug("RTCAudioManager", "use audio route to earpiece.");
                newAudioDevice = QNAudioDevice.EARPIECE;
            } else {
                RtcLogger.warn("RTCAudioManager", "Device doesn't support earpiece, use default audio output.");
            }
        } else {
            RtcLogger.debug("RTCAudioManager", "use default audio output.");
        }

        // Each branch picks a device the set above contains: the default is SPEAKER_PHONE or an
        // earpiece that hasEarpiece allowed, and that branch is reached only without a wired
        // headset, so the assertion in applyAudioDevice holds.
        applyAudioDevice(newAudioDevice);
        RtcLogger.debug("RTCAudioManager", "update QNAudioDevice state done");
    }

    /**
     * Construction.
     */

    private RtcAudioManager (Context context, QNRTCSetting setting, RTCSdkConfig config) {
        this.context = context;
        sdkConfig = config;
        // Get Android audio manager.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // The scene comes from the setting and may be replaced later by setAudioScene.
        audioScene = setting.getAudioScene();

        // Create and initialize the Bluetooth manager.
        bluetoothManager = BluetoothManager.create(context, new BluetoothEventHandler());

        // Runs after context is assigned, because choosing the earpiece queries the package
        // manager.
        setDefaultAudioRoute(setting.isDefaultAudioRouteToSpeakerphone());

        // Receiver for wired headset plug/unplug events, registered in start()
        wiredHeadsetReceiver = new WiredHeadsetReceiver();

        // Ready to be started.
        state = AudioState.INITIALIZED;

        // Logged once the default device and scene are fixed for this instance.
        RtcLogger.info("RTCAudioManager", "Default QNAudioDevice: " + defaultDevice + " AudioScene: " + audioScene.name());
    }

    public void setMicrophoneEventListener(QNMicrophoneEventListener listener) {
        // The error callback exists only after start() builds a module, so calling this earlier
        // has no effect.
        if (recordErrorCallback != null) {
            recordErrorCallback.setEventListener(listener);
        }
    }

    public void setMicrophoneGain(double gain) {
        // Held here because MicrophoneFrameCallback reads gain under the same lock while it
        // processes a frame.
        synchronized (recordLock) {
            if (microphoneCallback != null)
                microphoneCallback.setGain(gain);
        }
    }

    public void addMicrophoneFrameListener(QNAudioFrameListener listener) {
        // The callback's own list methods are unsynchronized, so the lock is taken here instead.
        synchronized (recordLock) {
            if (microphoneCallback != null)
                microphoneCallback.addFrameListener(listener);
        }
    }

    public void removeMicrophoneFrameListener(QNAudioFrameListener listener) {
        synchronized (recordLock) {
            if (microphoneCallback != null)
                microphoneCallback.removeFrameListener(listener);
        }
    }

    public void removeRecordFrameListener(QNAudioFrameListener listener) {
        // RecordCallback takes recordLock itself inside removeFrameListener.
        if (recordCallback != null) {
            recordCallback.removeFrameListener(listener);
        }
    }

    public void addPlayFrameListener(QNAudioFrameListener listener) {
        // PlayDataCallback takes playLock itself, and the callback exists only after start().
        if (playCallback != null) {
            playCallback.addFrameListener(listener);
        }
    }

    public void removePlayFrameListener(QNAudioFrameListener listener) {
        if (playCallback != null) {
            playCallback.removeFrameListener(listener);
        }
    }

    public void setSpeakerMute(boolean mute) {
        // Requires start() to have built the module.
        audioDeviceModule.setSpeakerMute(mute);
    }

    public void setDeviceListener(AudioDeviceListener listener) {
        deviceListener = listener;
    }

    public void applyConfig(RTCSdkConfig config) {
    }

    public float getMicrophoneLevel() {
        // Returns the level of the last processed frame; 1.0 from a started callback that has seen
        // no frame yet, and 0 before start() or after stop().
        if (microphoneCallback != null) {
            return (float) microphoneCallback.getLevel();
        } else {
            return 0f;
        }
    }

    /**
     * Changes selection of the currently active audio device.
     */

    private void applyAudioDevice(QNAudioDevice device) {
        RtcLogger.info("RTCAudioManager", "setAudioDeviceInternal(device=" + device + ")");
        // Callers must pass a device already in availableDevices.
        RtcAssert.check(availableDevices.contains(device));

        if (device == QNAudioDevice.NONE) {
            RtcLogger.error("RTCAudioManager", "Invalid audio device selection");
            return;
        }
        // Any device other than speakerphone turns the speaker off, so bluetooth, wired and
        // earpiece routes leave it off.
        setSpeakerphone(device == QNAudioDevice.SPEAKER_PHONE);

        // The event and listener fire only on an actual change; for bluetooth the reported name is
        // BLUETOOTH followed by a colon and the headset's device name.
        if (activeDevice != device) {
            activeDevice = device;
            // Report
            QNRTCNative.reportEvent(PlatformEvent.PlatformEventType.DeviceChanged,
                    new PlatformEvent.EventDeviceChanged(1,
                            activeDevice.name() +
                                    (activeDevice == QNAudioDevice.BLUETOOTH ? ":" + bluetoothManager.getDeviceName() : "")));
            if (deviceListener != null) {
                deviceListener.onDeviceChanged(device);
            }
        }

    }

    /**
     * Toggle speaker on or off.
     */

    private void setSpeakerphone(boolean on) {
        // Reading first skips redundant system calls when the speaker is already in the wanted
        // state.
        boolean wasOn = audioManager.isSpeakerphoneOn();
        if (wasOn == on) {
            return;
        }
        audioManager.setSpeakerphoneOn(on);
    }

    private void updateRecordFormat() {
        // Bits are the module's audio format value times 8, so a stereo 48000 Hz module with a
        // value of 2 yields 2 channels, 48000 Hz and 16 bits.
        audioFormat = new QNAudioFormat(
                audioDeviceModule.isUseInputStereo() ? 2 : 1,
                audioDeviceModule.getInputSamplerate(),
                audioDeviceModule.getAudioFormat() * 8
        );
        RtcLogger.info("RTCAudioManager", "reset audio record format : " + audioFormat.toString());
    }

    private void updateAudioMode() {
        boolean communicationModeOn;
        boolean needAec;
        boolean needNs;
        // SCO forces communication mode with AEC and NS off; a wired headset forces normal mode
        // with both off.
        if (audioManager.isBluetoothScoOn()) {
            communicationModeOn = true;
            needAec = false;
            needNs = false;
        } else if (wiredHeadsetPlugged) {
            communicationModeOn = false;
            needAec = false;
            needNs = false;
        } else {
            // VOICE_CHAT always uses communication mode and AEC. DEFAULT does so only while both
            // record and track are initialized, and SOUND_EQUALIZE never uses communication mode
            // but needs AEC in that case. DEFAULT or SOUND_EQUALIZE with only record initialized
            // gets NS and no AEC.
            communicationModeOn = (audioScene == QNAudioScene.DEFAULT && (recordInitialized && trackInitialized))
                    || audioScene == QNAudioScene.VOICE_CHAT;
            needAec = ((audioScene == QNAudioScene.DEFAULT || audioScene == QNAudioScene.SOUND_EQUALIZE) && (recordInitialized && trackInitialized))
                    || audioScene == QNAudioScene.VOICE_CHAT;
            needNs = (audioScene == QNAudioScene.DEFAULT || audioScene == QNAudioScene.SOUND_EQUALIZE) && (recordInitialized && !trackInitialized);

        }
        RtcLogger.info("RTCAudioManager", "updateAudioMode: communicationModeOn = " + communicationModeOn + " needAec " + needAec + " needNs " + needNs);
        int targetMode = communicationModeOn ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL;
        // The mode is written only when it differs, avoiding repeated mode switches on each
        // callback.
        if (audioManager.getMode() != targetMode) {
            audioManager.setMode(targetMode);
        }
        // Null before start(); the system mode is still set in that case.
        if (audioDeviceModule != null) {
            audioDeviceModule.setUseCommunicationMode(communicationModeOn);
        }
        // Reported on every call, even when nothing changed, with the scene as it stands after any
        // override.
        QNRTCNative.reportEvent(PlatformEvent.PlatformEventType.AudioModeChanged,
                new PlatformEvent.EventAudioModeChanged(audioScene, communicationModeOn, needAec, needNs)
        );
    }

    private synchronized void startDummyTrack() {
        // Runs only with SCO on, an API level above Q, and neither record nor track initialized;
        // in any other case this does nothing.
        if (audioManager.isBluetoothScoOn() && Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && !recordInitialized && !trackInitialized) {
            RtcLogger.info("RTCAudioManager", "Create dummy AudioTrack");
            // Matches the track to the current record format, so audioFormat must already be set
            // by start().
            int sampleRate = audioFormat.getSampleRate();
            int channels = audioFormat.getChannels();
            int channelConfig = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            int minSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            // An existing track is reused, so repeated calls only call play() again.
            if (dummyAudioTrack == null) {
                dummyAudioTrack = new AudioTrack(
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build(),
                        new AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(sampleRate)
                                .setChannelMask(channelConfig)
                                .build(),
                        minSize,
                        AudioTrack.MODE_STREAM,
                        AudioManager.AUDIO_SESSION_ID_GENERATE);
            }
            // A track that failed to initialize is kept as is; releaseDummyTrack still releases it
            // later.
            if (dummyAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                RtcLogger.error("RTCAudioManager", "Dummy AudioTrack was not initialized properly");
                return;
            }
            dummyAudioTrack.play();
        }
    }

    private synchronized void releaseDummyTrack() {
        if (dummyAudioTrack != null) {
            RtcLogger.info("RTCAudioManager", "Release dummy AudioTrack");
            // stop() is only called on a playing track; release() and clearing the field follow in
            // any case.
            if (dummyAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                dummyAudioTrack.stop();
            }
            dummyAudioTrack.release();
            dummyAudioTrack = null;
        }
    }
    /**
     * Sets the default audio route to speakerphone or, if supported, earpiece.
     */

    public void setDefaultAudioRoute(boolean defaultSpeaker) {
        // Speakerphone is the fallback; the earpiece is chosen only on telephony devices, and the
        // choice applies at the next updateAudioDeviceState.
        defaultDevice = QNAudioDevice.SPEAKER_PHONE;
        if (!defaultSpeaker) {
            if (hasEarpiece()) {
                defaultDevice = QNAudioDevice.EARPIECE;
            } else {
                RtcLogger.warn("RTCAudioManager", "Device doesn't support earpiece, fallback to speakerphone.");
            }
        }
    }

    public void setSpeakerphoneOn(boolean on) {
        RtcLogger.info("RTCAudioManager", "setSpeakerphoneOn " + on);
        // Recorded before routing, so the route update and the SCO-disconnect path both see the
        // new override.
        speakerphoneOverride = on ? 1 : 0;
        // Turning the speaker on while SCO is up only stops SCO; the disconnect callback then
        // recomputes the route and, with the override at 1, picks speakerphone.
        if (on && audioManager.isBluetoothScoOn()) {
            // If update to speakerphone, stop bluetooth.
            bluetoothManager.stopSco();
        } else {
            // Update audio state.
            updateAudioDeviceState();
        }
    }

    private void setMicrophoneMute(boolean on) {
        // Reading first skips the system call when the mute state already matches.
        boolean wasMuted = audioManager.isMicrophoneMute();
        if (wasMuted == on) {
            return;
        }
        audioManager.setMicrophoneMute(on);
    }

    /**
     * Whether the device has an earpiece, judged by the telephony feature.
     */

    private boolean hasEarpiece() {
        // Tablets without telephony get no earpiece, so setDefaultAudioRoute(false) and override 0
        // fall back to speakerphone.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Checks whether a wired headset is connected or not.
     * This is not a valid indication that audio playback is actually over
     * the wired headset as audio routing depends on other conditions.
     */

    private boolean hasWiredHeadset() {
        // Below API 23 the AudioManager flag is used; from 23 on, all input and output devices are
        // scanned, and only wired headset and USB device types count.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return audioManager.isWiredHeadsetOn();
        } else {
            final AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
            for (AudioDeviceInfo device : devices) {
                final int type = device.getType();
                if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    RtcLogger.debug("RTCAudioManager", "mHasWiredHeadset: found wired headset");
                    return true;
                } else if (type == AudioDeviceInfo.TYPE_USB_DEVICE) {
                    RtcLogger.debug("RTCAudioManager", "mHasWiredHeadset: found USB audio device");
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Registers receiver for the broadcasted intent.
     */

    private void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Paired with unregisterReceiver in stop(), which runs only after start() registered it.
        context.registerReceiver(receiver, filter);
    }

    /**
     * Unregisters receiver for broadcasted intents.
     */

    private void unregisterReceiver(BroadcastReceiver receiver) {
        context.unregisterReceiver(receiver);
    }

    /**
     * Each bluetooth change triggers a route recompute, except SCO link changes, which are handled
     * separately.
     */
    private class BluetoothEventHandler implements BluetoothManager.BluetoothStateListener {
        @Override
        public void onServiceConnectStateChanged(boolean connected) {
            RtcLogger.debug("RTCAudioManager", "onServiceConnectStateChanged : " + connected);
            updateAudioDeviceState();
        }

        @Override
        public void onBluetoothHeadsetConnectStateChanged(boolean connected) {
            RtcLogger.debug("RTCAudioManager", "onBluetoothHeadsetConnectStateChanged : " + connected);
            updateAudioDeviceState();
        }

        @Override
        public void onScoAudioConnectStateChanged(boolean connected) {
            RtcLogger.debug("RTCAudioManager", "onScoAudioConnectStateChanged : " + connected);
            // Once SCO is up, the mode switches to communication, the dummy track may start, and
            // bluetooth is added and applied directly without a full recompute.
            if (connected) {
                updateAudioMode();
                startDummyTrack();
                availableDevices.add(QNAudioDevice.BLUETOOTH);
                if (QNAudioDevice.BLUETOOTH != activeDevice) {
                    applyAudioDevice(QNAudioDevice.BLUETOOTH);
                }
            } else {
                // After SCO drops, re-applying the stored scene restores the mode it had been
                // deferring, then the dummy track goes and the route is recomputed.
                setAudioScene(audioScene);
                releaseDummyTrack();
                updateAudioDeviceState();
            }
        }
    }

    private class WiredHeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RtcLogger.debug("RTCAudioManager", "WiredHeadsetReceiver - onReceive()");
            // The broadcast's state extra is 1 when plugged and 0 when unplugged; a missing extra
            // counts as unplugged.
            int state = intent.getIntExtra("state", 0);
            boolean plugged = state == 1;
            // Acting only on change makes the sticky broadcast delivered at registration harmless
            // when it matches the state read in start().
            if (wiredHeadsetPlugged != plugged) {
                wiredHeadsetPlugged = plugged;
                updateAudioDeviceState();
                // Plugging in forces normal mode; unplugging re-applies the stored scene, which
                // also returns early while SCO is on.
                if (wiredHeadsetPlugged) {
                    updateAudioMode();
                } else {
                    setAudioScene(audioScene);
                }
            }
        }
    }

    /**
     * Passes every captured frame to listeners under recordLock, rewinding before each one so all
     * see the buffer from position 0; the format reported is the manager's audioFormat.
     */
    private class RecordCallback implements JavaAudioDeviceModule.AudioSourceCallback {

        private final List<QNAudioFrameListener> frameListeners = new ArrayList<>();

        void removeFrameListener(QNAudioFrameListener listener) {
            synchronized (recordLock) {
                frameListeners.remove(listener);
            }
        }

        @Override
        public void onAudioSourceAvailable(ByteBuffer byteBuffer, int bytesRead , long captureTimeNs) {
            synchronized (recordLock) {
                byteBuffer.rewind();
                // Every time, before the audio data is passed to the listener,
                // it needs to be rewound to zero, otherwise there will be problems with the read.
                for (QNAudioFrameListener listener : frameListeners) {
                    listener.onAudioFrameAvailable(byteBuffer, bytesRead, audioFormat.getBitsPerSample(), audioFormat.getSampleRate(), audioFormat.getChannels());
                    byteBuffer.rewind();
                }
            }
        }
    }

    /**
     * Runs on each microphone frame: applies gain in place, passes the frame to listeners, then
     * computes a level from a copy of the bytes. The gain is written under recordLock.
     */
    private class MicrophoneFrameCallback implements JavaAudioDeviceModule.AudioSourceCallback {

        private final List<QNAudioFrameListener> frameListeners = new ArrayList<>();
        private double gain = 1.0;
        /**
         * Volatile because getMicrophoneLevel reads it from threads other than the capture thread.
         */
        private volatile double level = 1.0;

        void addFrameListener(QNAudioFrameListener listener) {
            // Unsynchronized; callers hold recordLock around it.
            frameListeners.add(listener);
        }

        void removeFrameListener(QNAudioFrameListener listener) {
            frameListeners.remove(listener);
        }

        void setGain(double gain) {
            this.gain = gain;
        }

        double getLevel() {
            return level;
        }

        @Override
        public void onAudioSourceAvailable(ByteBuffer byteBuffer, int bytesRead , long captureTimeNs) {
            synchronized (recordLock) {
                byteBuffer.rewind();
                // Gains from 0.99 to 1.0 are treated as unity and skipped: 0.995 leaves samples
                // untouched, while 0.5 or 1.5 rescales them in place before the listeners see
                // them.
                if (gain < 0.99f || gain > 1.0) {
                    AudioGain.applyGain(byteBuffer, bytesRead, gain);
                    byteBuffer.rewind();
                }
                // Every time, before the audio data is passed to the listener,
                // it needs to be rewound to zero, otherwise there will be problems with the read.
                for (QNAudioFrameListener listener : frameListeners) {
                    listener.onAudioFrameAvailable(byteBuffer, bytesRead, audioFormat.getBitsPerSample(), audioFormat.getSampleRate(), audioFormat.getChannels());
                    byteBuffer.rewind();
                }
                // A new array of bytesRead bytes is allocated per frame for the native level
                // calculation, and the buffer is rewound again for whoever reads it next.
                byte[] data = new byte[bytesRead];
                byteBuffer.get(data, 0, bytesRead);
                level = QNRTCNative.calculateLevel(data, bytesRead);
                byteBuffer.rewind();
            }
        }
    }

    /**
     * Passes played audio data to the registered frame listeners.
     */

    private class PlayDataCallback implements JavaAudioDeviceModule.AudioDataCallback {

        private final List<QNAudioFrameListener> frameListeners = new ArrayList<>();

        void addFrameListener(QNAudioFrameListener listener) {
            synchronized (playLock) {
                frameListeners.add(listener);
            }
        }

        void removeFrameListener(QNAudioFrameListener listener) {
            synchronized (playLock) {
                frameListeners.remove(listener);
            }
        }

        /**
         * Uses the format values the module supplies with each frame rather than audioFormat.
         */
        @Override
        public void onAudioDataAvailable(
                ByteBuffer audioData,
                int sizeInBytes,
                int bitsPerSample,
                int sampleRate,
                int channelCount,
                long presentationTimeNs) {
            synchronized (playLock) {
                for (QNAudioFrameListener listener : frameListeners) {
                    listener.onAudioFrameAvailable(audioData, sizeInBytes, bitsPerSample, sampleRate, channelCount);
                    // The rewind comes after each listener, so the first listener receives the
                    // buffer at whatever position it arrived with.
                    audioData.rewind();
                }
            }
        }
    }

    /**
     * Tracks the audio record lifecycle to update the audio mode and the dummy track.
     */

    private class RecordEventListener implements JavaAudioDeviceModule.AudioRecordEventListener {

        /**
         * Record becoming ready may change the audio mode, and the dummy track is no longer
         * needed.
         */
        @Override
        public void onWebRtcAudioRecordInitDone() {
            RtcLogger.debug("RTCAudioManager", "onWebRtcAudioRecordInitDone");
            recordInitialized = true;
            updateAudioMode();
            releaseDummyTrack();
        }

        @Override
        public void onWebRtcAudioRecordReleased() {
            RtcLogger.debug("RTCAudioManager", "onWebRtcAudioRecordReleased");
            recordInitialized = false;
            updateAudioMode();
            startDummyTrack();
        }
    }

    /**
     * Tracks the audio track lifecycle to update the audio mode and the dummy track.
     */

    private class TrackEventListener implements JavaAudioDeviceModule.AudioTrackEventListener {

        /**
         * Mirrors the record listener: the track becoming ready may switch to communication mode
         * and ends the dummy track.
         */
        @Override
        public void onWebRtcAudioTrackInitDone() {
            RtcLogger.debug("RTCAudioManager", "onWebRtcAudioTrackInitDone");
            trackInitialized = true;
            updateAudioMode();
            releaseDummyTrack();
        }

        @Override
        public void onWebRtcAudioTrackReleased() {
            RtcLogger.debug("RTCAudioManager", "onWebRtcAudioTrackReleased");
            trackInitialized = false;
            updateAudioMode();
            startDummyTrack();
        }
    }

    /**
     * Forwards record errors to the microphone event listener, if any, and reports them as SDK
     * errors; start and runtime errors share one code, init errors use another.
     */
    private class RecordErrorCallback implements JavaAudioDeviceModule.AudioRecordErrorCallback {

        private QNMicrophoneEventListener eventListener;

        public void setEventListener(QNMicrophoneEventListener listener) {
            eventListener = listener;
        }

        @Override
        public void onWebRtcAudioRecordInitError(String errorMessage) {
            RtcLogger.error("RTCAudioManager", "Audio record init error : " + errorMessage);
            if (eventListener != null)
                eventListener.onError(23006, errorMessage);
            QNRTCNative.reportEvent(new PlatformEvent.EventSDKError(23006, errorMessage));
        }

        @Override
        public void onWebRtcAudioRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode,
                                                  String errorMessage) {
            RtcLogger.error("RTCAudioManager", "Audio record start error : [" + errorCode + ", " + errorMessage + "]");
            if (eventListener != null)
                eventListener.onError(23007, errorMessage);
            QNRTCNative.reportEvent(new PlatformEvent.EventSDKError(23007, errorMessage));
        }

        @Override
        public void onWebRtcAudioRecordError(String errorMessage) {
            RtcLogger.error("RTCAudioManager", "Audio record error : " + errorMessage);
            if (eventListener != null)
                eventListener.onError(23007, errorMessage);
            QNRTCNative.reportEvent(new PlatformEvent.EventSDKError(23007, errorMessage));
        }
    }

    /**
     * Playback errors are only logged and reported, with no app listener; start and runtime errors
     * share one code.
     */
    private class TrackErrorCallback implements JavaAudioDeviceModule.AudioTrackErrorCallback {

        @Override
        public void onWebRtcAudioTrackInitError(String errorMessage) {
            RtcLogger.error("RTCAudioManager", "Audio track init error : " + errorMessage);
            QNRTCNative.reportEvent(new PlatformEvent.EventSDKError(23008, errorMessage));
        }

        @Override
        public void onWebRtcAudioTrackStartError(JavaAudioDeviceModule.AudioTrackStartErrorCode errorCode,
                                                  String errorMessage) {
            RtcLogger.error("RTCAudioManager", "Audio track start error : [" + errorCode + ", " + errorMessage + "]");
            QNRTCNative.reportEvent(new PlatformEvent.EventSDKError(23009, errorMessage));
        }

        @Override
        public void onWebRtcAudioTrackError(String errorMessage) {
            RtcLogger.error("RTCAudioManager", "Audio track error : " + errorMessage);
            QNRTCNative.reportEvent(new PlatformEvent.EventSDKError(23009, errorMessage));
        }
    }

    /**
     * Lifecycle states of the audio manager.
     */

    public enum AudioState {
        UNINITIALIZED,
        INITIALIZED,
        STARTED,
        /**
         * RUNNING is the only state in which updateAudioDeviceState tries to bring up bluetooth
         * SCO.
         */
        RUNNING
    }
}
