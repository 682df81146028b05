/*
 * Runs the Android audio session for a call. It builds a JavaAudioDeviceModule from settings read
 * once in the constructor, and while running it overrides the system audio mode, speakerphone and
 * microphone mute; stop writes the saved values back. Output routing is chosen in
 * updateAudioDeviceState, which start calls, the wired-headset receiver calls on a plug change,
 * and other code may call to force a refresh. The state moves from INITIALIZED (constructor) to
 * RUNNING (start) to UNINITIALIZED (stop). A stopped instance therefore refuses a second start.
 * The module, its format and the callback setters only exist or work after start.
 */
package com.qiniu.droid.rtc.renderer.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;

import com.qiniu.droid.rtc.QNAudioFormat;
import com.qiniu.droid.rtc.QNAudioSourceCallback;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.model.QNAudioDevice;
import com.qiniu.droid.rtc.util.AndroidUtils;
import com.qiniu.droid.rtc.util.RtcConfigHelper;

import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import org.webrtc.Logging;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Android 端音频管理类，统一管理各端音频输入输出
 */
public class RTCAudioManager {
    private static final String TAG = "RTCAudioManager";

    /**
     * UNINITIALIZED is also the state after stop, which makes start refuse to run again.
     */
    public enum AudioManagerState {
        UNINITIALIZED,
        INITIALIZED,
        RUNNING,
    }

    public static RTCAudioManager create(Context context, QNRTCSetting rtcSetting) {
        return new RTCAudioManager(context, rtcSetting);
    }

    /**
     * Route used when neither Bluetooth SCO nor a wired headset is connected. The constructor
     * overwrites it through setDefaultAudioRoute when settings are given.
     */
    private QNAudioDevice defaultDevice = QNAudioDevice.SPEAKER_PHONE;
    private final Context appContext;
    private final AudioRouteMonitor routeMonitor;
    private AudioManager audioManager;
    /**
     * originalAudioMode, savedSpeakerphoneOn and savedMicrophoneMute are snapshots taken in start
     * before anything is changed, and written back in stop.
     */
    private int originalAudioMode = AudioManager.MODE_INVALID;
    private boolean savedSpeakerphoneOn = false;
    private boolean savedMicrophoneMute = false;
    private BroadcastReceiver wiredHeadsetReceiver;
    private boolean wiredHeadsetConnected = false;
    private Set<QNAudioDevice> availableDevices = new HashSet<>();
    private QNAudioDevice selectedDevice;
    private AudioDeviceListener deviceListener = null;
    private AudioManagerState state = AudioManagerState.UNINITIALIZED;
    private boolean disableBuiltInAec = false;
    private boolean disableBuiltInNs = false;
    private boolean stereo = false;
    private boolean lowAudioSampleRate = false;
    /**
     * When true, the module is told to take external audio record, and the forced 16 kHz rate is
     * never applied.
     */
    private boolean externalAudioInput;
    private boolean communicationMode = true;
    private JavaAudioDeviceModule audioDeviceModule;
    private QNAudioFormat audioFormat;

    public JavaAudioDeviceModule getAudioDeviceModule() {
        return audioDeviceModule;
    }

    public QNAudioFormat getAudioFormat() {
        return audioFormat;
    }

