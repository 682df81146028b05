package com.qiniu.droid.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;

import com.qiniu.droid.rtc.model.QNAudioDevice;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioRouteTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    private final List<QNAudioDevice> routes = new ArrayList<>();

    @Before
    public void setUp() {
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH);
        shadowOf(audioManager).setIsBluetoothScoAvailableOffCall(true);
    }

    @After
    public void tearDown() {
        QNRTC.deinit();
    }

    @Test
    public void routeFollowsSpeakerHeadsetAndBluetooth() {
        QNRTC.init(context, new QNRTCSetting(), routes::add);
        idle();
        assertEquals(QNAudioDevice.SPEAKER_PHONE, lastRoute());
        assertTrue(audioManager.isSpeakerphoneOn());

        QNRTC.setAudioRouteToSpeakerphone(false);
        assertFalse(audioManager.isSpeakerphoneOn());
        QNRTC.setAudioRouteToSpeakerphone(true);
        assertTrue(audioManager.isSpeakerphoneOn());
        QNRTC.setSpeakerphoneMuted(true);
        assertTrue(Devices.speakerMute());
        QNRTC.setSpeakerphoneMuted(false);
        assertFalse(Devices.speakerMute());

        context.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle();
        assertEquals(QNAudioDevice.WIRED_HEADSET, lastRoute());
        assertFalse(audioManager.isSpeakerphoneOn());

        // A Bluetooth headset connects; once its SCO link is up the call audio goes there.
        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        context.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        idle();
        assertTrue(audioManager.isBluetoothScoOn());
        context.sendBroadcast(new Intent(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_CONNECTED));
        idle();
        assertEquals(QNAudioDevice.BLUETOOTH, lastRoute());

        context.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
        idle();
        assertEquals(QNAudioDevice.WIRED_HEADSET, lastRoute());
        assertFalse(audioManager.isBluetoothScoOn());
    }

    @Test
    public void defaultRouteOffTheSpeakerIsTheEarpiece() {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        QNRTC.init(context, new QNRTCSetting().setDefaultAudioRouteToSpeakerphone(false), routes::add);
        idle();
        assertEquals(QNAudioDevice.EARPIECE, lastRoute());
        assertFalse(audioManager.isSpeakerphoneOn());
    }

    @Test
    public void scoLinkThatNeverComesUpIsTriedTwice() {
        QNRTC.init(context, new QNRTCSetting(), routes::add);
        context.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")));
        idle();
        assertTrue(audioManager.isBluetoothScoOn());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(audioManager.isBluetoothScoOn());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(audioManager.isBluetoothScoOn());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertFalse(audioManager.isBluetoothScoOn());
        assertEquals(QNAudioDevice.SPEAKER_PHONE, lastRoute());
    }

    private QNAudioDevice lastRoute() {
        return routes.isEmpty() ? null : routes.get(routes.size() - 1);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
