/*
 * Part of the native-engine stand-in: the client's mix of all its audio. The engine attaches an
 * observer to the mix manager the client gives it, mixes the played frames it gets there with the
 * audio the client sends, and hands the mix to the client's listener. For one client alone that
 * sends no audio, the mix is the played audio: each played frame goes to the listener as it is.
 */
package nativeengine;

import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.renderer.audio.RTCAllAudioDataMixManager;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class EngineAudioMix {
    private static final AtomicLong nextObserver = new AtomicLong(0x200000);
    /** Client handle -> its observer handle. */
    private static final Map<Long, Long> observers = new ConcurrentHashMap<>();
    /** Observer handle -> the client's listener. */
    private static final Map<Long, QNAudioFrameListener> listeners = new ConcurrentHashMap<>();

    /**
     * Both mixManager and listener given: attaches a new observer to mixManager for the client's
     * listener. Either null: detaches the client's observer.
     */
    static void setListener(long client, RTCAllAudioDataMixManager mixManager, QNAudioFrameListener listener) {
        Long old = observers.remove(client);
        if (old != null) {
            listeners.remove(old);
        }
        if (mixManager != null && listener != null) {
            long observer = nextObserver.incrementAndGet();
            observers.put(client, observer);
            listeners.put(observer, listener);
            mixManager.setNativeAudioFrameObserver(observer);
        }
    }

    static void onPlayedFrame(long observer, ByteBuffer frame, int size, int bitsPerSample, int sampleRate,
                              int channels) {
        QNAudioFrameListener listener = listeners.get(observer);
        if (listener != null) {
            listener.onAudioFrameAvailable(frame, size, bitsPerSample, sampleRate, channels);
        }
    }
}
