/*
 * Tracks a Bluetooth headset and its SCO audio link, and reports each change to the owning audio
 * manager. start checks permission and adapter support, asks for the headset profile proxy and
 * registers for headset connection and audio state broadcasts. Both callbacks update the shared
 * state, connectedDevice and headsetProfile fields, then call changed(). startSco begins a link
 * and arms a main-thread timeout that retries up to MAX_SCO_ATTEMPTS times, and stopSco tears the
 * link down. stop releases the receiver, proxy and timeout and returns the state to UNINITIALIZED,
 * after which start may run again.
 */
package com.qiniu.droid.rtc.renderer.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.util.RtcLog;

import java.util.List;

/**
 * Bluetooth headset and SCO handling for the audio managers: tracks the headset profile and the SCO
 * link, and calls the owner back (updateAudioDeviceState) whenever the state changes.
 */
public final class AudioRouter {
    /**
     * After this many timed-out attempts startSco stops trying; a new headset connection broadcast
     * resets scoAttempts to 0.
     */
    private static final int MAX_SCO_ATTEMPTS = 2;
    /**
     * How long startSco waits for the audio-connected broadcast before onScoTimeout counts a
     * failed attempt.
     */
    private static final int SCO_TIMEOUT_MS = 4000;

    final Context context;
    final AudioManager audioManager;
    private final Runnable onStateChanged;
    /**
     * Main-looper handler, so the timeout runs on the main thread, where registered broadcasts are
     * also delivered by default.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable scoTimeout = this::onScoTimeout;

    /**
     * Read and written by the profile listener, the receiver, the timeout and the owner's calls;
     * UNINITIALIZED makes every callback ignore its event.
     */
    AudioRouteState state = AudioRouteState.UNINITIALIZED;
    BluetoothAdapter adapter;
    BluetoothHeadset headsetProfile;
    /**
     * Set from the connection broadcast or, in startSco, from the first device the profile
     * reports; null means no headset is known.
     */
    BluetoothDevice connectedDevice;
    int scoAttempts;