    /**
     * Synchronized with stop and pushExternalAudioFrame, so frames are never pushed into a module
     * that is half built or already released. The saved audio states are read before setMode and
     * the unmute, so stop restores the user's values rather than the call's.
     */
    public synchronized void start() {
        if (state == AudioManagerState.UNINITIALIZED) {
            Logging.e(TAG, "Error: please initialize first");
            return;
        }
        if (state == AudioManagerState.RUNNING) {
            Logging.e(TAG, "AudioManager is already active");
            return;
        }

        Logging.d(TAG, "AudioManager starting...");

        audioDeviceModule = createAudioDeviceModule();
        // Channels are 2 when the module uses stereo input and 1 otherwise. The module's
        // getAudioFormat value is multiplied by 8 to give bits per sample, so a value of 2 gives
        // 16. The mixing code reads this format for every buffer.
        audioFormat = new QNAudioFormat(
                audioDeviceModule.isUseInputStereo() ? 2 : 1,
                audioDeviceModule.getInputSamplerate(),
                audioDeviceModule.getAudioFormat() * 8
        );

        audioDeviceModule.enableExternalAudioRecord(externalAudioInput);
        state = AudioManagerState.RUNNING;

        wiredHeadsetConnected = hasWiredHeadset();
        // Starting from NONE means the first updateAudioDeviceState always sees a new choice,
        // calls setAudioDevice and notifies the listener.
        selectedDevice = QNAudioDevice.NONE;

        originalAudioMode = audioManager.getMode();
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        savedMicrophoneMute = audioManager.isMicrophoneMute();

        audioManager.setMode(communicationMode ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
        setMicrophoneMute(false);

        // Emptying the set also makes the first update count the device set as changed.
        availableDevices.clear();
        routeMonitor.start();

        updateAudioDeviceState();

        // The receiver is registered last, after wiredHeadsetConnected already holds the current
        // plug state. A headset-plug broadcast delivered right away therefore triggers an update
        // only if the state really differs.
        registerReceiver(wiredHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        Logging.d(TAG, "AudioManager started");
    }

    /**
     * Communication mode selects the VOICE_COMMUNICATION source, and normal mode selects MIC.
     * Hardware AEC and NS are requested unless the settings disable them. The rate is forced to
     * 16000 for input and output on workaround devices or when low sample rate is set, but only
     * without external input. For example, with lowAudioSampleRate true and externalAudioInput
     * false, both rates become 16 kHz.
     */
    private JavaAudioDeviceModule createAudioDeviceModule() {
        JavaAudioDeviceModule.Builder deviceModuleBuilder = JavaAudioDeviceModule.builder(appContext)
                .setUseCommunicationMode(communicationMode)
                .setAudioSource(communicationMode ?
                        MediaRecorder.AudioSource.VOICE_COMMUNICATION :
                        MediaRecorder.AudioSource.MIC);

        if (stereo) {
            Logging.w(TAG, "Enable Stereo");
            deviceModuleBuilder.setUseStereoInput(true);
            deviceModuleBuilder.setUseStereoOutput(true);
        }

        if (disableBuiltInAec) {
            Logging.w(TAG, "Disable built-in AEC even if device supports it");
            deviceModuleBuilder.setUseHardwareAcousticEchoCanceler(false);
        } else {
            Logging.d(TAG, "Enable built-in AEC if device supports it");
            deviceModuleBuilder.setUseHardwareAcousticEchoCanceler(true);
        }

        if (disableBuiltInNs) {
            Logging.w(TAG, "Disable built-in NS even if device supports it");
            deviceModuleBuilder.setUseHardwareNoiseSuppressor(false);
        } else {
            Logging.d(TAG, "Enable built-in NS if device supports it");
            deviceModuleBuilder.setUseHardwareNoiseSuppressor(true);
        }
        if ((RtcConfigHelper.getInstance().isAudioWorkaroundDevice() || lowAudioSampleRate) && !externalAudioInput) {
            Logging.w(TAG, "use low audio sample rate (16kHz) on " + Build.MODEL);
            deviceModuleBuilder.setInputSampleRate(16000);
            deviceModuleBuilder.setOutputSampleRate(16000);
        } else {
            Logging.d(TAG, "use default audio sample rate on " + Build.MODEL);
        }
        return (JavaAudioDeviceModule) deviceModuleBuilder.createAudioDeviceModule();
    }

    /**
     * The state is reset first, so a concurrent push after this point is dropped. The receiver and
     * route monitor are then torn down before the saved audio states are restored. Both source
     * callbacks are cleared while the module still exists, because their setters call into it;
     * only then is the module released.
     */
    public synchronized void stop() {
        Logging.d(TAG, "AudioManager stop");
        if (state != AudioManagerState.RUNNING) {
            Logging.e(TAG, "Trying to stop AudioManager in incorrect state: " + state);
            return;
        }
        state = AudioManagerState.UNINITIALIZED;

        unregisterReceiver(wiredHeadsetReceiver);
        routeMonitor.stop();

        // Restore previously stored audio states.
        setSpeakerphone(savedSpeakerphoneOn);
        setMicrophoneMute(savedMicrophoneMute);
        audioManager.setMode(originalAudioMode);
        setAudioSourceCallback(null);
        setMicrophoneAudioSourceCallback(null);
        audioDeviceModule.release();
        Logging.d(TAG, "AudioManager stopped");
    }

    /**
     * Settings are copied once, so later changes to the QNRTCSetting object have no effect on this
     * instance. With a null setting the field defaults stay: speakerphone as default route,
     * hardware AEC and NS on, mono, the normal sample rate, no external input, and communication
     * mode on.
     */
    private RTCAudioManager(Context context, QNRTCSetting rtcSetting) {
        appContext = context;
        audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        routeMonitor = AudioRouteMonitor.create(context, this);
        if (rtcSetting != null) {
            setDefaultAudioRoute(rtcSetting.isDefaultAudioRouteToSpeakerphone());
            disableBuiltInAec = rtcSetting.isDisableBuildInAEC();
            disableBuiltInNs = rtcSetting.isDisableBuildInNS();
            stereo = rtcSetting.isStereo();
            lowAudioSampleRate = rtcSetting.isLowAudioSampleRateEnabled();
            externalAudioInput = rtcSetting.isExternalAudioInputEnabled();
            communicationMode = rtcSetting.isCommunicationModeOn();
        }

        wiredHeadsetReceiver = new WiredHeadsetReceiver();
        state = AudioManagerState.INITIALIZED;
        Logging.i(TAG, "Default QNAudioDevice: " + defaultDevice);
    }

    // Forces an update of the list of available audio devices.
    public void updateAudioDeviceState() {
        Logging.w(TAG, "updateAudioDeviceState()");

        // The monitor is refreshed when the headset is unavailable or SCO is disconnecting, so
        // that a newly connected headset is seen before the device set is built.
        if ((routeMonitor.getState() == HeadsetState.HEADSET_UNAVAILABLE)
                || (routeMonitor.getState() == HeadsetState.SCO_DISCONNECTING)) {
            routeMonitor.updateDevice();
        }

        Set<QNAudioDevice> newAudioDevices = new HashSet<>();
        // Bluetooth is offered whenever SCO is connected or connecting, or a headset is available.
        if (routeMonitor.getState() == HeadsetState.SCO_CONNECTED
                || routeMonitor.getState() == HeadsetState.SCO_CONNECTING
                || routeMonitor.getState() == HeadsetState.HEADSET_AVAILABLE) {
            newAudioDevices.add(QNAudioDevice.BLUETOOTH);
        }

        // A wired headset replaces both speaker and earpiece in the set. The earpiece is only
        // listed on devices with the telephony feature.
        if (wiredHeadsetConnected) {
            newAudioDevices.add(QNAudioDevice.WIRED_HEADSET);
        } else {
            newAudioDevices.add(QNAudioDevice.SPEAKER_PHONE);
            if (hasTelephony()) {
                newAudioDevices.add(QNAudioDevice.EARPIECE);
            }
        }

        // Store state which is set to true if the device list has changed.
        boolean audioDeviceSetUpdated = !availableDevices.equals(newAudioDevices);
        // Update the existing audio device set.
        availableDevices = newAudioDevices;
        // Correct the state if needed.
        boolean needBluetoothAudioStart = routeMonitor.getState() == HeadsetState.HEADSET_AVAILABLE ? true : false;
        // Both a connecting and a disconnecting SCO link are stopped, and the monitor is refreshed
        // afterwards.
        boolean needBluetoothAudioStop = (routeMonitor.getState() == HeadsetState.SCO_DISCONNECTING)
                || (routeMonitor.getState() == HeadsetState.SCO_CONNECTING);

        if (needBluetoothAudioStop) {
            routeMonitor.stopScoAudio();
            routeMonitor.updateDevice();
        }

        // If SCO cannot be started, Bluetooth is dropped from the set and the set is marked
        // changed, so the route below gets re-applied.
        if (needBluetoothAudioStart && !needBluetoothAudioStop) {
            // Attempt to start Bluetooth SCO audio.
            if (!routeMonitor.startScoAudio()) {
                availableDevices.remove(QNAudioDevice.BLUETOOTH);
                audioDeviceSetUpdated = true;
            }
        }

        // Priority is connected SCO first, then a wired headset, then defaultDevice. For example,
        // with a headset plugged in and SCO connected, the result is BLUETOOTH.
        QNAudioDevice newAudioDevice = defaultDevice;
        if (routeMonitor.getState() == HeadsetState.SCO_CONNECTED) {
            Logging.d(TAG, "has bluetooth sco connected.");
            newAudioDevice = QNAudioDevice.BLUETOOTH;
        } else {
            if (wiredHeadsetConnected) {
                Logging.d(TAG, "has wiredHeadset connected.");
                newAudioDevice = QNAudioDevice.WIRED_HEADSET;
            } else {
                Logging.d(TAG, "use default audio output.");
            }
        }

        // Update selected audio device.
        if (newAudioDevice != selectedDevice || audioDeviceSetUpdated) {
            // This also runs when only the device set changed, which re-applies the speakerphone
            // flag for an unchanged device.
            setAudioDevice(newAudioDevice);
        }
        Logging.d(TAG, "update QNAudioDevice state done");
    }


    /**
     * The callback is wrapped in an adapter, and null detaches it. The call needs the module
     * created by start; stop clears both this callback and the microphone callback.
     */
    public void setAudioSourceCallback(QNAudioSourceCallback audioSourceCallback) {
        audioDeviceModule.setAudioSourceCallback(audioSourceCallback == null ? null : new AudioSourceCallbackAdapter(audioSourceCallback));
    }

    public void setMicrophoneAudioSourceCallback(QNAudioSourceCallback audioSourceCallback) {
        audioDeviceModule.setMicrophoneAudioSourceCallback(audioSourceCallback == null ? null : new AudioSourceCallbackAdapter(audioSourceCallback));
    }

    /**
     * Like the callback setters, this goes straight to the module, so start must have run.
     */
    public void setSpeakerMute(boolean speakerMute) {
        audioDeviceModule.setSpeakerMute(speakerMute);
    }

    // Sets the default audio device.
    public void setDefaultAudioRoute(boolean speakerOn) {
        // This changes no route by itself. It only takes effect on the next
        // updateAudioDeviceState().
        defaultDevice = (speakerOn || !hasTelephony()) ? QNAudioDevice.SPEAKER_PHONE : QNAudioDevice.EARPIECE;
    }

    /**
     * Turning the speaker off while Bluetooth is the selected route asks the monitor to resume the
     * Bluetooth route. selectedDevice itself is not changed here.
     */
    public void setSpeakerphoneOn(boolean speakerOn) {
        Logging.i(TAG, "setSpeakerphoneOn " + speakerOn);
        setSpeakerphone(speakerOn);
        if (!speakerOn && QNAudioDevice.BLUETOOTH.equals(selectedDevice)) {
            routeMonitor.resumeBluetoothRoute();
        }
    }

    // Sets the microphone mute state.
    private void setMicrophoneMute(boolean on) {
        // The system is only written when the value actually differs.
        if (audioManager.isMicrophoneMute() != on) {
            audioManager.setMicrophoneMute(on);
        }
    }

    // Checks whether a telephony is available.
    private boolean hasTelephony() {
        // Devices without this feature get no EARPIECE entry and no earpiece default.
        return appContext.getPackageManager().hasSystemFeature("android.hardware.telephony");
    }

    // Checks whether a wired headset is connected or not.
    // This is not a valid indication that audio playback is actually over the wired headset as audio routing depends on other conditions.
    @SuppressWarnings("deprecation")
    private boolean hasWiredHeadset() {
        // Below API 23 the legacy isWiredHeadsetOn flag is used. From API 23 on, all devices are
        // listed, and both a wired headset and a USB audio device count as connected.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return audioManager.isWiredHeadsetOn();
        } else {
            final AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
            for (AudioDeviceInfo device : devices) {
                int type = device.getType();
                if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    Logging.d(TAG, "mHasWiredHeadset: found wired headset");
                    return true;
                } else if (type == AudioDeviceInfo.TYPE_USB_DEVICE) {
                    Logging.d(TAG, "mHasWiredHeadset: found USB audio device");
                    return true;
                }
            }
            return false;
        }
    }

