/*
 * Checks how the per-device config is fetched from the local server and then read. It covers
 * QNRTC.init with RtcConfig and RTCConfigHelper, a failed fetch, and the older RtcConfigHelper
 * with its shared-preferences flag. RtcConfig is one instance per process, so setUp clears the
 * fields a fetch writes and tearDown deinits the SDK. The next init then fetches again.
 */
package com.qiniu.droid.rtc.util;

import static com.qiniu.droid.rtc.ServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import com.qiniu.droid.rtc.QNRTC;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.ServerRule;
import com.qiniu.droid.rtc.support.RTCConfigHelper;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceConfigTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();
    private final RtcConfig config = RtcConfig.getInstance();

    @Before
    public void setUp() {
        // One config per process: start each test from the values before any fetch.
        config.audioSampleRate = 0;
        config.resolutionAlignment = 0;
        config.softAecEnabled = false;
        config.openH264Mode = 0;
        config.lastFetchTime = 0;
    }

    @After
    public void tearDown() {
        // Without deinit, the next test's QNRTC.init would meet an SDK that is already set up.
        QNRTC.deinit();
    }

    @Test
    public void initFetchesTheConfigAndItsReadersSeeIt() throws Exception {
        // The server answers for this device's model. The asserts below read its 32 back as the
        // resolution alignment, its mode as OPEN_H264_QUALITY_MODE, and the sample rate as
        // supported.
        rule.server.setDeviceConfig(Build.MODEL, 16000, 32, true, 2);
        QNRTC.init(context, new QNRTCSetting(), device -> { });
        // The fetch runs off the test thread. A non-zero lastFetchTime is the sign that it has
        // finished and been applied.
        await(() -> config.lastFetchTime != 0);

        LocalServer.Received request = rule.server.getConfigRequests().get(0);
        assertEquals("5.0.0", request.param("sdkVersion"));
        assertEquals(context.getPackageName(), request.param("packageName"));
        assertEquals(32, RtcConfig.getResolutionAlignment());
        assertEquals(32, RTCConfigHelper.getInstance().getResolutionAlignment());
        assertEquals(RTCConfigHelper.OPEN_H264_QUALITY_MODE, RTCConfigHelper.getInstance().getOpenH264Mode());
        assertTrue(config.isAudioSampleRateSupported());
        // The fetched alignment is also stored in shared preferences under RtcConfig's package and
        // key.
        assertEquals(32, context.getSharedPreferences(RtcConfig.configPackage, Context.MODE_PRIVATE)
                .getInt(RtcConfig.resolutionAlignmentKey, 0));
    }

    @Test
    public void failedFetchKeepsTheDefaults() throws Exception {
        rule.server.failDeviceConfig(503);
        QNRTC.init(context, new QNRTCSetting(), device -> { });
        // A failed fetch never sets lastFetchTime, so the wait is on the request having arrived
        // and fetching having gone back to false.
        await(() -> !rule.server.getConfigRequests().isEmpty() && !config.fetching);

        assertEquals(0, config.lastFetchTime);
        // With nothing fetched, the alignment reads 16 and not the 0 that setUp stored, and
        // OpenH264 stays disabled.
        assertEquals(16, RtcConfig.getResolutionAlignment());
        assertEquals(RTCConfigHelper.OPEN_H264_DISABLED, RTCConfigHelper.getInstance().getOpenH264Mode());
        assertFalse(config.isAudioSampleRateSupported());
    }

    @Test
    public void olderConfigHelperFetchesOnceAndKeepsTheWorkarounds() throws Exception {
        rule.server.setDeviceConfig(Build.MODEL, 16000, 32, true, 2);
        RtcConfigHelper helper = RtcConfigHelper.getInstance();
        helper.init(context);
        // The older helper marks a finished fetch with this boolean in its own preferences file.
        // That boolean is also what stops a second fetch.
        await(() -> context.getSharedPreferences("com.qiniu.droid.rtc.config", Context.MODE_PRIVATE)
                .getBoolean("preKeyFetchConfigDoneWhenInit", false));

        // The older helper sends a different sdkVersion from the one QNRTC.init sends in the first
        // test.
        assertEquals("2.5.0", rule.server.getConfigRequests().get(0).param("sdkVersion"));
        assertTrue(helper.is16kSampleRate());
        assertTrue(helper.isAudioWorkaroundDevice());
        assertTrue(helper.isSoftAecDevice());
        helper.init(context);
        // Once the preference is set, the second init sends no new config request, so the count
        // stays at 1.
        assertEquals(1, rule.server.getConfigRequests().size());
    }
}
