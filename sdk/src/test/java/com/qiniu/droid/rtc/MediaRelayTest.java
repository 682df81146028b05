package com.qiniu.droid.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Media relay from a joined client: start, update and stop with a configuration, and the relay
 * states the engine reports.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaRelayTest {
    private final RecordingClientListener listener = new RecordingClientListener();
    private QNRTCClient client;

    @Before
    public void setUp() {
        QNRTC.init(RuntimeEnvironment.getApplication(), new QNRTCSetting(), device -> { });
        client = QNRTC.createClient(listener);
        client.join(RoomToken.make("app1", "room1", "alice", "ak", "sk"));
    }

    @After
    public void tearDown() {
        QNRTC.deinit();
    }

    @Test
    public void relayStartsUpdatesAndStopsAndItsStatesReachTheListener() {
        QNMediaRelayConfiguration configuration = new QNMediaRelayConfiguration(
                new QNMediaRelayInfo("room1", RoomToken.make("app1", "room1", "alice", "ak", "sk")));
        configuration.addDestRoomInfo(new QNMediaRelayInfo("room2", RoomToken.make("app1", "room2", "alice", "ak", "sk")));
        QNMediaRelayResultCallback callback = new QNMediaRelayResultCallback() {
            @Override
            public void onResult(Map<String, QNMediaRelayState> state) {
            }

            @Override
            public void onError(int code, String message) {
            }
        };
        client.startMediaRelay(configuration, callback);
        assertEquals(Arrays.asList(configuration, callback), EngineSide.lastCall("startMediaRelay"));
        assertEquals("room2", configuration.getDestRoomInfoList().get(0).getRoomName());

        configuration.addDestRoomInfo(new QNMediaRelayInfo("room3", RoomToken.make("app1", "room3", "alice", "ak", "sk")));
        client.updateMediaRelay(configuration, callback);
        assertEquals(Arrays.asList(configuration, callback), EngineSide.lastCall("updateMediaRelay"));
        client.stopMediaRelay(callback);
        assertSame(callback, EngineSide.lastCall("stopMediaRelay").get(0));

        EngineSide.events().onMediaRelayStateChanged("room2", QNMediaRelayState.parseFrom(3));
        idleMainLooper();
        assertEquals("relay room2 NO_ROOM", listener.events.get(2));
    }

    @Test
    public void relayStateParsing() {
        for (QNMediaRelayState state : QNMediaRelayState.values()) {
            assertSame(state, QNMediaRelayState.parseFrom(state.getValue()));
        }
        assertSame(QNMediaRelayState.UNKNOWN, QNMediaRelayState.parseFrom(6));
    }

    private static void idleMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
