/*
 * Manages the Android audio session for a call. It builds a WebRTC JavaAudioDeviceModule from
 * flags read once in the constructor, saves the system audio mode, speakerphone and
 * microphone-mute state in start(), and restores them in stop(). In between, it routes output to
 * Bluetooth, a wired headset, the speakerphone or the earpiece. updateAudioDeviceState()
 * recomputes the route at start, on a wired-headset broadcast, and whenever it is called publicly.
 * Captured and played audio reach callers through inner callback objects created in start(); the
 * public callback setters forward to them under sourceLock or remoteLock and do nothing until
 * start() has created them.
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
import com.qiniu.droid.rtc.utils.Asserts;
import com.qiniu.droid.rtc.utils.AudioUtils;
import com.qiniu.droid.rtc.utils.DeviceProfile;
import com.qiniu.droid.rtc.utils.Logging;
import com.qiniu.droid.rtc.model.QNAudioDevice;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.webrtc.audio.JavaAudioDeviceModule;

public class RTCAudioManager
{
    /**
     * Used for the audio system service, the package manager check and registering the headset
     * receiver.
     */
    private final Context context;

    /**
     * Holds the Bluetooth headset and SCO state. updateAudioDeviceState reads its getState() on
     * every pass to decide whether Bluetooth is offered or selected. It is started in start() and
     * stopped in stop().
     */
    private final AudioRouteManager audioRouteManager;

    /**
     * Built anew by each start() and released in stop(). It stays null until the first start, so
     * setSpeakerMute needs start() to have run.
     */
    private JavaAudioDeviceModule audioDeviceModule;

    /**
     * Read in start() before the mode is changed and written back in stop(). It keeps MODE_INVALID
     * until the first start.
     */
    private int savedAudioMode = AudioManager.MODE_INVALID;

    /**
     * Preferred route when neither Bluetooth SCO nor a wired headset is in use. If it is missing
     * from availableDevices, speakerphone is used instead; for example, EARPIECE on a device
     * without telephony falls back to SPEAKER_PHONE.
     */
    private QNAudioDevice defaultDevice = QNAudioDevice.SPEAKER_PHONE;

    /* Saved state for the Audio Device. */
    private boolean savedSpeakerphoneOn = false;

    private boolean savedMicrophoneMute = false;

    /**
     * Set from hasWiredHeadset() in start(), then changed only by WiredHeadsetReceiver.
     */
    private boolean wiredHeadsetConnected = false;

    @SuppressWarnings("deprecation")
    private AudioManager audioManager;

    /**
     * The constructor sets INITIALIZED, start() sets RUNNING and stop() sets UNINITIALIZED.
     * Because start() refuses UNINITIALIZED, a stopped manager cannot be started again.
     */
    private AudioState audioState = AudioState.UNINITIALIZED;

    /**
     * Reset to NONE in start() so the first update always differs and applies a route. It is
     * reported to audioDeviceListener only when it actually changes.
     */
    private QNAudioDevice selectedDevice;

    /**
     * Replaced on each update; comparing the old and new sets detects devices appearing or
     * disappearing, even when the selection stays the same.
     */
    private Set<QNAudioDevice> availableDevices = new HashSet<>();

    private BroadcastReceiver wiredHeadsetReceiver;

    private AudioDeviceListener audioDeviceListener = null;

    private MicrophoneCallback microphoneCallback;

    private AudioSourceDispatcher audioSourceDispatcher;

    private RemoteAudioDispatcher remoteAudioDispatcher;

    /**
     * Guards microphoneCallback, audioSourceDispatcher and their data-callback list, and is held
     * for the whole delivery of each captured buffer, so registration changes wait for the buffer
     * in progress.
     */
    private final Object sourceLock = new Object();

    /**
     * A separate lock for the playback side, so remote-audio delivery and capture delivery never
     * contend with each other.
     */
    private final Object remoteLock = new Object();

    private boolean disableBuiltInAec = false;

    private boolean disableBuiltInNs = false;

    private boolean stereo = false;

    private boolean lowAudioSampleRate = false;

    /**
     * When true, the module records from frames passed to inputExternalAudioFrame, and the 16 kHz
     * override in buildAudioDeviceModule is skipped.
     */
    private boolean externalAudioInput;

    /**
     * True selects MODE_IN_COMMUNICATION and the VOICE_COMMUNICATION source; false selects
     * MODE_NORMAL and the MIC source.
     */
    private boolean communicationMode = true;

    /**
     * Captured once in start() from the module: 2 channels if stereo input is used, else 1, with
     * bits = getAudioFormat() * 8, so a value of 2 gives 16 bits. Capture callbacks report this
     * fixed format.
     */
    private QNAudioFormat audioFormat;

    /**
     * The only way to construct, since the constructor is private; setting may be null.
     */
    public static RTCAudioManager createManager(Context context, QNRTCSetting setting)
    {
        return new RTCAudioManager(context, setting);
    }

    public synchronized void start()
    {
        if (audioState == AudioState.UNINITIALIZED)
        {
            Logging.e("RTCAudioManager", "Error: please initialize first");
            return;
        }
        if (audioState == AudioState.RUNNING)
        {
            Logging.e("RTCAudioManager", "AudioManager is already active");
            return;
        }
        Logging.i("RTCAudioManager", "AudioManager starting...");
        // The module must exist before audioFormat is read from it. The three callback objects
        // below are new on each start, so nothing registered on a previous instance carries over.
        audioDeviceModule = buildAudioDeviceModule();
        audioFormat = new QNAudioFormat(audioDeviceModule.isUseInputStereo() ? 2 : 1,
                audioDeviceModule.getInputSamplerate(), audioDeviceModule.getAudioFormat() * 8);

        audioDeviceModule.enableExternalAudioRecord(externalAudioInput);

        microphoneCallback = new MicrophoneCallback();
        audioDeviceModule.setMicrophoneAudioSourceCallback(microphoneCallback);

        audioSourceDispatcher = new AudioSourceDispatcher();
        audioDeviceModule.setAudioSourceCallback(audioSourceDispatcher);

        remoteAudioDispatcher = new RemoteAudioDispatcher();
        audioDeviceModule.setPlayDataCallback(remoteAudioDispatcher);

        /* Store current audio state so we can restore it when stop() is called. */
        audioState = AudioState.RUNNING;
        wiredHeadsetConnected = hasWiredHeadset();
        selectedDevice = QNAudioDevice.NONE;
        // Saved before setMode and the mute change so that stop() can put back exactly what it
        // found.
        savedAudioMode = audioManager.getMode();
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        savedMicrophoneMute = audioManager.isMicrophoneMute();

        audioManager.setMode(communicationMode ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
        // Ensures capture is not silenced by an earlier system mute; the saved value is restored
        // in stop().
        setMicrophoneMuteInternal(false);

        /* Do initial selection of audio device. This setting can later be changed
         * by adding/removing a BT or wired headset. */
        availableDevices.clear();
        // Started before the first update so that updateAudioDeviceState sees the route manager's
        // current Bluetooth state.
        audioRouteManager.start();
        // availableDevices was just cleared and selectedDevice set to NONE, so this first pass
        // always calls setAudioDeviceInternal.
        updateAudioDeviceState();
        // Registered last and unregistered first in stop(); the receiver object itself is created
        // once in the constructor.
        registerReceiver(wiredHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        Logging.i("RTCAudioManager", "AudioManager started");
    }

    @SuppressWarnings("deprecation")
    private JavaAudioDeviceModule buildAudioDeviceModule()
    {
        // The capture source and the module's communication flag follow the same communicationMode
        // switch as the system mode set in start().
        JavaAudioDeviceModule.Builder builder = JavaAudioDeviceModule.builder(context)
                .setUseCommunicationMode(communicationMode)
                .setAudioSource(communicationMode ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC);

        if (stereo)
        {
            Logging.w("RTCAudioManager", "Enable Stereo");
            builder.setUseStereoInput(true);
            builder.setUseStereoOutput(true);
        }

        if (disableBuiltInAec)
        {
            Logging.w("RTCAudioManager", "Disable built-in AEC even if device supports it");
            builder.setUseHardwareAcousticEchoCanceler(false);
        }
        else
        {
            Logging.i("RTCAudioManager", "Enable built-in AEC if device supports it");
            builder.setUseHardwareAcousticEchoCanceler(true);
        }

        if (disableBuiltInNs)
        {
            Logging.w("RTCAudioManager", "Disable built-in NS even if device supports it");
            builder.setUseHardwareNoiseSuppressor(false);
        }
        else
        {
            Logging.i("RTCAudioManager", "Enable built-in NS if device supports it");
            builder.setUseHardwareNoiseSuppressor(true);
        }

        // Forces 16000 Hz both ways only for microphone capture. For example, a device profile
        // requiring a low rate while external input is on keeps the default rates.
        if ((DeviceProfile.getInstance().isLowSampleRateRequired() || lowAudioSampleRate) && !externalAudioInput)
        {
            // Use a low sample rate when the device requires it or the setting asks for it.
            Logging.w("RTCAudioManager", "use low audio sample rate (16kHz) on " + Build.MODEL);
            builder.setInputSampleRate(16000);
            builder.setOutputSampleRate(16000);
        }
        else
        {
            Logging.i("RTCAudioManager", "use default audio sample rate on " + Build.MODEL);
        }

        // Cast because the module-specific methods used in start(), such as
        // enableExternalAudioRecord and the callback setters, belong to JavaAudioDeviceModule.
        return (JavaAudioDeviceModule) builder.createAudioDeviceModule();
    }

    /**
     * Null before the first start; after stop() it still refers to the released module.
     */
    public JavaAudioDeviceModule getAudioDeviceModule()
    {
        return audioDeviceModule;
    }

    /**
     * Null until start(); the capture dispatchers read it for every buffer.
     */
    public QNAudioFormat getAudioFormat() {
        return audioFormat;
    }

    @SuppressWarnings("deprecation")
    public synchronized void stop()
    {
        Logging.i("RTCAudioManager", "AudioManager stop");
        if (audioState != AudioState.RUNNING)
        {
            Logging.e("RTCAudioManager", "Trying to stop AudioManager in incorrect state: " + audioState);
            return;
        }
        // State changes first, so a concurrent inputExternalAudioFrame, which shares this monitor,
        // cannot reach the module once stop() proceeds.
        audioState = AudioState.UNINITIALIZED;

        unregisterReceiver(wiredHeadsetReceiver);

        // Restore previously stored audio states.
        audioRouteManager.stop();
        // Restores speakerphone, then mute, then mode, using values saved by start().
        setSpeakerphoneOnInternal(savedSpeakerphoneOn);
        setMicrophoneMuteInternal(savedMicrophoneMute);
        audioManager.setMode(savedAudioMode);

        // release the resource.
        audioDeviceModule.setMicrophoneAudioSourceCallback(null);
        audioDeviceModule.setAudioSourceCallback(null);
        // Clearing these makes the capture-side setters no-ops after stop().
        microphoneCallback = null;
        audioSourceDispatcher = null;
        audioDeviceModule.release();

        Logging.i("RTCAudioManager", "AudioManager stopped");
    }

    /**
     * Changes selection of the currently active audio device.
     */
    public void updateAudioDeviceState()
    {
        Logging.w("RTCAudioManager","updateAudioDeviceState()");

        // SCO is shut down once the headset is gone or SCO is already disconnecting, before the
        // device set is rebuilt.
        if (audioRouteManager.getState() == AudioRouteState.HEADSET_UNAVAILABLE
                || audioRouteManager.getState() == AudioRouteState.SCO_DISCONNECTING)
        {
            audioRouteManager.stopSco();
        }

        boolean updateAudio = false;
        Set<QNAudioDevice> newAudioDevices = new HashSet<>();

        // Bluetooth is offered while SCO is connected or connecting, or while a headset is merely
        // available.
        if (audioRouteManager.getState() == AudioRouteState.SCO_CONNECTED
                || audioRouteManager.getState() == AudioRouteState.SCO_CONNECTING
                || audioRouteManager.getState() == AudioRouteState.HEADSET_AVAILABLE)
        {
            newAudioDevices.add(QNAudioDevice.BLUETOOTH);
        }

        // A wired headset replaces the built-in outputs. Unplugged, the set is speakerphone plus
        // the earpiece on telephony devices, with Bluetooth added by the check above.
        if (wiredHeadsetConnected)
        {
            newAudioDevices.add(QNAudioDevice.WIRED_HEADSET);
        }
        else
        {
            newAudioDevices.add(QNAudioDevice.SPEAKER_PHONE);
            if (hasTelephonyFeature())
            {
                newAudioDevices.add(QNAudioDevice.EARPIECE);
            }
        }

        // A changed set forces the route to be reapplied even if the chosen device turns out the
        // same.
        if (!availableDevices.equals(newAudioDevices))
        {
            updateAudio = true;
        }

        // Update the existing audio device set.
        availableDevices = newAudioDevices;

        /* Retry SCO while it is connecting or disconnecting; if a bluetooth headset
         * is available but cannot use SCO audio, drop bluetooth from the available devices. */
        boolean bluetoothConnected = audioRouteManager.getState() == AudioRouteState.HEADSET_AVAILABLE;
        boolean retryBluetoothAgain = audioRouteManager.getState() == AudioRouteState.SCO_DISCONNECTING
                || audioRouteManager.getState() == AudioRouteState.SCO_CONNECTING;
        // While SCO is connecting or disconnecting, the route manager is asked to start and then
        // stop SCO. Otherwise, a headset that is available but cannot carry SCO audio is dropped
        // from the set.
        if (retryBluetoothAgain)
        {
            audioRouteManager.startSco();
            audioRouteManager.stopSco();
        }
        else if (bluetoothConnected && !audioRouteManager.canUseSco())
        {
            availableDevices.remove(QNAudioDevice.BLUETOOTH);
            updateAudio = true;
        }

        // Update selected audio device.
        QNAudioDevice newAudioDevice = availableDevices.contains(defaultDevice) ? defaultDevice : QNAudioDevice.SPEAKER_PHONE;

        // Priority is connected SCO, then the wired headset, then defaultDevice or speakerphone.
        // Bluetooth is chosen only when SCO is connected, not when the headset is merely
        // available. The switch below runs when the choice or the device set changed.
        if (audioRouteManager.getState() == AudioRouteState.SCO_CONNECTED)
        {
            // If a bluetooth is connected, then the default use bluetooth SCO audio.
            Logging.i("RTCAudioManager", "has bluetooth sco connected.");
            newAudioDevice = QNAudioDevice.BLUETOOTH;
        }
        else if (wiredHeadsetConnected)
        {
            // If a wired headset is connected, then the default use wired headset.
            Logging.i("RTCAudioManager", "has wiredHeadset connected.");
            newAudioDevice = QNAudioDevice.WIRED_HEADSET;
        }
        else
        {
            Logging.i("RTCAudioManager", "use default audio output.");
        }

        // Switch to new device but only if there has been any changes.
        if (newAudioDevice != selectedDevice || updateAudio)
        {
            // Do the required device switch.
            setAudioDeviceInternal(newAudioDevice);
        }
        Logging.i("RTCAudioManager", "update QNAudioDevice state done");
    }


    /**
     * Only reads the settings and creates helpers; no system audio state is touched until start().
     */
    private RTCAudioManager(Context context, QNRTCSetting setting)
    {
        this.context = context;
        audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        // The route manager receives this instance at creation.
        audioRouteManager = AudioRouteManager.create(context, this);

        // With a null setting the field defaults stay: speakerphone default, hardware AEC and NS
        // requested, mono, default rates, microphone input, communication mode.
        if (setting != null)
        {
            setDefaultSpeakerphone(setting.isDefaultAudioRouteToSpeakerphone());
            disableBuiltInAec = setting.isDisableBuildInAEC();
            disableBuiltInNs = setting.isDisableBuildInNS();
            stereo = setting.isStereo();
            lowAudioSampleRate = setting.isLowAudioSampleRateEnabled();
            externalAudioInput = setting.isExternalAudioInputEnabled();
            communicationMode = setting.isCommunicationModeOn();
        }

        // Created here but registered only while running.
        wiredHeadsetReceiver = new WiredHeadsetReceiver();
        audioState = AudioState.INITIALIZED;
        Logging.d("RTCAudioManager", "Default QNAudioDevice: " + defaultDevice);
    }

    /**
     * No effect before start(). stop() does not clear the remote dispatcher, so a callback set
     * afterwards still reaches the old instance.
     */
    public void setRemoteAudioCallback(QNRemoteAudioCallback callback)
    {
        synchronized (remoteLock)
        {
            if (remoteAudioDispatcher != null)
            {
                remoteAudioDispatcher.setRemoteCallback(callback);
            }
        }
    }

    /**
     * This and the capture-side setters below are no-ops before start() and after stop(), because
     * the target objects are null then.
     */
    public void setVolumeCallback(QNTrack track, QNAudioVolumeCallback callback)
    {
        synchronized (sourceLock)
        {
            if (microphoneCallback != null)
            {
                microphoneCallback.setVolumeCallback(track, callback);
            }
        }
    }

    /**
     * Applied per buffer in MicrophoneCallback; values from 0.99 to 1.0 leave the data untouched.
     */
    public void setVolumeScale(double microphoneVolume)
    {
        synchronized (sourceLock)
        {
            if (microphoneCallback != null)
            {
                microphoneCallback.setVolumeScale(microphoneVolume);
            }
        }
    }

    /**
     * Receives microphone buffers after volume scaling through the module's microphone hook.
     */
    public void setMicrophoneSourceCallback(QNAudioSourceCallback callback)
    {
        synchronized (sourceLock)
        {
            if (microphoneCallback != null)
            {
                microphoneCallback.setSourceCallback(callback);
            }
        }
    }

    /**
     * Receives buffers from the module's separate audio-source hook, which this class does not
     * scale.
     */
    public void setAudioSourceCallback(QNAudioSourceCallback callback)
    {
        synchronized (sourceLock)
        {
            if (audioSourceDispatcher != null)
            {
                audioSourceDispatcher.setSourceCallback(callback);
            }
        }
    }

    /**
     * The list allows duplicates; adding the same callback twice delivers each buffer to it twice,
     * and each remove drops one occurrence.
     */
    public void addAudioDataCallback(QNAudioDataCallback callback)
    {
        synchronized (sourceLock)
        {
            if (audioSourceDispatcher != null)
            {
                audioSourceDispatcher.addDataCallback(callback);
            }
        }
    }

    public void removeAudioDataCallback(QNAudioDataCallback callback)
    {
        synchronized (sourceLock)
        {
            if (audioSourceDispatcher != null)
            {
                audioSourceDispatcher.removeDataCallback(callback);
            }
        }
    }

    public void addRemoteDataCallback(QNAudioDataCallback callback)
    {
        synchronized (remoteLock)
        {
            if (remoteAudioDispatcher != null)
            {
                remoteAudioDispatcher.addDataCallback(callback);
            }
        }
    }

    public void removeRemoteDataCallback(QNAudioDataCallback callback)
    {
        synchronized (remoteLock)
        {
            if (remoteAudioDispatcher != null)
            {
                remoteAudioDispatcher.removeDataCallback(callback);
            }
        }
    }

    /**
     * Requires start() to have built the module.
     */
    public void setSpeakerMute(boolean mute)
    {
        audioDeviceModule.setSpeakerMute(mute);
    }

    /**
     * Called from setAudioDeviceInternal whenever the selected device changes; it may be null.
     */
    public void setAudioDeviceListener(AudioDeviceListener listener)
    {
        audioDeviceListener = listener;
    }

    /**
     * May be called before start(); the flag also decides the sample-rate override at the next
     * build, while a running module is switched immediately.
     */
    public void setExternalAudioRecord(boolean enable)
    {
        externalAudioInput = enable;
        if (audioDeviceModule != null)
        {
            audioDeviceModule.enableExternalAudioRecord(externalAudioInput);
        }
    }

    /**
     * Synchronized with start() and stop(), so frames are passed only while RUNNING and never to a
     * released module; otherwise they are dropped.
     */
    public synchronized void inputExternalAudioFrame(byte[] rawData)
    {
        if (audioState == AudioState.RUNNING)
        {
            audioDeviceModule.inputExternalAudioFrame(rawData);
        }
    }

    /**
     * Fans each buffer from the module's audio-source hook out to the source callback, in both
     * signatures, and to every data callback. It rewinds after each consumer so the next one reads
     * from position 0.
     */
    private class AudioSourceDispatcher implements JavaAudioDeviceModule.AudioSourceCallback
    {
        private QNAudioSourceCallback sourceCallback;

        private List<QNAudioDataCallback> dataCallbacks = new ArrayList<>();

        void setSourceCallback(QNAudioSourceCallback callback)
        {
            this.sourceCallback = callback;
        }

        void addDataCallback(QNAudioDataCallback callback)
        {
            synchronized (sourceLock)
            {
                dataCallbacks.add(callback);
            }
        }

        void removeDataCallback(QNAudioDataCallback callback)
        {
            synchronized (sourceLock)
            {
                dataCallbacks.remove(callback);
            }
        }

        /**
         * The whole delivery holds sourceLock, which also serializes it with add, remove and set
         * calls on this dispatcher.
         */
        @Override
        public void onAudioSourceAvailable(ByteBuffer byteBuffer, int size, long timestampsNs)
        {
            synchronized (sourceLock)
            {
                // make sure always rewind the byteBuffer
                byteBuffer.rewind();
                if (sourceCallback != null)
                {
                    sourceCallback.onAudioSourceAvailable(byteBuffer, size, timestampsNs);
                    byteBuffer.rewind();
                }
                // This form also reports the bits, rate and channels captured in audioFormat at
                // start().
                if (sourceCallback != null)
                {
                    sourceCallback.onAudioSourceAvailable(byteBuffer, size, audioFormat.getBitsPerSample(),
                            audioFormat.getSampleRate(), audioFormat.getChannels(), timestampsNs);
                    byteBuffer.rewind();
                }
                for (QNAudioDataCallback callback : dataCallbacks)
                {
                    callback.onAudioDataAvailable(byteBuffer, size, audioFormat.getBitsPerSample(),
                            audioFormat.getSampleRate(), audioFormat.getChannels());
                    byteBuffer.rewind();
                }
            }
        }
    }

    /**
     * Delivers playback buffers to the remote callback and the data callbacks. Unlike capture, the
     * format comes from the module on each call rather than from audioFormat.
     */
    private class RemoteAudioDispatcher implements JavaAudioDeviceModule.AudioDataCallback
    {
        private QNRemoteAudioCallback remoteCallback;

        private List<QNAudioDataCallback> dataCallbacks = new ArrayList<>();

        void setRemoteCallback(QNRemoteAudioCallback callback)
        {
            this.remoteCallback = callback;
        }

        void addDataCallback(QNAudioDataCallback callback)
        {
            synchronized (remoteLock)
            {
                dataCallbacks.add(callback);
            }
        }

        void removeDataCallback(QNAudioDataCallback callback)
        {
            synchronized (remoteLock)
            {
                dataCallbacks.remove(callback);
            }
        }

        @Override
        public void onAudioDataAvailable(ByteBuffer srcBuffer, int sizeInBytes, int bitsPerSample, int sampleRate, int numberOfChannels, long timestampsNs)
        {
            synchronized (remoteLock)
            {
                if (remoteCallback != null)
                {
                    // The first argument passed to the remote callback is always null here.
                    remoteCallback.onRemoteAudioAvailable(null, srcBuffer, sizeInBytes,
                            bitsPerSample, sampleRate, numberOfChannels);
                    srcBuffer.rewind();
                }
                for (QNAudioDataCallback callback : dataCallbacks)
                {
                    callback.onAudioDataAvailable(srcBuffer, sizeInBytes, bitsPerSample, sampleRate, numberOfChannels);
                    srcBuffer.rewind();
                }
            }
        }
    }


    /**
     * Processes microphone buffers in a fixed order: optional in-place volume scaling, the two
     * source-callback forms, then the volume report. Downstream consumers and the meter therefore
     * see scaled data.
     */
    private class MicrophoneCallback implements JavaAudioDeviceModule.AudioSourceCallback
    {
        private QNAudioVolumeCallback volumeCallback;

        private QNTrack track;

        private double volumeScale = 1.0;

        private QNAudioSourceCallback sourceCallback;

        void setSourceCallback(QNAudioSourceCallback callback)
        {
            this.sourceCallback = callback;
        }

        void setVolumeCallback(QNTrack track, QNAudioVolumeCallback callback)
        {
            this.volumeCallback = callback;
            this.track = track;
        }

        void setVolumeScale(double volume)
        {
            this.volumeScale = volume;
        }

        @Override
        public void onAudioSourceAvailable(ByteBuffer byteBuffer, int size, long timestampsNs)
        {
            synchronized (sourceLock)
            {
                // make sure always rewind the byteBuffer
                byteBuffer.rewind();
                // Scaling is skipped for scales from 0.99 to 1.0; 0.5 or 1.5 rewrite the buffer in
                // place through AudioUtils before any callback sees it.
                if (volumeScale < 0.99f || volumeScale > 1.0f)
                {
                    AudioUtils.scaleVolume(byteBuffer, size, volumeScale);
                    byteBuffer.rewind();
                }
                if (sourceCallback != null)
                {
                    sourceCallback.onAudioSourceAvailable(byteBuffer, size, timestampsNs);
                    byteBuffer.rewind();
                }
                if (sourceCallback != null)
                {
                    sourceCallback.onAudioSourceAvailable(byteBuffer, size, audioFormat.getBitsPerSample(),
                            audioFormat.getSampleRate(), audioFormat.getChannels(), timestampsNs);
                    byteBuffer.rewind();
                }

                if (volumeCallback != null)
                {
                    // Copies size bytes into a fresh array on every buffer so the volume is
                    // computed without moving past the shared buffer's data.
                    byte[] temp = new byte[size];
                    byteBuffer.get(temp, 0, size);
                    double rms = AudioUtils.calculateVolume(temp);
                    // The RMS value is divided by a fixed constant before it is reported with the
                    // track given to setVolumeCallback.
                    volumeCallback.onVolumeChanged(track, rms / 39.11730073691797);
                    byteBuffer.rewind();
                }
            }
        }
    }

    /**
     * Switching the speaker off while Bluetooth is selected also tells the route manager.
     * selectedDevice is not changed here, so the next update can override this.
     */
    public void setSpeakerphoneOn(boolean on)
    {
        Logging.d("RTCAudioManager", "setSpeakerphoneOn " + on);
        setSpeakerphoneOnInternal(on);

        if (!on && QNAudioDevice.BLUETOOTH.equals(selectedDevice))
        {
            audioRouteManager.onSpeakerphoneOff();
        }
    }

    /**
     * Turns the speakerphone on only for SPEAKER_PHONE, so choosing the earpiece, a headset or
     * Bluetooth switches it off. When only the device set changed, the speaker state is reapplied
     * without notifying the listener.
     */
    private void setAudioDeviceInternal(QNAudioDevice device)
    {
        Logging.d("RTCAudioManager", "setAudioDeviceInternal(device=" + device + ")");
        Asserts.assertTrue(availableDevices.contains(device));
        if (device == QNAudioDevice.NONE)
        {
            Logging.e("RTCAudioManager", "Invalid audio device selection");
            return;
        }
        setSpeakerphoneOnInternal(device == QNAudioDevice.SPEAKER_PHONE);
        if (selectedDevice != device)
        {
            selectedDevice = device;
            if (audioDeviceListener != null)
            {
                audioDeviceListener.onAudioDeviceChanged(selectedDevice);
            }
        }
    }

    /**
     * Writes to the system only when the value differs, avoiding redundant calls.
     */
    @SuppressWarnings("deprecation")
    private void setSpeakerphoneOnInternal(boolean on)
    {
        if (audioManager.isSpeakerphoneOn() != on)
        {
            audioManager.setSpeakerphoneOn(on);
        }
    }

    /**
     * Takes effect at the next updateAudioDeviceState; the current route is not changed here.
     */
    public void setDefaultSpeakerphone(boolean speakerphone)
    {
        defaultDevice = speakerphone ? QNAudioDevice.SPEAKER_PHONE : QNAudioDevice.EARPIECE;
    }

    @SuppressWarnings("deprecation")
    private void setMicrophoneMuteInternal(boolean on)
    {
        // Same compare-then-set pattern as the speakerphone helper.
        if (audioManager.isMicrophoneMute() != on)
        {
            audioManager.setMicrophoneMute(on);
        }
    }

    public enum AudioState
    {
        UNINITIALIZED, INITIALIZED, RUNNING,
    }

    private boolean hasTelephonyFeature()
    {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Below API 23 it relies on isWiredHeadsetOn; from API 23 it scans inputs and outputs, where
     * any wired headset or USB audio device counts. For example, a USB headset returns true.
     */
    private boolean hasWiredHeadset()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return audioManager.isWiredHeadsetOn();
        }
        else
        {
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS |
                    AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo device : devices)
            {
                final int type = device.getType();
                if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET)
                {
                    Logging.i("RTCAudioManager", "mHasWiredHeadset: found wired headset");
                    return true;
                }
                else if (type == AudioDeviceInfo.TYPE_USB_DEVICE)
                {
                    Logging.i("RTCAudioManager", "mHasWiredHeadset: found USB audio device");
                    return true;
                }
            }
            return false;
        }
    }

    private void registerReceiver(BroadcastReceiver receiver, IntentFilter intentFilter)
    {
        context.registerReceiver(receiver, intentFilter);
    }

    private void unregisterReceiver(BroadcastReceiver receiver)
    {
        context.unregisterReceiver(receiver);
    }

    /* Receiver which handles changes in wired headset availability. */
    private class WiredHeadsetReceiver extends BroadcastReceiver
    {
        /**
         * The "state" extra is 1 when plugged in; a missing extra defaults to 0 and counts as
         * unplugged. Only a real change triggers a route update.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Logging.i("RTCAudioManager", "WiredHeadsetReceiver - onReceive()");
            final int state = intent.getIntExtra("state", 0);
            final boolean hasWiredHeadset = state == 1;
            if (wiredHeadsetConnected != hasWiredHeadset)
            {
                wiredHeadsetConnected = hasWiredHeadset;
                updateAudioDeviceState();
            }
        }
    }
}
