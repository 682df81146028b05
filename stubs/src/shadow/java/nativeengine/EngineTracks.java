/*
 * Part of the native-engine stand-in: the tracks the engine has created, by handle, with what the
 * engine knows of each (id, owner, tag, kind, mute state) and the SEI it was given to send.
 */
package nativeengine;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class EngineTracks {
    private static final AtomicLong nextHandle = new AtomicLong(0x100000);
    private static final Map<Long, Track> tracks = new ConcurrentHashMap<>();

    public static final class Track {
        public final String trackId;
        public final String userId;
        public final String tag;
        public final boolean video;
        public volatile boolean muted;
        public final List<Sei> sei = new CopyOnWriteArrayList<>();

        Track(String trackId, String userId, String tag, boolean video) {
            this.trackId = trackId;
            this.userId = userId;
            this.tag = tag;
            this.video = video;
        }
    }

    /** One SEI message as the engine receives it: content, uuid (may be null), repeat count. */
    public static final class Sei {
        public final String content;
        public final byte[] uuid;
        public final int repeatCount;

        Sei(String content, byte[] uuid, int repeatCount) {
            this.content = content;
            this.uuid = uuid;
            this.repeatCount = repeatCount;
        }
    }

    /**
     * Registers a track and returns its handle. The id is made from the handle, as the engine
     * gives each track its own.
     */
    public static long add(String userId, String tag, boolean video) {
        long handle = nextHandle.incrementAndGet();
        tracks.put(handle, new Track("track-" + Long.toHexString(handle), userId, tag, video));
        return handle;
    }

    public static Track get(long handle) {
        return tracks.get(handle);
    }

    public static void remove(long handle) {
        tracks.remove(handle);
    }
}