    private void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        appContext.registerReceiver(receiver, filter);
    }

    private void unregisterReceiver(BroadcastReceiver receiver) {
        appContext.unregisterReceiver(receiver);
    }

    // Sets the speaker phone mode.
    private void setSpeakerphone(boolean on) {
        boolean wasOn = audioManager.isSpeakerphoneOn();
        // Skips the system call when the speakerphone is already in the requested state.
        if (wasOn == on) {
            return;
        }
        audioManager.setSpeakerphoneOn(on);
    }

    // Changes selection of the currently active audio device.
    private void setAudioDevice(QNAudioDevice device) {
        Logging.i(TAG, "setAudioDeviceInternal(device=" + device + ")");
        // Expects the choice to be in availableDevices. The defaults added in
        // updateAudioDeviceState (speaker, earpiece only with telephony, wired headset) cover the
        // non-Bluetooth choices.
        AndroidUtils.assertState(availableDevices.contains(device));

        if (device == QNAudioDevice.NONE) {
            Logging.e(TAG, "Invalid audio device selection");
            return;
        }
        // The speakerphone is on only for SPEAKER_PHONE and switched off for every other route.
        // The listener hears only real changes of the selected device.
        setSpeakerphone(device == QNAudioDevice.SPEAKER_PHONE);

        if (selectedDevice != device) {
            selectedDevice = device;
            if (deviceListener != null) {
                deviceListener.onAudioDeviceChanged(device);
            }
        }
    }

    public void setDeviceListener(AudioDeviceListener deviceListener) {
        this.deviceListener = deviceListener;
    }

    public synchronized void pushExternalAudioFrame(byte[] bytes) {
        // Frames arriving while not RUNNING are dropped without a log line.
        if (state == AudioManagerState.RUNNING) {
            audioDeviceModule.inputExternalAudioFrame(bytes);
        }
    }

    // Receiver for the broadcasted intent when a wired headset is plugged in or unplugged.
    // The received intent will have an extra 'state' value where 0 means unplugged, and 1 means plugged.
    private class WiredHeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logging.d(TAG, WiredHeadsetReceiver.class.getSimpleName() + " - onReceive()");
            // A missing extra reads as 0, and any value other than 1 counts as unplugged.
            int state = intent.getIntExtra("state", 0);
            boolean plugged = (state == 1) ? true : false;
            if (wiredHeadsetConnected != plugged) {
                wiredHeadsetConnected = plugged;
                updateAudioDeviceState();
            }
        }
    }


    /**
     * Adapts the module's callback to QNAudioSourceCallback. Each buffer is delivered twice: first
     * in the short form, then with bits, rate and channels read from audioFormat at call time.
     * audioFormat is set in start.
     */
    private class AudioSourceCallbackAdapter implements JavaAudioDeviceModule.AudioSourceCallback {
        QNAudioSourceCallback callback;

        AudioSourceCallbackAdapter(QNAudioSourceCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onAudioSourceAvailable(ByteBuffer byteBuffer, int size, long tsNs) {
            if (callback != null) {
                callback.onAudioSourceAvailable(byteBuffer, size, tsNs);
                callback.onAudioSourceAvailable(byteBuffer, size,
                        audioFormat.getBitsPerSample(),
                        audioFormat.getSampleRate(),
                        audioFormat.getChannels(),
                        tsNs);
            }
        }
    }


}
