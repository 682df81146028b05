/*
 * Tests that QNRTC sends platform events to the native engine: API events raised before init are
 * held and replayed when init runs, later ones go straight through, and init adds one base-info
 * event. The engine's received events come from ShadowQNRTCNative. Delivery happens on
 * QNRTCNative's event-thread looper, so each check first runs that looper's queue.
 */
package com.qiniu.droid.rtc.qos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;

import com.qiniu.droid.rtc.QNRTC;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.core.QNRTCNative;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import nativeengine.ShadowQNRTCNative;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlatformEventTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The recorded events are static, so they are cleared before each test.
        ShadowQNRTCNative.reset();
    }

    @After
    public void tearDown() {
        QNRTC.deinit();
    }

    @Test
    public void initRecordsBaseInfoAndReplaysEventsRaisedBeforeIt() throws Exception {
        QNRTC.setLogFileMaxCount(7);
        idleEventThread();
        // Before init, the event is held and the engine has received nothing.
        assertTrue(maxCountEvents().isEmpty());

        QNRTC.init(context, new QNRTCSetting(), device -> { });
        idleEventThread();
        // Init replays the held event with its parameter.
        assertEquals(List.of("{\"max_count\":7}"), maxCountEvents());
        // After init, API events reach the engine without waiting.
        QNRTC.setLogFileMaxCount(8);
        idleEventThread();
        assertEquals(List.of("{\"max_count\":7}", "{\"max_count\":8}"), maxCountEvents());

        List<Object> baseInfo = ShadowQNRTCNative.getPlatformEvents(PlatformEvent.PlatformEventType.BaseInfo);
        // Init sends exactly one base-info event.
        assertEquals(1, baseInfo.size());
        PlatformEvent.EventBaseInfo info = (PlatformEvent.EventBaseInfo) baseInfo.get(0);
        assertEquals(context.getPackageName(), info.getBundleId());
        // The device id is kept, so every session reports the same one.
        assertEquals(context.getSharedPreferences("rtc_qos", Context.MODE_PRIVATE).getString("SDK_ID", null), info.getDeviceId());
    }

    /** The parameters of the SetLogFileMaxCount events the engine got, in order. */
    public static List<String> maxCountEvents() {
        List<String> params = new ArrayList<>();
        for (Object e : ShadowQNRTCNative.getPlatformEvents(PlatformEvent.PlatformEventType.APIFired)) {
            PlatformEvent.EventAPIFired event = (PlatformEvent.EventAPIFired) e;
            if (event.getAPIName().equals("SetLogFileMaxCount")) {
                params.add(event.getParameters());
            }
        }
        return params;
    }

    /** Runs what QNRTCNative's event thread has queued. */
    private static void idleEventThread() throws Exception {
        // The handler is a private static field, so it is read by reflection with a null receiver.
        Field field = QNRTCNative.class.getDeclaredField("eventHandler");
        field.setAccessible(true);
        // Runs everything queued on that looper, delivering the pending events to the engine.
        shadowOf(((Handler) field.get(null)).getLooper()).idle();
    }
}
