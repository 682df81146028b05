/*
 * Chooses and applies the audio output route for a call: speakerphone, earpiece, wired headset or
 * Bluetooth. The private constructor, reached through create, reads defaults from the setting and
 * leaves the state INITIALIZED. start saves the current mode, speakerphone and mute settings,
 * switches to communication mode, starts the AudioRouteMonitor and listens for headset plug
 * broadcasts; stop restores those settings and detaches both. updateAudioDeviceState rebuilds the
 * available device set from the monitor's Bluetooth state and the wired headset flag, then selects
 * a device and notifies the listener.
 */
package com.qiniu.droid.rtc.renderer.audio;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.utils.Base64Utils;
import com.qiniu.droid.rtc.utils.DeviceCompat;
import com.qiniu.droid.rtc.model.QNAudioDevice;

import java.util.HashSet;
import java.util.Set;

import org.webrtc.Logging;
import org.webrtc.voiceengine.WebRtcAudioRecord;
import org.webrtc.voiceengine.WebRtcAudioUtils;

public class AudioDeviceManager {

    private final Context context;
    private final AudioRouteMonitor audioRouteMonitor;
    private AudioManager audioManager;

    public enum AudioManagerState {
        UNINITIALIZED,
        INITIALIZED,
        RUNNING
    }

    /**
     * UNINITIALIZED until the constructor finishes and RUNNING between start and stop; stop goes
     * back to UNINITIALIZED, so start on the same instance refuses to run after a stop.
     */
    private AudioManagerState state = AudioManagerState.UNINITIALIZED;
    /**
     * Values captured by start and restored by stop; MODE_INVALID marks that nothing was saved
     * yet.
     */
    private int savedAudioMode = AudioManager.MODE_INVALID;
    private boolean savedSpeakerphoneOn = false;
    private boolean savedMicMute = false;
    private boolean wiredHeadsetConnected = false;
    private QNAudioDevice selectedDevice;
    /**
     * Route used when neither Bluetooth SCO nor a wired headset is connected; set from the setting
     * in the constructor.
     */
    private QNAudioDevice defaultDevice = QNAudioDevice.SPEAKER_PHONE;
    /**
     * Replaced by a new set on each updateAudioDeviceState, after which Bluetooth may still be
     * removed from it.
     */
    private Set<QNAudioDevice> availableDevices = new HashSet<>();

    private BroadcastReceiver wiredHeadsetReceiver;

    private AudioDeviceListener deviceListener = null;

    /**
     * When true, start tells WebRTC to use its own echo canceller or noise suppressor instead of
     * the platform's.
     */
    private boolean disableBuiltInAec = false;
    private boolean disableBuiltInNs = false;

    public static AudioDeviceManager create(Context context, QNRTCSetting setting) {
        return new AudioDeviceManager(context, setting);
    }

