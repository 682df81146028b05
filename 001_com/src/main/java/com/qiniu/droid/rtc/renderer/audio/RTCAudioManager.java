/*
 * Manages Android audio for an RTC session around a WebRTC JavaAudioDeviceModule. start() builds
 * the module with echo, noise and sample-rate options, installs the microphone, external and
 * playout callbacks, and saves the system mode, speakerphone and mute state; stop() restores that
 * state and releases the module. The output route is chosen in updateAudioDeviceState from the
 * AudioRouter's Bluetooth state and a wired-headset flag, which a broadcast receiver keeps
 * current, and is applied by switching the speakerphone. Each captured microphone frame goes
 * through gain, an optional mixer and the registered frame listeners, and then a volume level is
 * computed. The state moves from UNINITIALIZED to INITIALIZED in the constructor, to RUNNING in
 * start(), and back to UNINITIALIZED in stop().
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

import com.qiniu.droid.rtc.QNAudioFormat;
import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNAudioVolumeCallback;
import com.qiniu.droid.rtc.QNMicrophoneEventListener;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNTrack;
import com.qiniu.droid.rtc.util.RtcConfig;
import com.qiniu.droid.rtc.utils.AudioProcessor;
import com.qiniu.droid.rtc.utils.DeviceInfo;
import com.qiniu.droid.rtc.utils.Logger;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.model.QNAudioDevice;
import com.qiniu.droid.rtc.qos.PlatformEvent;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * RTCAudioManager handles audio IO and sample rate.
 */
public class RTCAudioManager {

    /**
     * This is the only way to build an instance, because the constructor is private. A null
     * setting leaves the default route on the speakerphone.
     */
    public static RTCAudioManager create(Context appContext, QNRTCSetting setting) {
        return new RTCAudioManager(appContext, setting);
    }

    // AudioManager state.
    public enum AudioManagerState {
        /**
         * Holds until the constructor finishes, and is set again by stop(). start() refuses to run
         * from this state.
         */
        UNINITIALIZED,
        /**
         * Reached only at the end of the constructor. start() proceeds only from this state,
         * because it rejects both UNINITIALIZED and RUNNING.
         */
        INITIALIZED,
        /**
         * Set by start(). stop() and pushExternalAudioFrame act only while the manager is in this
         * state.
         */
        RUNNING,
    }

    private final Context appContext;
    private AudioManager audioManager;
    private final AudioRouter audioRouter;
    /**
     * Read from the system in start() and written back in stop(), together with the two saved
     * flags below.
     */
    private int savedAudioMode = AudioManager.MODE_INVALID;
    /**
     * The route used when Bluetooth SCO is not connected and no wired headset is present. It is
     * only ever SPEAKER_PHONE or EARPIECE, never NONE.
     */
    private QNAudioDevice defaultAudioDevice = QNAudioDevice.SPEAKER_PHONE;
    private boolean savedSpeakerphoneOn = false;
    private boolean savedMicrophoneMute = false;
    /**
     * Seeded by hasWiredHeadset() in start(), then changed only by WiredHeadsetReceiver.
     */
    private boolean wiredHeadsetConnected = false;
    private AudioManagerState state = AudioManagerState.UNINITIALIZED;
    /**
     * start() sets this to NONE. Because defaultAudioDevice is never NONE, the first
     * updateAudioDeviceState always sees a difference and applies a route.
     */
    private QNAudioDevice selectedAudioDevice;
    /**
     * Replaced by a freshly built set on each update, apart from the in-place removal of
     * Bluetooth, and compared by content to detect changes.
     */
    private Set<QNAudioDevice> availableAudioDevices = new HashSet<>();
    private BroadcastReceiver wiredHeadsetReceiver;
    private AudioRouteListener audioDeviceListener = null;
    private MicrophoneErrorHandler microphoneErrorHandler;
    private QNMicrophoneEventListener microphoneEventListener;
    private MicrophoneSourceCallback microphoneSourceCallback;
    private ExternalSourceCallback externalSourceCallback;
    private PlayDataCallback playDataCallback;
    /**
     * Guards the microphone callback's listener list, gain, track and volume callback, and also
     * the external callback's listener list. This keeps the setters and the per-frame capture code
     * from interleaving.
     */
    private final Object microphoneLock = new Object();
    /**
     * A separate lock for playout listeners, so playout delivery never contends with capture.
     */
    private final Object playLock = new Object();
    private boolean disableBuiltInAec = false;
    private boolean disableBuiltInNs = false;
    private boolean externalAudioRecord;
    private boolean communicationMode = true;
    private JavaAudioDeviceModule audioDeviceModule;
    /**
     * Volatile because setAudioMixer may run on a different thread from the capture callback,
     * which reads the field once per frame.
     */
    private volatile AudioMixer audioMixer;
    /**
     * 当前的音频采集格式
     */
    private QNAudioFormat audioFormat;

