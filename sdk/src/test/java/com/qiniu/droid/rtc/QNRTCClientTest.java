/*
 * Each test starts a session and a client in setUp and ends them with deinit. Calls the client
 * makes are checked through EngineSide.lastCall, and engine events are sent through
 * EngineSide.events. Events reach RecordingClientListener only after idle runs the main looper, so
 * every check of the listener comes after idle.
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.qiniu.droid.rtc.internal.RtcEngineEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Join and leave, the disconnect reasons, publish and unpublish, messages, the client role and
 * media relay, from QNRTC.createClient through the native-engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class QNRTCClientTest {
    private final RecordingClientListener listener = new RecordingClientListener();
    private QNRTCClient client;

    @Before
    public void setUp() {
        QNRTC.init(RuntimeEnvironment.getApplication(), new QNRTCSetting(), device -> { });
        client = QNRTC.createClient(listener);
    }

    @After
    public void tearDown() {
        QNRTC.deinit();
    }

    /**
     * Runs the callbacks queued on the main looper, which is how client events are delivered.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void joinWithTokenAndUserDataThenLeave() {
        String token = RoomToken.make("app1", "room1", "alice", "ak", "sk");
        client.join(token, "{\"nick\":\"Alice\"}");
        idle();
        // Join posts both state changes, and they show up only after idle.
        assertEquals(Arrays.asList("state CONNECTING", "state CONNECTED"), listener.events);
        assertEquals(QNConnectionState.CONNECTED, client.getConnectionState());
        // The token and the user data reach the engine unchanged and in that order.
        assertEquals(Arrays.asList(token, "{\"nick\":\"Alice\"}"), EngineSide.lastCall("join"));

        client.leave();
        idle();
        // Index 2 follows the two join states.
        assertEquals("state DISCONNECTED", listener.events.get(2));
        assertEquals(QNConnectionDisconnectedInfo.Reason.LEAVE, listener.disconnectedInfo.getReason());
        // A leave the app asked for has no error code.
        assertEquals(0, listener.disconnectedInfo.getErrorCode());
        assertEquals(QNConnectionState.DISCONNECTED, client.getConnectionState());
    }

    @Test
    public void disconnectReasonFollowsTheEngineCode() {
        client.join(RoomToken.make("app1", "room1", "alice", "ak", "sk"));
        RtcEngineEventListener engine = EngineSide.events();
        assertEquals(QNConnectionDisconnectedInfo.Reason.ROOM_CLOSED, disconnect(engine, 10005).getReason());
        assertEquals(QNConnectionDisconnectedInfo.Reason.ROOM_FULL, disconnect(engine, 10011).getReason());
        // Each of these codes gives ERROR and keeps the engine's code and message, for example
        // 10001 gives code 10001 and "reason 10001".
        for (int code : new int[] {21001, 10001, 10002, 10022, 10054, 21003}) {
            QNConnectionDisconnectedInfo info = disconnect(engine, code);
            assertEquals(QNConnectionDisconnectedInfo.Reason.ERROR, info.getReason());
            assertEquals(code, info.getErrorCode());
            assertEquals("reason " + code, info.getErrorMessage());
        }
        // Any other code is a plain leave, without its code and message.
        QNConnectionDisconnectedInfo other = disconnect(engine, 12345);
        assertEquals(QNConnectionDisconnectedInfo.Reason.LEAVE, other.getReason());
        assertEquals(0, other.getErrorCode());
        assertNull(other.getErrorMessage());

        // A kick-out gives KICKED_OUT with code 0.
        engine.onKickedOut("admin");
        idle();
        assertEquals(QNConnectionDisconnectedInfo.Reason.KICKED_OUT, listener.disconnectedInfo.getReason());
        assertEquals(0, listener.disconnectedInfo.getErrorCode());
    }

    private QNConnectionDisconnectedInfo disconnect(RtcEngineEventListener engine, int code) {
        // Cleared first so that a stale value from an earlier call cannot pass the check.
        listener.disconnectedInfo = null;
        engine.onConnectionStateChanged(QNConnectionState.DISCONNECTED, code, "reason " + code);
        idle();
        return listener.disconnectedInfo;
    }

    @Test
    public void publishAndUnpublishWithAndWithoutCallback() {
        QNMicrophoneAudioTrack microphone = QNRTC.createMicrophoneAudioTrack();
        QNCustomVideoTrack video = QNRTC.createCustomVideoTrack();
        client.join(RoomToken.make("app1", "room1", "alice", "ak", "sk"));

        client.publish(microphone);
        // Published tracks are listed straight after the call, with no idle.
        assertEquals(Collections.singletonList(microphone), client.getPublishedTracks());

        List<String> results = new ArrayList<>();
        client.publish(new QNPublishResultCallback() {
            @Override
            public void onPublished() {
                results.add("published");
            }

            @Override
            public void onError(int errorCode, String msg) {
                results.add("error " + errorCode);
            }
        }, video);
        // The callback fires before publish returns, so results is filled without idle.
        assertEquals(Collections.singletonList("published"), results);
        // The published list keeps publish order.
        assertEquals(Arrays.asList(microphone, video), client.getPublishedTracks());

        client.unpublish(microphone);
        assertEquals(Collections.singletonList(video), client.getPublishedTracks());
        // The list form of unpublish removes tracks just as the single-track form does.
        client.unpublish(Collections.<QNLocalTrack>singletonList(video));
        assertTrue(client.getPublishedTracks().isEmpty());
    }

    @Test
    public void messagesGoToAllOrSomeAndReceivedOnesReachTheListener() {
        client.join(RoomToken.make("app1", "room1", "alice", "ak", "sk"));
        client.sendMessage("m1", "hello all");
        // Sending to everyone passes null as the user list.
        assertEquals(Arrays.asList(null, "m1", "hello all"), EngineSide.lastCall("sendMessage"));
        client.sendMessage(Collections.singletonList("bob"), "m2", "hello bob");
        assertEquals(Arrays.asList(Collections.singletonList("bob"), "m2", "hello bob"), EngineSide.lastCall("sendMessage"));

        EngineSide.events().onMessageReceived(new QNCustomMessage("m3", "bob", "hi alice", 1700000000000L));
        idle();
        QNCustomMessage received = listener.messages.get(0);
        assertEquals("bob", received.getUserID());
        assertEquals("hi alice", received.getContent());
    }

    @Test
    public void clientRoleGoesToTheEngineWithItsCallback() {
        QNClientRoleResultCallback callback = new QNClientRoleResultCallback() {
            @Override
            public void onResult(QNClientRole role) {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        };
        client.setClientRole(QNClientRole.AUDIENCE, callback);
        // The role and the callback reach the engine as arguments 0 and 1.
        assertEquals(QNClientRole.AUDIENCE, EngineSide.lastCall("setClientRole").get(0));
        assertSame(callback, EngineSide.lastCall("setClientRole").get(1));
    }

    @Test
    public void relayStartsUpdatesAndStopsAndItsStatesReachTheListener() {
        client.join(RoomToken.make("app1", "room1", "alice", "ak", "sk"));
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
        // The configuration and callback are passed to the engine as given.
        assertEquals(Arrays.asList(configuration, callback), EngineSide.lastCall("startMediaRelay"));
        assertEquals("room2", configuration.getDestRoomInfoList().get(0).getRoomName());

        configuration.addDestRoomInfo(new QNMediaRelayInfo("room3", RoomToken.make("app1", "room3", "alice", "ak", "sk")));
        client.updateMediaRelay(configuration, callback);
        assertEquals(Arrays.asList(configuration, callback), EngineSide.lastCall("updateMediaRelay"));
        client.stopMediaRelay(callback);
        assertSame(callback, EngineSide.lastCall("stopMediaRelay").get(0));

        EngineSide.events().onMediaRelayStateChanged("room2", QNMediaRelayState.parseFrom(3));
        idle();
        // Index 2 follows the two join states, and parseFrom(3) is expected to be NO_ROOM.
        assertEquals("relay room2 NO_ROOM", listener.events.get(2));
    }

    @Test
    public void relayStateParsing() {
        for (QNMediaRelayState state : QNMediaRelayState.values()) {
            // Every state parses back from its own value.
            assertSame(state, QNMediaRelayState.parseFrom(state.getValue()));
        }
        // A value no state has, here 6, parses to UNKNOWN.
        assertSame(QNMediaRelayState.UNKNOWN, QNMediaRelayState.parseFrom(6));
    }

    @Test
    public void eventsStillQueuedAtDeinitNeverReachTheApp() {
        client.join(RoomToken.make("app1", "room1", "alice", "ak", "sk"));
        // Deinit runs while the join states are still queued on the main looper.
        QNRTC.deinit();
        idle();
        // The events list is the failure message, so any event that got through is shown.
        assertTrue(listener.events.toString(), listener.events.isEmpty());
    }
}
