/*
 * Tests a media player the engine wraps around a handle: control calls return 0 while it is alive,
 * and the engine's callbacks reach the listener only once the main looper runs. One listener puts
 * states, events and positions into a single list, so their order can be checked together. Once
 * destroyed, the player turns calls down and drops events already queued for the listener.
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QNMediaPlayerTest {
    /**
     * States, events and positions all go into this one list, in the order the listener hears
     * them.
     */
    private final List<Object> events = new ArrayList<>();
    private final QNMediaPlayerListener listener = new QNMediaPlayerListener() {
        @Override
        public void onPlayerStateChanged(QNPlayerState state) {
            events.add(state);
        }

        @Override
        public void onPlayerEvent(QNPlayerEvent event, QNPlayerEventInfo info) {
            events.add(event);
        }

        @Override
        public void onPlayerPositionChanged(long pos) {
            events.add(pos);
        }
    };

    @After
    public void tearDown() {
        QNRTC.deinit();
    }

    /** The engine makes the player around its handle. */
    private QNMediaPlayer player() {
        // Init comes first because the player is made inside a live session.
        QNRTC.init(RuntimeEnvironment.getApplication(), new QNRTCSetting(), device -> { });
        return QNInnerClassUtil.innerCreateMediaPlayer(0x2000);
    }

    @Test
    public void playerCallsReachTheEngineAndItsEventsReachTheListener() {
        QNMediaPlayer player = player();
        assertEquals(0, player.setMediaPlayerListener(listener));
        assertEquals(0, player.play(new QNMediaSource("/sdcard/movie.mp4")));
        assertEquals(0, player.pause());
        assertEquals(0, player.resume());
        assertEquals(0, player.seekTo(1000));
        assertEquals(0, player.stop());

        // The engine calls back on its own thread; the listener hears on the main thread.
        player.onPlayerStateChanged(QNPlayerState.PLAYING);
        player.onPlayerEvent(QNPlayerEvent.FIRST_RENDER, new QNPlayerEventInfo());
        player.onPlayerPositionChanged(1200L);
        // Nothing has arrived yet because the callbacks wait in the main looper's queue.
        assertTrue(events.isEmpty());
        // Running the main looper delivers the three callbacks in the order they were made.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(QNPlayerState.PLAYING, QNPlayerEvent.FIRST_RENDER, 1200L), events);
    }

    @Test
    public void destroyedPlayerRefusesCallsAndDropsQueuedEvents() {
        QNMediaPlayer player = player();
        player.setMediaPlayerListener(listener);
        // This state change is still queued when the player is destroyed below.
        player.onPlayerStateChanged(QNPlayerState.PAUSE);
        QNInnerClassUtil.innerDestroyMediaPlayer(player);
        shadowOf(Looper.getMainLooper()).idle();
        // The queued state never reaches the listener after destroy.
        assertTrue(events.isEmpty());

        // After destroy, control calls return 50004 instead of 0.
        assertEquals(50004, player.play(new QNMediaSource("/sdcard/movie.mp4")));
        assertEquals(50004, player.setMediaPlayerListener(listener));
        // Getters fall back to defaults: a duration of 0, the IDLE state and no video track.
        assertEquals(0, player.getDuration());
        assertSame(QNPlayerState.IDLE, player.getCurrentPlayerState());
        assertNull(player.getMediaPlayerVideoTrack());
    }
}