    public synchronized void start() {
        // start needs the constructor to have run and the manager not already running.
        if (state == AudioManagerState.UNINITIALIZED) {
            Logging.e("RTCAudioManager", "Error: please initialize first");
            return;
        }

        if (state == AudioManagerState.RUNNING) {
            Logging.e("RTCAudioManager", "AudioManager is already active");
            return;
        }

        Logging.d("RTCAudioManager", "AudioManager starting...");

        if (disableBuiltInAec) {
            Logging.w("RTCAudioManager", "Disable built-in AEC even if device supports it");
            WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(true);
        } else {
            Logging.d("RTCAudioManager", "Enable built-in AEC if device supports it");
            WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(false);
        }

        if (disableBuiltInNs) {
            Logging.w("RTCAudioManager", "Disable built-in NS even if device supports it");
            WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(true);
        } else {
            Logging.d("RTCAudioManager", "Enable built-in NS if device supports it");
            WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(false);
        }

        // A 16 kHz default sample rate is forced only on devices DeviceCompat flags, and not when
        // external audio input is enabled.
        if (DeviceCompat.getInstance().isLowSampleRateRequired() && !WebRtcAudioRecord.isExternalAudioInputEnabled()) {
            Logging.w("RTCAudioManager", "use low audio sample rate (16kHz) on " + Build.MODEL);
            WebRtcAudioUtils.setDefaultSampleRateHz(16000);
        } else {
            Logging.d("RTCAudioManager", "use default audio sample rate on " + Build.MODEL);
        }

        state = AudioManagerState.RUNNING;

        wiredHeadsetConnected = hasWiredHeadset();
        // NONE makes the first updateAudioDeviceState see a change and select a device.
        selectedDevice = QNAudioDevice.NONE;

        // Saved before switching to MODE_IN_COMMUNICATION so stop can put them back.
        savedAudioMode = audioManager.getMode();
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        savedMicMute = audioManager.isMicrophoneMute();

        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        setMicrophoneMuteInternal(false);

        // Emptied so the first update always counts the device set as changed, since the new set
        // is never empty.
        availableDevices.clear();
        audioRouteMonitor.start();

        updateAudioDeviceState();
        // Registered after the initial route is chosen; later plug events reroute only when the
        // headset flag actually changes.
        registerReceiver(wiredHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        Logging.d("RTCAudioManager", "AudioManager started");
    }

    public synchronized void stop() {
        Logging.d("RTCAudioManager", "AudioManager stop");

        if (state != AudioManagerState.RUNNING) {
            Logging.e("RTCAudioManager", "Trying to stop AudioManager in incorrect state: " + state);
            return;
        }
        state = AudioManagerState.UNINITIALIZED;

        // The receiver is removed first so no headset event triggers routing while settings are
        // being restored.
        unregisterReceiver(wiredHeadsetReceiver);

        audioRouteMonitor.stop();

        setSpeakerphoneOnInternal(savedSpeakerphoneOn);
        setMicrophoneMuteInternal(savedMicMute);
        audioManager.setMode(savedAudioMode);

        Logging.d("RTCAudioManager", "AudioManager stopped");
    }

    /**
     * Changes selection of the currently active audio device.
     */
    private void setAudioDeviceInternal(QNAudioDevice device) {
        Logging.i("RTCAudioManager", "setAudioDeviceInternal(device=" + device + ")");
        // The device must be in the current available set; NONE is rejected just below as well.
        Base64Utils.assertTrue(availableDevices.contains(device));

        if (device == QNAudioDevice.NONE) {
            Logging.e("RTCAudioManager", "Invalid audio device selection");
            return;
        }

        // Only SPEAKER_PHONE turns the speakerphone on; earpiece, wired headset and Bluetooth all
        // turn it off.
        boolean speakerOn = device == QNAudioDevice.SPEAKER_PHONE;

        setSpeakerphoneOnInternal(speakerOn);

        // The listener hears only real changes, though the speakerphone state is applied on every
        // call.
        if (selectedDevice != device) {
            selectedDevice = device;
            if (deviceListener != null) {
                deviceListener.onAudioDeviceChanged(device);
            }
        }
    }

    private void setSpeakerphoneOnInternal(boolean on) {
        // Calls the platform only when the value actually differs.
        if (audioManager.isSpeakerphoneOn() != on) {
            audioManager.setSpeakerphoneOn(on);
        }
    }

    public void updateAudioDeviceState() {
        // Update the set of available audio devices.
        Logging.w("RTCAudioManager", "updateAudioDeviceState()");

        // A lost headset or a disconnecting SCO link is shut down before the device set is
        // rebuilt.
        if (audioRouteMonitor.getState() == AudioRouteState.HEADSET_UNAVAILABLE
                || audioRouteMonitor.getState() == AudioRouteState.SCO_DISCONNECTING) {
            audioRouteMonitor.stopSco();
        }

        Set<QNAudioDevice> newAudioDevices = new HashSet<>();
        // Bluetooth is offered while SCO is connected or connecting, or while a headset is
        // available to connect to.
        if (audioRouteMonitor.getState() == AudioRouteState.SCO_CONNECTED
                || audioRouteMonitor.getState() == AudioRouteState.SCO_CONNECTING
                || audioRouteMonitor.getState() == AudioRouteState.HEADSET_AVAILABLE) {
            newAudioDevices.add(QNAudioDevice.BLUETOOTH);
        }

        // A wired headset replaces the built-in outputs: speakerphone and earpiece are offered
        // only when none is plugged in, and earpiece only on devices with telephony.
        if (wiredHeadsetConnected) {
            newAudioDevices.add(QNAudioDevice.WIRED_HEADSET);
        } else {
            newAudioDevices.add(QNAudioDevice.SPEAKER_PHONE);
            if (hasTelephonyFeature()) {
                newAudioDevices.add(QNAudioDevice.EARPIECE);
            }
        }

        // Compared before the Bluetooth pruning below, which sets the flag itself when it removes
        // BLUETOOTH.
        boolean audioDeviceSetUpdated = !availableDevices.equals(newAudioDevices);

        availableDevices = newAudioDevices;

        boolean willReconnectSCO = (audioRouteMonitor.getState() == AudioRouteState.HEADSET_AVAILABLE);
        boolean hasSCODisconnecting = (audioRouteMonitor.getState() == AudioRouteState.SCO_DISCONNECTING);

        if (hasSCODisconnecting) {
            audioRouteMonitor.startSco();
            audioRouteMonitor.stopSco();
        } else if (willReconnectSCO) {
            // An available headset whose SCO audio is not available is dropped from the set.
            if (!audioRouteMonitor.isBluetoothScoAvailable()) {
                availableDevices.remove(QNAudioDevice.BLUETOOTH);
                audioDeviceSetUpdated = true;
            }
        }

        // Local copy, so the configured default is kept. Priority is connected SCO, then wired
        // headset, then the configured default; with a wired headset plugged in and SCO only
        // connecting, WIRED_HEADSET is chosen though BLUETOOTH is offered.
        QNAudioDevice defaultDevice = this.defaultDevice;

        if (audioRouteMonitor.getState() == AudioRouteState.SCO_CONNECTED) {
            Logging.d("RTCAudioManager", "has bluetooth sco connected.");
            defaultDevice = QNAudioDevice.BLUETOOTH;
        } else if (wiredHeadsetConnected) {
            Logging.d("RTCAudioManager", "has wiredHeadset connected.");
            defaultDevice = QNAudioDevice.WIRED_HEADSET;
        } else {
            Logging.d("RTCAudioManager", "use default audio output.");
        }

        // Each branch above picks a device that was added to the set, which satisfies the
        // assertion in setAudioDeviceInternal.
        if (defaultDevice != selectedDevice || audioDeviceSetUpdated) {
            setAudioDeviceInternal(defaultDevice);
        }

        Logging.d("RTCAudioManager", "update QNAudioDevice state done");
    }

    private class WiredHeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logging.d("RTCAudioManager", "WiredHeadsetReceiver - onReceive()");
            // The headset plug broadcast carries state 1 when plugged and 0 when unplugged; a
            // missing extra counts as unplugged.
            boolean hasWiredHeadset = (intent.getIntExtra("state", 0) == 1);

            // Only a real change triggers a route update.
            if (wiredHeadsetConnected != hasWiredHeadset) {
                wiredHeadsetConnected = hasWiredHeadset;
                updateAudioDeviceState();
            }
        }
    }

    private AudioDeviceManager(Context context, QNRTCSetting setting) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioRouteMonitor = AudioRouteMonitor.create(context, this);
        // Without a setting the defaults stay: speakerphone route, with built-in AEC and NS
        // allowed.
        if (setting != null) {
            setDefaultAudioRouteToSpeakerphone(setting.isDefaultAudioRouteToSpeakerphone());
            disableBuiltInAec = setting.isDisableBuildInAEC();
            disableBuiltInNs = setting.isDisableBuildInNS();
        }
        wiredHeadsetReceiver = new WiredHeadsetReceiver();
        state = AudioManagerState.INITIALIZED;
        Logging.i("RTCAudioManager", "Default QNAudioDevice: " + defaultDevice);
    }

    public void setDeviceListener(AudioDeviceListener listener) {
        this.deviceListener = listener;
    }

    public void setDefaultAudioRouteToSpeakerphone(boolean enable) {
        // Earpiece is chosen only when speakerphone is not requested and the device has telephony;
        // it takes effect at the next updateAudioDeviceState.
        defaultDevice = (enable || !hasTelephonyFeature()) ? QNAudioDevice.SPEAKER_PHONE : QNAudioDevice.EARPIECE;
    }

    public void setSpeakerphoneOn(boolean on) {
        Logging.i("RTCAudioManager", "setSpeakerphoneOn " + on);
        setSpeakerphoneOnInternal(on);
        // Turning the speaker off while Bluetooth is selected also asks the monitor to disable
        // SCO.
        if (!on && QNAudioDevice.BLUETOOTH.equals(selectedDevice)) {
            audioRouteMonitor.disableBluetoothSco();
        }
    }

    private void setMicrophoneMuteInternal(boolean muted) {
        if (audioManager.isMicrophoneMute() != muted) {
            audioManager.setMicrophoneMute(muted);
        }
    }

    private boolean hasTelephonyFeature() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    @SuppressWarnings("deprecation")
    @TargetApi(23)
    private boolean hasWiredHeadset() {
        // Before API 23 the older isWiredHeadsetOn is used; from 23 on, a wired headset or any USB
        // audio device counts as wired.
        if (Build.VERSION.SDK_INT < 23) {
            return audioManager.isWiredHeadsetOn();
        } else {
            final AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
            for (AudioDeviceInfo device : devices) {
                final int type = device.getType();
                if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    Logging.d("RTCAudioManager", "mHasWiredHeadset: found wired headset");
                    return true;
                } else if (type == AudioDeviceInfo.TYPE_USB_DEVICE) {
                    Logging.d("RTCAudioManager", "mHasWiredHeadset: found USB audio device");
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
}