    final BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // Events arriving before start or after stop are dropped.
            if (profile != BluetoothProfile.HEADSET || state == AudioRouteState.UNINITIALIZED) {
                return;
            }
            RtcLog.debug("BluetoothServiceListener.onServiceConnected: BT state=" + state);
            headsetProfile = (BluetoothHeadset) proxy;
            // With the proxy in hand, startSco can find a headset that was already connected
            // before start.
            startSco();
            changed();
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile != BluetoothProfile.HEADSET || state == AudioRouteState.UNINITIALIZED) {
                return;
            }
            RtcLog.debug("BluetoothServiceListener.onServiceDisconnected: BT state=" + state);
            stopSco();
            headsetProfile = null;
            connectedDevice = null;
            // Set after stopSco, which would otherwise leave SCO_DISCONNECTING behind.
            state = AudioRouteState.HEADSET_UNAVAILABLE;
            changed();
        }
    };

    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (state == AudioRouteState.UNINITIALIZED) {
                return;
            }
            String action = intent.getAction();
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                // A missing extra counts as disconnected.
                int headsetState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                RtcLog.debug("BluetoothHeadsetBroadcastReceiver: headset state=" + headsetState + ", BT state=" + state);
                if (headsetState == BluetoothProfile.STATE_CONNECTED) {
                    // A fresh connection gets the full number of attempts again.
                    scoAttempts = 0;
                    connectedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    startSco();
                    changed();
                } else if (headsetState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Only fully connected and disconnected states act; transitional headset
                    // states fall through unchanged.
                    stopSco();
                    connectedDevice = null;
                    state = AudioRouteState.HEADSET_UNAVAILABLE;
                    changed();
                }
            } else if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(action)) {
                int audioState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
                RtcLog.debug("BluetoothHeadsetBroadcastReceiver: audio state=" + audioState + ", BT state=" + state);
                if (audioState == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                    // Cancels the pending timeout first, so a link that came up is not counted as
                    // a failed attempt.
                    handler.removeCallbacks(scoTimeout);
                    // A link that comes up in any other state is not adopted.
                    if (state == AudioRouteState.SCO_CONNECTING) {
                        scoAttempts = 0;
                        state = AudioRouteState.SCO_CONNECTED;
                        changed();
                    }
                } else if (audioState == BluetoothHeadset.STATE_AUDIO_DISCONNECTED && !isInitialStickyBroadcast()
                        && (state == AudioRouteState.SCO_CONNECTED || state == AudioRouteState.SCO_DISCONNECTING)) {
                    // Reached only for a live broadcast: the sticky replay sent at registration is
                    // skipped, and a drop during SCO_CONNECTING is ignored, so a retry's own
                    // stopSco does not end the new attempt. The headset stays available while
                    // connectedDevice is set.
                    state = connectedDevice != null ? AudioRouteState.HEADSET_AVAILABLE : AudioRouteState.HEADSET_UNAVAILABLE;
                    changed();
                }
            }
        }
    };

    public static AudioRouter create(Context context, RTCAudioManager owner) {
        // The owner's updateAudioDeviceState becomes the change callback.
        return new AudioRouter(context, owner::updateAudioDeviceState);
    }

    AudioRouter(Context context, Runnable onStateChanged) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.onStateChanged = onStateChanged;
    }

    public AudioRouteState getState() {
        return state;
    }

    /**
     * Without BLUETOOTH permission, adapter, off-call SCO or headset profile the state stays
     * UNINITIALIZED and routing falls back to wired, speaker or earpiece.
     */
    public void start() {
        RtcLog.info("start...");
        boolean hasBluetoothPermission = context.checkPermission("android.permission.BLUETOOTH",
                android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        if (!hasBluetoothPermission) {
            RtcLog.error("Process (pid=" + android.os.Process.myPid() + ") lacks BLUETOOTH permission");
            return;
        }
        // A second start without stop is refused, so the receiver is never registered twice.
        if (state != AudioRouteState.UNINITIALIZED) {
            RtcLog.error("Invalid BT state");
            return;
        }
        headsetProfile = null;
        connectedDevice = null;
        scoAttempts = 0;
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            RtcLog.error("Device does not support Bluetooth");
        } else if (!audioManager.isBluetoothScoAvailableOffCall()) {
            RtcLog.error("Bluetooth SCO audio is not available off call");
        } else {
            // The state is set first: getProfileProxy may call the listener back at once.
            state = AudioRouteState.HEADSET_UNAVAILABLE;
            // On failure the state returns to UNINITIALIZED and no receiver is registered, so a
            // later stop skips the unregister.
            if (!adapter.getProfileProxy(context, serviceListener, BluetoothProfile.HEADSET)) {
                RtcLog.error("BluetoothAdapter.getProfileProxy(HEADSET) failed");
                state = AudioRouteState.UNINITIALIZED;
                return;
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
            context.registerReceiver(receiver, filter);
            RtcLog.info("start done: BT state=" + state);
        }
    }

    public void stop() {
        RtcLog.info("stop: BT state=" + state);
        // adapter is null before start got that far, when the device has no adapter, and after a
        // completed stop.
        if (adapter == null) {
            return;
        }
        // Ends any link while the receiver is still registered, so the audio manager is not left
        // with SCO on.
        stopSco();
        if (state != AudioRouteState.UNINITIALIZED) {
            context.unregisterReceiver(receiver);
            // Drops a pending timeout so it cannot fire after stop.
            cleanup();
            if (headsetProfile != null) {
                adapter.closeProfileProxy(BluetoothProfile.HEADSET, headsetProfile);
                headsetProfile = null;
            }
            adapter = null;
            connectedDevice = null;
            state = AudioRouteState.UNINITIALIZED;
            RtcLog.info("stop done: BT state=" + state);
        }
    }

    void cleanup() {
        handler.removeCallbacks(scoTimeout);
    }

    /**
     * Starts an SCO link to the connected headset, if there is one and no link is up or coming up.
     */
    public void startSco() {
        // Refuses to start over an attempt or link already running; SCO_DISCONNECTING may start
        // again.
        if (state == AudioRouteState.UNINITIALIZED || state == AudioRouteState.SCO_CONNECTING
                || state == AudioRouteState.SCO_CONNECTED) {
            return;
        }
        if (connectedDevice == null && headsetProfile != null) {
            // When several headsets are connected, the first one listed is used.
            List<BluetoothDevice> devices = headsetProfile.getConnectedDevices();
            connectedDevice = devices == null || devices.isEmpty() ? null : devices.get(0);
        }
        if (connectedDevice == null) {
            state = AudioRouteState.HEADSET_UNAVAILABLE;
            return;
        }
        if (!isScoAvailable()) {
            RtcLog.error("BT SCO connection fails - no more attempts");
            // Attempts used up: the headset stays available, but SCO is not tried again until
            // scoAttempts is reset.
            state = AudioRouteState.HEADSET_AVAILABLE;
            return;
        }
        RtcLog.info("Start Bluetooth SCO audio connection...");
        state = AudioRouteState.SCO_CONNECTING;
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
        // Cancelled by the audio-connected broadcast, by stopSco or by cleanup.
        handler.postDelayed(scoTimeout, SCO_TIMEOUT_MS);
    }

    public void stopSco() {
        // Only a link that is up or coming up is torn down; any other state is left as it is.
        if (state != AudioRouteState.SCO_CONNECTING && state != AudioRouteState.SCO_CONNECTED) {
            return;
        }
        RtcLog.info("Stop Bluetooth SCO audio connection, BT state=" + state);
        handler.removeCallbacks(scoTimeout);
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        // Stays here until the audio-disconnected broadcast settles it on HEADSET_AVAILABLE or
        // HEADSET_UNAVAILABLE.
        state = AudioRouteState.SCO_DISCONNECTING;
    }

    /**
     * True while an SCO link may still be tried: fewer than MAX_SCO_ATTEMPTS attempts failed.
     */
    public boolean isScoAvailable() {
        return scoAttempts < MAX_SCO_ATTEMPTS;
    }

    /**
     * Sends the audio back to the connected SCO link, after the speaker took it.
     */
    public void resetBluetoothRoute() {
        if (state == AudioRouteState.SCO_CONNECTED) {
            // Restarts SCO on the audio manager without changing state or arming a timeout.
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        }
    }

    /**
     * The owner is not called while SCO is connecting: it would restart the link it is waiting for.
     */
    private void changed() {
        if (state != AudioRouteState.SCO_CONNECTING) {
            onStateChanged.run();
        }
    }

    private void onScoTimeout() {
        // A timeout left over after the link came up or was stopped does nothing.
        if (state != AudioRouteState.SCO_CONNECTING) {
            return;
        }
        RtcLog.warn("Bluetooth SCO connection timed out, attempts=" + (scoAttempts + 1));
        // Example: the first timeout makes scoAttempts 1 and startSco tries again; the second
        // makes it 2, isScoAvailable turns false and startSco leaves HEADSET_AVAILABLE.
        scoAttempts++;
        stopSco();
        state = AudioRouteState.HEADSET_AVAILABLE;
        startSco();
        // Runs after startSco, so the owner is told only when the retry gave up or found no
        // headset.
        changed();
    }
}
