/*
 * Part of the native-engine stand-in: the tracks the engine has created, by handle, with what the
 * engine knows of each (id, owner, tag, kind, mute state).
 */
package nativeengine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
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

        Track(String trackId, String userId, String tag, boolean video) {
            this.trackId = trackId;
            this.userId = userId;
            this.tag = tag;
            this.video = video;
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
