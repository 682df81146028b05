/*
 * Covers the session lifecycle of QNRTC: init allows one client at a time, deinit ends the session
 * and blocks later creation, and a second init while a session is live is ignored. It also checks
 * that a line logged after init ends up in the file the log helper writes. tearDown calls deinit
 * after each test, so every test starts without a session.
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.qiniu.droid.rtc.core.RtcCore;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.util.RtcLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.Field;

import nativeengine.ShadowQNRTCNative;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.webrtc.EglBase;

@RunWith(RobolectricTestRunner.class)
public class QNRTCTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final QNRTCEventListener rtcListener = device -> { };
    private final QNClientEventListener clientListener = new RecordingClientListener();

    @After
    public void tearDown() {
        QNRTC.deinit();
    }

    @Test
    public void initCreatesClientAndDeinitReleasesIt() {
        QNRTC.init(context, new QNRTCSetting(), rtcListener);
        QNRTCClient client = QNRTC.createClient(clientListener);
        assertNotNull(client);
        // Only one client at a time.
        assertNull(QNRTC.createClient(clientListener));

        QNRTC.deinit();
        // After deinit, creating either a client or a track returns null.
        assertNull(QNRTC.createClient(clientListener));
        assertNull(QNRTC.createCustomVideoTrack());
    }

    @Test
    public void createClientBeforeInitGivesNull() {
        // Without init, creating a client returns null even when a config is given.
        assertNull(QNRTC.createClient(new QNRTCClientConfig(QNClientMode.LIVE, QNClientRole.AUDIENCE), clientListener));
    }

    @Test
    public void secondInitKeepsTheFirstSession() {
        QNRTC.init(context, new QNRTCSetting(), rtcListener);
        EglBase.Context first = RtcCore.getEglBaseContext();
        QNRTC.init(context, new QNRTCSetting().setLogLevel(QNLogLevel.ERROR), rtcListener);
        // The EGL context is unchanged, so the second init with the ERROR level was ignored.
        assertSame(first, RtcCore.getEglBaseContext());

        // One deinit ends it, and init works again after it; only the new session reports the
        // network it finds.
        QNRTC.deinit();
        // One deinit is enough, even after two inits.
        assertNull(QNRTC.createClient(clientListener));
        // Platform events recorded so far are cleared, so only those of the next session are
        // counted.
        ShadowQNRTCNative.reset();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        // Init accepts a null setting.
        QNRTC.init(context, null, rtcListener);
        assertNotNull(QNRTC.createClient(clientListener));
        // The new session reports the Ethernet network once.
        assertEquals(1, ShadowQNRTCNative.getPlatformEvents(PlatformEvent.PlatformEventType.NetworkType).size());
    }

    @Test
    public void logLineAfterInitLandsInLogFile() throws Exception {
        QNRTC.setLogFileEnabled(true);
        QNRTC.init(context, new QNRTCSetting().setLogLevel(QNLogLevel.INFO), rtcListener);
        RtcLog.info("log line after init");

        // The helper is one per process and keeps writing the file it opened first.
        Field current = QNFileLogHelper.class.getDeclaredField("mCurrentLogFile");
        current.setAccessible(true);
        String content = "";
        // Polls at most 100 times, 20 ms apart, for about 2 seconds in all, until the line shows
        // up.
        for (int i = 0; i < 100 && !content.contains("log line after init"); i++) {
            Thread.sleep(20);
            // The field is read again on each pass, because the file may not be open yet.
            File file = (File) current.get(QNFileLogHelper.getInstance());
            content = file == null ? "" : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }
        // Logged lines carry the "I QRTCDroid: " prefix, and the content is the failure message.
        assertTrue(content, content.contains("I QRTCDroid: ") && content.contains("log line after init"));
    }
}
