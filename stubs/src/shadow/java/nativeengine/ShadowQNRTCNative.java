/*
 * Stands in for the native engine behind QNRTCNative (the SDK's JNI library, which can't be had
 * here). Robolectric routes the class's native methods here; the ones not written answer 0/null.
 * It answers as the engine does for one client alone: init hands back a context handle,
 * createClient a client handle, and each create*Track the track object the engine makes, built
 * through its own constructor (RtcManager then calls its init). The client keeps the listener it
 * was created with (EngineClients); ShadowRtcEngine answers its calls. recordPlatformEvent keeps
 * the events it is handed, in order, as the engine receives them for its QoS batches (the
 * batching and posting are the engine's).
 */
package nativeengine;

import com.qiniu.droid.rtc.QNCameraVideoTrackConfig;
import com.qiniu.droid.rtc.QNClientEventListener;
import com.qiniu.droid.rtc.QNCustomAudioTrackConfig;
import com.qiniu.droid.rtc.QNCustomVideoTrackConfig;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrackConfig;
import com.qiniu.droid.rtc.QNRTCClientConfig;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNScreenVideoTrackConfig;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.track.CameraVideoTrackImpl;
import com.qiniu.droid.rtc.track.CustomAudioTrackImpl;
import com.qiniu.droid.rtc.track.CustomVideoTrackImpl;
import com.qiniu.droid.rtc.track.MicrophoneAudioTrackImpl;
import com.qiniu.droid.rtc.track.ScreenVideoTrackImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = QNRTCNative.class, isInAndroidSdk = false)
public class ShadowQNRTCNative {
    private static final AtomicLong nextHandle = new AtomicLong(0x1000);

    @Implementation
    protected static long nativeInit(QNRTCSetting setting, int alignment, String storagePath, long provider) {
        return nextHandle.incrementAndGet();
    }

    @Implementation
    protected static long nativeCreateClient(QNRTCClientConfig config, QNClientEventListener listener) {
        return EngineClients.add(listener);
    }

    @Implementation
    protected static MicrophoneAudioTrackImpl nativeCreateMicrophoneAudioTrack(QNMicrophoneAudioTrackConfig config) {
        return new MicrophoneAudioTrackImpl(EngineTracks.add("", config.getTag(), false));
    }

    @Implementation
    protected static CustomAudioTrackImpl nativeCreateCustomAudioTrack(QNCustomAudioTrackConfig config) {
        return new CustomAudioTrackImpl(EngineTracks.add("", config.getTag(), false));
    }

    @Implementation
    protected static CameraVideoTrackImpl nativeCreateCameraVideoTrack(QNCameraVideoTrackConfig config) {
        return new CameraVideoTrackImpl(EngineTracks.add("", config.getTag(), true));
    }

    @Implementation
    protected static ScreenVideoTrackImpl nativeCreateScreenVideoTrack(QNScreenVideoTrackConfig config) {
        return new ScreenVideoTrackImpl(EngineTracks.add("", config.getTag(), true));
    }

    @Implementation
    protected static CustomVideoTrackImpl nativeCreateCustomVideoTrack(QNCustomVideoTrackConfig config) {
        return new CustomVideoTrackImpl(EngineTracks.add("", config.getTag(), true));
    }

    /** {type, event} pairs, in the order the engine got them. */
    private static final List<Object[]> platformEvents = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void nativeRecordPlatformEvent(PlatformEvent.PlatformEventType type, Object event) {
        platformEvents.add(new Object[]{type, event});
    }

    /** The events of this type the engine got so far, oldest first. */
    public static List<Object> getPlatformEvents(PlatformEvent.PlatformEventType type) {
        List<Object> events = new ArrayList<>();
        for (Object[] e : platformEvents) {
            if (e[0] == type) {
                events.add(e[1]);
            }
        }
        return events;
    }

    /** Forgets the events got so far (tests call it before they start). */
    public static void reset() {
        platformEvents.clear();
    }
}