    /**
     * The order of steps matters. The module must exist before updateAudioFormat reads its
     * parameters, and the system audio state is saved before setMode changes it. After stop() the
     * state is UNINITIALIZED again, so a later start() on the same instance only logs and returns.
     */
    @SuppressWarnings("AnnotateVersionCheck")
    public synchronized void start() {

        if (state == AudioManagerState.UNINITIALIZED) {
            Logger.error("RTCAudioManager", "Error: please initialize first");
            return;
        }

        if (state == AudioManagerState.RUNNING) {
            Logger.error("RTCAudioManager", "AudioManager is already active");
            return;
        }

        Logger.info("RTCAudioManager", "AudioManager starting...");

        // stop() released the previous module, so each run gets a fresh one.
        audioDeviceModule = createAudioDeviceModule();
        updateAudioFormat();

        // Applies a flag stored earlier by setExternalAudioRecord, which could not reach the
        // module before it existed.
        audioDeviceModule.enableExternalAudioRecord(externalAudioRecord);

        microphoneSourceCallback = new MicrophoneSourceCallback();
        audioDeviceModule.setMicrophoneAudioSourceCallback(microphoneSourceCallback);

        externalSourceCallback = new ExternalSourceCallback();
        audioDeviceModule.setAudioSourceCallback(externalSourceCallback);

        playDataCallback = new PlayDataCallback();
        audioDeviceModule.setPlayDataCallback(playDataCallback);

        state = AudioManagerState.RUNNING;

        // Seeds the headset flag from the current hardware. From here on only the broadcast
        // receiver updates it.
        wiredHeadsetConnected = hasWiredHeadset();
        // NONE forces the first updateAudioDeviceState to call setAudioDevice.
        selectedAudioDevice = QNAudioDevice.NONE;

        // Store current audio state so we can restore it when done.
        savedAudioMode = audioManager.getMode();
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        savedMicrophoneMute = audioManager.isMicrophoneMute();

        // Use communication mode when enabled, otherwise normal mode.
        audioManager.setMode(communicationMode ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);

        // Always disable microphone mute during a WebRTC call.
        applyMicrophoneMute(false);

        // Do initial selection of audio device. This setting can later be changed
        // by adding/removing a BT or wired headset.
        availableAudioDevices.clear();
        // updateAudioDeviceState reads the router state to decide whether Bluetooth is offered,
        // so the router is started first.
        audioRouter.start();

        // Update the set of available audio devices.
        updateAudioDeviceState();

        // Register receiver for broadcast intents related to adding/removing a
        // wired headset.
        registerReceiver(wiredHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        Logger.info("RTCAudioManager", "AudioManager started");
    }

    /**
     * 创建并配置 ADM 实例
     */
    private JavaAudioDeviceModule createAudioDeviceModule() {
        // Each start builds a new error handler; the listener stored by
        // setMicrophoneEventListener is attached to it here.
        microphoneErrorHandler = new MicrophoneErrorHandler();
        microphoneErrorHandler.setMicrophoneEventListener(microphoneEventListener);
        // Communication mode picks the VOICE_COMMUNICATION capture source; otherwise the plain MIC
        // source is used. The same flag is also passed to the module.
        JavaAudioDeviceModule.Builder admBuilder = JavaAudioDeviceModule.builder(appContext)
                .setUseCommunicationMode(communicationMode)
                .setAudioSource(communicationMode ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC)
                .setAudioRecordErrorCallback(microphoneErrorHandler)
                .setAudioTrackErrorCallback(new AudioTrackErrorHandler());

        // Hardware AEC and NS are requested by default; the disable flags only switch them off.
        if (disableBuiltInAec) {
            Logger.warn("RTCAudioManager", "Disable built-in AEC even if device supports it");
            admBuilder.setUseHardwareAcousticEchoCanceler(false);
        } else {
            Logger.info("RTCAudioManager", "Enable built-in AEC if device supports it");
            admBuilder.setUseHardwareAcousticEchoCanceler(true);
        }

        if (disableBuiltInNs) {
            Logger.warn("RTCAudioManager", "Disable built-in NS even if device supports it");
            admBuilder.setUseHardwareNoiseSuppressor(false);
        } else {
            Logger.info("RTCAudioManager", "Enable built-in NS if device supports it");
            admBuilder.setUseHardwareNoiseSuppressor(true);
        }

        // 低采样率设备在非外部采集时使用 16k 采样率
        if (RtcConfig.getInstance().isAudioSampleRateSupported() && !externalAudioRecord) {
            // The 16 kHz rate applies to both capture and playout. It is skipped for external
            // capture, whose frames come from the caller. setAudioInputParams rejects changes
            // under the same condition, so the rate stays fixed.
            Logger.warn("RTCAudioManager", "use low audio sample rate (16kHz) on " + Build.MODEL);
            admBuilder.setInputSampleRate(16000);
            admBuilder.setOutputSampleRate(16000);
        } else {
            Logger.info("RTCAudioManager", "use default audio sample rate on " + Build.MODEL);
        }

        return (JavaAudioDeviceModule) admBuilder.createAudioDeviceModule();
    }

    /**
     * May be called before start(). The flag is stored and applied when the module is built, and
     * it also decides whether 16 kHz is forced.
     */
    public void setExternalAudioRecord(boolean externalAudioRecord) {
        this.externalAudioRecord = externalAudioRecord;
        if (audioDeviceModule != null) {
            audioDeviceModule.enableExternalAudioRecord(this.externalAudioRecord);
        }
    }

    /**
     * Changes the system mode immediately, even when the manager is not running. If this is called
     * before start(), the mode set here is the one start() saves and stop() later restores.
     */
    public void setCommunicationMode(boolean communicationMode) {
        this.communicationMode = communicationMode;
        audioManager.setMode(this.communicationMode ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
        if (audioDeviceModule != null) {
            audioDeviceModule.setUseCommunicationMode(this.communicationMode);
        }
    }

    /**
     * Ignored on devices held to 16 kHz microphone capture, and also before start(), when no
     * module exists. After a change, the cached audioFormat is rebuilt so listeners receive the
     * new rate and channel count.
     */
    public void setAudioInputParams(int sampleRateInHz, int channelCount) {
        if (RtcConfig.getInstance().isAudioSampleRateSupported() && !externalAudioRecord) {
            Logger.warn("RTCAudioManager", "Should use low audio sample rate (16kHz) on " + Build.MODEL);
            return;
        }

        if (audioDeviceModule != null) {
            audioDeviceModule.setInputAudioParams(sampleRateInHz, channelCount);
            updateAudioFormat();
        }
    }

    /**
     * 获取当前持有的 ADM 实例
     */
    public JavaAudioDeviceModule getAudioDeviceModule() {
        // Null before the first start(). After stop() it still returns the released module.
        return audioDeviceModule;
    }

    /**
     * 获取当前使用的音频采集格式
     */
    public QNAudioFormat getAudioFormat() {
        // Null until start() computes it from the module.
        return audioFormat;
    }

    /**
     * The receiver and router are stopped before the saved speakerphone, mute and mode values are
     * restored, so no headset event can reroute audio during the restore. The capture callbacks
     * are unset and dropped, so the listener, gain and volume methods find null afterwards.
     */
    @SuppressWarnings("AnnotateVersionCheck")
    public synchronized void stop() {
        Logger.info("RTCAudioManager", "AudioManager stop");
        if (state != AudioManagerState.RUNNING) {
            Logger.error("RTCAudioManager", "Trying to stop AudioManager in incorrect state: " + state);
            return;
        }
        // Set first, so that pushExternalAudioFrame, which shares this monitor, and any later
        // start() both see the stopped state.
        state = AudioManagerState.UNINITIALIZED;

        unregisterReceiver(wiredHeadsetReceiver);
        audioRouter.stop();

        // Restore previously stored audio states.
        applySpeakerphoneOn(savedSpeakerphoneOn);
        applyMicrophoneMute(savedMicrophoneMute);
        audioManager.setMode(savedAudioMode);

        audioDeviceModule.setMicrophoneAudioSourceCallback(null);
        audioDeviceModule.setAudioSourceCallback(null);
        microphoneSourceCallback = null;
        externalSourceCallback = null;
        audioDeviceModule.release();

        Logger.info("RTCAudioManager", "AudioManager stopped");
    }

    /**
     * Changes selection of the currently active audio device.
     */
    public void updateAudioDeviceState() {
        // Rebuilds the available-device set and picks a route in priority order: a connected
        // Bluetooth SCO link, then a wired headset, then defaultAudioDevice. Example: with the
        // router SCO_CONNECTED, no wired headset and a telephony-capable phone, the set becomes
        // {BLUETOOTH, SPEAKER_PHONE, EARPIECE} and BLUETOOTH is selected.
        Logger.warn("RTCAudioManager", "updateAudioDeviceState()");
        // A lost headset or a disconnecting SCO link is torn down before the set is rebuilt.
        if (audioRouter.getState() == AudioRouteState.HEADSET_UNAVAILABLE
                || audioRouter.getState() == AudioRouteState.SCO_DISCONNECTING) {
            audioRouter.stopSco();
        }

        boolean audioDeviceSetUpdated = false;
        Set<QNAudioDevice> newAudioDevices = new HashSet<>();

        // Bluetooth is offered while SCO is connected or connecting, or when a headset is merely
        // available.
        if (audioRouter.getState() == AudioRouteState.SCO_CONNECTED
                || audioRouter.getState() == AudioRouteState.SCO_CONNECTING
                || audioRouter.getState() == AudioRouteState.HEADSET_AVAILABLE) {
            newAudioDevices.add(QNAudioDevice.BLUETOOTH);
        }
        // A wired headset replaces both built-in outputs in the set. The earpiece is listed only
        // on devices with telephony.
        if (wiredHeadsetConnected) {
            newAudioDevices.add(QNAudioDevice.WIRED_HEADSET);
        } else {
            newAudioDevices.add(QNAudioDevice.SPEAKER_PHONE);
            if (hasTelephonyFeature()) {
                newAudioDevices.add(QNAudioDevice.EARPIECE);
            }
        }
        // Content comparison means a rebuilt set identical to the old one does not count as a
        // change.
        audioDeviceSetUpdated |= !availableAudioDevices.equals(newAudioDevices);
        availableAudioDevices = newAudioDevices;

        // In an in-between SCO state the link is restarted. Otherwise, an available headset whose
        // SCO cannot be used is dropped. Example: HEADSET_AVAILABLE with isScoAvailable() false
        // removes BLUETOOTH and marks the set changed, so setAudioDevice runs even when the route
        // itself is unchanged.
        boolean needSco = audioRouter.getState() == AudioRouteState.HEADSET_AVAILABLE;
        boolean needResetRoute = (audioRouter.getState() == AudioRouteState.SCO_DISCONNECTING
                || audioRouter.getState() == AudioRouteState.SCO_CONNECTING);
        if (needResetRoute) {
            audioRouter.stopSco();
            audioRouter.startSco();
        } else if (needSco && !audioRouter.isScoAvailable()) {
            // 蓝牙耳机可用但 SCO 不可用时，移除蓝牙设备
            availableAudioDevices.remove(QNAudioDevice.BLUETOOTH);
            audioDeviceSetUpdated = true;
        }

        QNAudioDevice newAudioDevice = defaultAudioDevice;
        if (audioRouter.getState() == AudioRouteState.SCO_CONNECTED) {
            Logger.info("RTCAudioManager", "has bluetooth sco connected.");
            newAudioDevice = QNAudioDevice.BLUETOOTH;
        } else if (wiredHeadsetConnected) {
            Logger.info("RTCAudioManager", "has wiredHeadset connected.");
            newAudioDevice = QNAudioDevice.WIRED_HEADSET;
        } else {
            Logger.info("RTCAudioManager", "use default audio output.");
        }

        // Switch to new device but only if there has been any changes.
        if (newAudioDevice != selectedAudioDevice || audioDeviceSetUpdated) {
            // A changed set alone is enough to re-apply the route, which refreshes both the
            // availability flag sent to DeviceInfo and the speakerphone state.
            setAudioDevice(newAudioDevice);
        }

        Logger.info("RTCAudioManager", "update QNAudioDevice state done");
    }

    /**
     * Only gathers services and builds the receiver. Nothing is registered and no system audio
     * state changes until start().
     */
    private RTCAudioManager(Context context, QNRTCSetting setting) {
        appContext = context;
        audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        audioRouter = AudioRouter.create(context, this);

        if (setting != null) {
            setDefaultAudioRouteToSpeakerphone(setting.isDefaultAudioRouteToSpeakerphone());
        }

        // Create and initialize the WiredHeadsetReceiver.
        wiredHeadsetReceiver = new WiredHeadsetReceiver();

        state = AudioManagerState.INITIALIZED;

        Logger.debug("RTCAudioManager", "Default QNAudioDevice: " + defaultAudioDevice);
    }

    /**
     * The listener is stored so the handler built by the next start() receives it, and it is also
     * forwarded to the current handler if one exists.
     */
    public void setMicrophoneEventListener(QNMicrophoneEventListener listener) {
        microphoneEventListener = listener;
        if (microphoneErrorHandler != null) {
            microphoneErrorHandler.setMicrophoneEventListener(listener);
        }
    }

    /**
     * Takes effect only while started. The gain lives on the capture callback, which start()
     * recreates, so each new run begins at 1.0.
     */
    public void setRecordGain(double gain) {
        synchronized (microphoneLock) {
            if (microphoneSourceCallback != null) {
                microphoneSourceCallback.setGain(gain);
            }
        }
    }

    /**
     * The track's volume callback hears the microphone level of every captured frame.
     */
    public void setVolumeCallback(QNTrack track, QNAudioVolumeCallback callback) {
        // Stored on the capture callback, so the setting is lost at stop() and must be set again
        // after each start().
        synchronized (microphoneLock) {
            if (microphoneSourceCallback != null) {
                microphoneSourceCallback.track = track;
                microphoneSourceCallback.volumeCallback = callback;
            }
        }
    }

    /**
     * The mixer's music is mixed into each microphone frame before the frame listeners see it.
     */
    public void setAudioMixer(AudioMixer audioMixer) {
        // Passing null stops mixing. The capture callback takes one snapshot of this field per
        // frame.
        this.audioMixer = audioMixer;
    }

    /**
     * Listeners added before start() or after stop() are dropped, because no capture callback
     * exists to hold them.
     */
    public void addMicrophoneFrameListener(QNAudioFrameListener audioFrameListener) {
        synchronized (microphoneLock) {
            if (microphoneSourceCallback != null) {
                microphoneSourceCallback.addFrameListener(audioFrameListener);
            }
        }
    }

    public void removeMicrophoneFrameListener(QNAudioFrameListener audioFrameListener) {
        synchronized (microphoneLock) {
            if (microphoneSourceCallback != null) {
                microphoneSourceCallback.removeFrameListener(audioFrameListener);
            }
        }
    }

    /**
     * Unlike the microphone methods, these take no lock here, because ExternalSourceCallback locks
     * microphoneLock itself.
     */
    public void addExternalFrameListener(QNAudioFrameListener audioFrameListener) {
        if (externalSourceCallback != null) {
            externalSourceCallback.addFrameListener(audioFrameListener);
        }
    }

    public void removeExternalFrameListener(QNAudioFrameListener audioFrameListener) {
        if (externalSourceCallback != null) {
            externalSourceCallback.removeFrameListener(audioFrameListener);
        }
    }

    /**
     * Playout listeners are guarded by playLock inside PlayDataCallback.
     */
    public void addPlayFrameListener(QNAudioFrameListener audioFrameListener) {
        if (playDataCallback != null) {
            playDataCallback.addFrameListener(audioFrameListener);
        }
    }

    public void removePlayFrameListener(QNAudioFrameListener audioFrameListener) {
        if (playDataCallback != null) {
            playDataCallback.removeFrameListener(audioFrameListener);
        }
    }

    /**
     * Relies on start() having built the module.
     */
    public void setSpeakerMute(boolean mute) {
        audioDeviceModule.setSpeakerMute(mute);
    }

    public void setAudioDeviceListener(AudioRouteListener audioDeviceListener) {
        this.audioDeviceListener = audioDeviceListener;
    }

    /**
     * Shares the monitor with start() and stop(), so a frame reaches the module only while it is
     * RUNNING and not yet released. Frames pushed at other times are dropped.
     */
    public synchronized void pushExternalAudioFrame(byte[] data) {
        if (state == AudioManagerState.RUNNING) {
            audioDeviceModule.inputExternalAudioFrame(data);
        }
    }

    /**
     * Returns 0 when there is no capture callback. Otherwise it returns the last computed level,
     * which stays at 1.0 until the first frame arrives.
     */
    public float getMicrophoneVolume() {
        if (microphoneSourceCallback != null) {
            return (float) microphoneSourceCallback.getVolume();
        }
        return 0.f;
    }

    /**
     * Availability is reported before the NONE check, so a rejected NONE still marks the device
     * unavailable. Only SPEAKER_PHONE turns the speakerphone on; every other route turns it off.
     * The listener fires only when the selection actually changes.
     */
    private void setAudioDevice(QNAudioDevice device) {
        Logger.debug("RTCAudioManager", "setAudioDeviceInternal(device=" + device + ")");
        DeviceInfo.setAudioDeviceAvailable(availableAudioDevices.contains(device));

        if (device == QNAudioDevice.NONE) {
            Logger.error("RTCAudioManager", "Invalid audio device selection");
            return;
        }

        // 更新系统音频
        applySpeakerphoneOn(device == QNAudioDevice.SPEAKER_PHONE);
        if (selectedAudioDevice != device) {
            selectedAudioDevice = device;
            if (audioDeviceListener != null) {
                audioDeviceListener.onAudioRouteChanged(selectedAudioDevice);
            }
        }
    }

    /**
     * 设置系统扬声器开关
     */
    private void applySpeakerphoneOn(boolean on) {
        // Writes only when the value differs, which avoids redundant system calls.
        if (audioManager.isSpeakerphoneOn() != on) {
            audioManager.setSpeakerphoneOn(on);
        }
    }

    /**
     * 根据 ADM 当前参数更新音频采集格式
     */
    private void updateAudioFormat() {
        // Channels are 2 for stereo input and 1 otherwise. Bits per sample is the module's format
        // value times 8; for example, 2 becomes 16.
        int channelCount = audioDeviceModule.isUseInputStereo() ? 2 : 1;
        int sampleRate = audioDeviceModule.getInputSamplerate();
        int bitsPerSample = audioDeviceModule.getAudioFormat() * 8;
        audioFormat = new QNAudioFormat(channelCount, sampleRate, bitsPerSample);
        Logger.debug("RTCAudioManager", "reset audio record format : " + audioFormat.toString());
    }

    /**
     * 代码设置默认使用扬声器播放
     */
    public void setDefaultAudioRouteToSpeakerphone(boolean defaultToSpeakerphone) {
        // Only stores the default. It takes effect at the next updateAudioDeviceState, when no SCO
        // link or wired headset claims the route.
        if (defaultToSpeakerphone) {
            defaultAudioDevice = QNAudioDevice.SPEAKER_PHONE;
        } else {
            defaultAudioDevice = QNAudioDevice.EARPIECE;
        }
    }

    /**
     * 代码设置是否使用扬声器播放
     */
    public void setSpeakerphoneOn(boolean enable) {
        // Switches the speaker directly without touching selectedAudioDevice, so a later
        // updateAudioDeviceState that calls setAudioDevice sets the speaker again according to the
        // selected route.
        Logger.debug("RTCAudioManager", "setSpeakerphoneOn " + enable);
        applySpeakerphoneOn(enable);

        // Turning the speaker off while Bluetooth is selected asks the router to re-establish the
        // Bluetooth path.
        if (!enable && QNAudioDevice.BLUETOOTH.equals(selectedAudioDevice)) {
            audioRouter.resetBluetoothRoute();
        }
    }

    private void applyMicrophoneMute(boolean on) {
        if (audioManager.isMicrophoneMute() != on) {
            audioManager.setMicrophoneMute(on);
        }
    }

    /**
     * Checks whether the device supports telephony, i.e. has an earpiece.
     */
    private boolean hasTelephonyFeature() {
        return appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Checks whether a wired headset is connected or not.
     * This is not a valid indication that audio playback is actually over the wired headset as audio routing depends on other conditions.
     * We only use it as an early indicator (during initialization) of an attached wired headset.
     */
    @SuppressWarnings("deprecation")
    private boolean hasWiredHeadset() {
        // Below API 23 this uses the single deprecated flag. From API 23 it scans all devices and
        // also counts a USB audio device as a wired headset.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return audioManager.isWiredHeadsetOn();
        } else {
            final AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
            for (AudioDeviceInfo device : devices) {
                final int type = device.getType();
                if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    Logger.info("RTCAudioManager", "mHasWiredHeadset: found wired headset");
                    return true;
                } else if (type == AudioDeviceInfo.TYPE_USB_DEVICE) {
                    Logger.info("RTCAudioManager", "mHasWiredHeadset: found USB audio device");
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Registration uses the application context, the same context that unregisterReceiver uses in
     * stop().
     */
    private void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        appContext.registerReceiver(receiver, filter);
    }

    private void unregisterReceiver(BroadcastReceiver receiver) {
        appContext.unregisterReceiver(receiver);
    }

    /**
     * Delivers externally pushed audio to listeners, labelled with the cached audioFormat rather
     * than a format sent with the frame.
     */
    private class ExternalSourceCallback implements JavaAudioDeviceModule.AudioSourceCallback {
        private final List<QNAudioFrameListener> frameListeners = new ArrayList<>();

        void addFrameListener(QNAudioFrameListener frameListener) {
            synchronized (microphoneLock) {
                frameListeners.add(frameListener);
            }
        }

        void removeFrameListener(QNAudioFrameListener frameListener) {
            synchronized (microphoneLock) {
                frameListeners.remove(frameListener);
            }
        }

        @Override
        public void onAudioSourceAvailable(ByteBuffer byteBuffer, int length, long timeStampNs) {
            synchronized (microphoneLock) {
                // Rewinding before the first listener and after each one means every listener
                // reads from position 0, whatever the previous listener consumed.
                byteBuffer.rewind();
                for (QNAudioFrameListener listener : frameListeners) {
                    listener.onAudioFrameAvailable(byteBuffer, length, audioFormat.getBitsPerSample(),
                            audioFormat.getSampleRate(), audioFormat.getChannels());
                    byteBuffer.rewind();
                }
            }
        }
    }

    /**
     * The per-frame microphone pipeline: apply gain, mix in the mixer's audio, notify listeners,
     * then compute and report a volume. Every step runs under microphoneLock, so listener changes
     * and gain or callback updates wait for the frame to finish.
     */
    private class MicrophoneSourceCallback implements JavaAudioDeviceModule.AudioSourceCallback {
        private final List<QNAudioFrameListener> frameListeners = new ArrayList<>();
        private QNAudioVolumeCallback volumeCallback;
        private QNTrack track;
        private double gain = 1.0d;
        private volatile double volume = 1.0d;

        /**
         * No lock here, because every caller in RTCAudioManager already holds microphoneLock.
         */
        void addFrameListener(QNAudioFrameListener frameListener) {
            frameListeners.add(frameListener);
        }

        void removeFrameListener(QNAudioFrameListener frameListener) {
            frameListeners.remove(frameListener);
        }

        void setGain(double gain) {
            this.gain = gain;
        }

        double getVolume() {
            return volume;
        }

        @Override
        public void onAudioSourceAvailable(ByteBuffer byteBuffer, int length, long timeStampNanos) {
            synchronized (microphoneLock) {
                byteBuffer.rewind();
                // A gain between 0.99 and 1.0 inclusive is treated as unity and skipped. For
                // example, 0.995 leaves the samples unchanged, while 0.5 or 1.5 rescales them in
                // place.
                if (gain < 0.99f || gain > 1.0d) {
                    AudioProcessor.applyGain(byteBuffer, length, gain);
                    byteBuffer.rewind();
                }
                // Read once so that a concurrent setAudioMixer cannot swap the mixer partway
                // through a frame.
                AudioMixer mixer = audioMixer;
                if (mixer != null) {
                    mixer.mix(byteBuffer, length, audioFormat);
                }

                // Listeners see the frame after gain and mixing have been applied.
                for (QNAudioFrameListener listener : frameListeners) {
                    listener.onAudioFrameAvailable(byteBuffer, length, audioFormat.getBitsPerSample(),
                            audioFormat.getSampleRate(), audioFormat.getChannels());
                    byteBuffer.rewind();
                }

                // The level is computed from a copy of the first length bytes, after gain, mixing
                // and the listeners, and is then divided by a fixed constant.
                byte[] src = new byte[length];
                byteBuffer.get(src, 0, length);
                volume = AudioProcessor.computeVolume(src) / 39.11730073691797;
                byteBuffer.rewind();

                // The callback receives whatever track setVolumeCallback stored, which may be
                // null.
                if (volumeCallback != null) {
                    volumeCallback.onVolumeChanged(track, volume);
                }
            }
        }
    }

    /**
     * Playout listeners receive the format values that the module passes with each buffer, not the
     * capture audioFormat.
     */
    private class PlayDataCallback implements JavaAudioDeviceModule.AudioDataCallback {
        private final List<QNAudioFrameListener> frameListeners = new ArrayList<>();

        void addFrameListener(QNAudioFrameListener frameListener) {
            synchronized (playLock) {
                frameListeners.add(frameListener);
            }
        }

        void removeFrameListener(QNAudioFrameListener frameListener) {
            synchronized (playLock) {
                frameListeners.remove(frameListener);
            }
        }

        @Override
        public void onAudioDataAvailable(ByteBuffer src, int sizeInBytes, int bitsPerSample, int sampleRate, int channels, long presentationTimeStamp) {
            synchronized (playLock) {
                for (QNAudioFrameListener listener : frameListeners) {
                    listener.onAudioFrameAvailable(src, sizeInBytes, bitsPerSample, sampleRate, channels);
                    src.rewind();
                }
            }
        }
    }

    /**
     * Each recording error is logged, passed to the app's listener if one is set, and reported to
     * the native layer. Init failures use 23006; start and runtime failures share 23007.
     */
    private class MicrophoneErrorHandler implements JavaAudioDeviceModule.AudioRecordErrorCallback {
        private QNMicrophoneEventListener microphoneEventListener;

        public void setMicrophoneEventListener(QNMicrophoneEventListener listener) {
            microphoneEventListener = listener;
        }

        @Override
        public void onWebRtcAudioRecordInitError(String errorMessage) {
            Logger.error("RTCAudioManager", "Audio record init error : " + errorMessage);
            if (microphoneEventListener != null) {
                microphoneEventListener.onError(23006, errorMessage);
            }
            QNRTCNative.reportPlatformError(new PlatformEvent.EventSDKError(23006, errorMessage));
        }

        @Override
        public void onWebRtcAudioRecordStartError(JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode, String errorMessage) {
            Logger.error("RTCAudioManager", "Audio record start error : [" + errorCode + ", " + errorMessage + "]");
            if (microphoneEventListener != null) {
                microphoneEventListener.onError(23007, errorMessage);
            }
            QNRTCNative.reportPlatformError(new PlatformEvent.EventSDKError(23007, errorMessage));
        }

        @Override
        public void onWebRtcAudioRecordError(String errorMessage) {
            Logger.error("RTCAudioManager", "Audio record  error : " + errorMessage);
            if (microphoneEventListener != null) {
                microphoneEventListener.onError(23007, errorMessage);
            }
            QNRTCNative.reportPlatformError(new PlatformEvent.EventSDKError(23007, errorMessage));
        }
    }

    /**
     * Playout errors are only logged; nothing is forwarded to listeners or to the native layer.
     */
    private class AudioTrackErrorHandler implements JavaAudioDeviceModule.AudioTrackErrorCallback {
        @Override
        public void onWebRtcAudioTrackInitError(String errorMessage) {
            Logger.error("RTCAudioManager", "Audio track init error : " + errorMessage);
        }

        @Override
        public void onWebRtcAudioTrackStartError(JavaAudioDeviceModule.AudioTrackStartErrorCode errorCode, String errorMessage) {
            Logger.error("RTCAudioManager", "Audio track start error : [" + errorCode + ", " + errorMessage + "]");
        }

        @Override
        public void onWebRtcAudioTrackError(String errorMessage) {
            Logger.error("RTCAudioManager", "Audio track error : " + errorMessage);
        }
    }

    /**
     * Receiver which handles changes in wired headset availability.
     */
    private class WiredHeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info("RTCAudioManager", "WiredHeadsetReceiver - onReceive()");
            // The "state" extra is 1 for plugged and 0 for unplugged; a missing extra counts as
            // unplugged.
            int state = intent.getIntExtra("state", 0);
            boolean hasWiredHeadset = (state == 1);
            // Only a real change triggers a reroute, so repeated broadcasts that report the same
            // state do nothing.
            if (wiredHeadsetConnected != hasWiredHeadset) {
                wiredHeadsetConnected = hasWiredHeadset;
                updateAudioDeviceState();
            }
        }
    }
}
