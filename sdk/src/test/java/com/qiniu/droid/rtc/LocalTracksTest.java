/*
 * Checks that each of the five local track kinds can be created with and without a config, carries
 * the right audio or video kind and tag, and releases its engine track when destroyed. Each test
 * runs inside an init and deinit pair, with cameras added before init. Tracks the test leaves
 * alive are handed to deinit, which the second test shows also frees them.
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.qiniu.droid.rtc.track.TrackImpl;

import java.util.Arrays;
import java.util.List;

import nativeengine.EngineTracks;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalTracksTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Cameras are added before init, so the camera track created later has a device to use.
        Devices.addCameras();
        QNRTC.init(context, new QNRTCSetting(), device -> { });
    }

    @After
    public void tearDown() {
        QNRTC.deinit();
    }

    @Test
    public void createsEachTrackWithAndWithoutConfigAndDestroysIt() {
        // The order is the same in both lists: two audio kinds first, then three video kinds, so
        // index 2 is where video starts.
        List<QNLocalTrack> plain = Arrays.asList(QNRTC.createMicrophoneAudioTrack(), QNRTC.createCustomAudioTrack(),
                QNRTC.createCameraVideoTrack(), QNRTC.createScreenVideoTrack(), QNRTC.createCustomVideoTrack());
        List<QNLocalTrack> tagged = Arrays.asList(
                QNRTC.createMicrophoneAudioTrack(new QNMicrophoneAudioTrackConfig("mic")),
                QNRTC.createCustomAudioTrack(new QNCustomAudioTrackConfig("pcm")),
                QNRTC.createCameraVideoTrack(new QNCameraVideoTrackConfig("camera").setCameraFacing(QNCameraFacing.BACK)),
                QNRTC.createScreenVideoTrack(new QNScreenVideoTrackConfig("screen")),
                QNRTC.createCustomVideoTrack(new QNCustomVideoTrackConfig("frames")));
        // Index i names the tag given to tagged.get(i), so the two lists must keep the same order.
        List<String> tags = Arrays.asList("mic", "pcm", "camera", "screen", "frames");
        for (int i = 0; i < 5; i++) {
            // One assertion covers both lists: plain tracks 0 and 1 must be audio, and tagged
            // tracks 2 to 4 must be video. For i = 1 it reads true == true && false == false,
            // which holds.
            assertTrue(plain.get(i).isAudio() == i < 2 && tagged.get(i).isVideo() == i >= 2);
            // A track made without a config carries the empty tag, not null.
            assertEquals("", plain.get(i).getTag());
            assertEquals(tags.get(i), tagged.get(i).getTag());
        }

        for (QNLocalTrack track : plain) {
            // The handle and ID are read before destroy so that they can be checked after it.
            long handle = ((TrackImpl) track).getNativeTrack();
            String id = track.getTrackID();
            track.destroy();
            // Once destroyed, the engine no longer finds a track under the old handle.
            assertNull(EngineTracks.get(handle));
            // The destroyed track keeps what it last read from the engine.
            assertEquals(id, track.getTrackID());
        }
    }

    /**
     * Only the five tracks in the list are destroyed by the app; the sixth is left for deinit to
     * free.
     */
    @Test
    public void deinitAfterTheAppDestroyedItsTracksDestroysTheRestOnly() {
        List<QNLocalTrack> tracks = Arrays.asList(QNRTC.createMicrophoneAudioTrack(), QNRTC.createCustomAudioTrack(),
                QNRTC.createCameraVideoTrack(), QNRTC.createScreenVideoTrack(), QNRTC.createCustomVideoTrack());
        QNCustomVideoTrack kept = QNRTC.createCustomVideoTrack();
        // The handle is read while the track is alive, because deinit is what must free it.
        long keptHandle = ((TrackImpl) kept).getNativeTrack();
        for (QNLocalTrack track : tracks) {
            track.destroy();
        }

        QNRTC.deinit();
        assertNull(EngineTracks.get(keptHandle));
        // After deinit the Java object also reports that its engine track is gone, not just the
        // engine lookup.
        assertFalse(((TrackImpl) kept).checkNativeTrack());
    }
}
