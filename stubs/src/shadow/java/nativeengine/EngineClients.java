/*
 * Part of the native-engine stand-in: the clients the engine has created, by handle, with what the
 * engine keeps of each (the app's listener it was created with, the client's event listener, the
 * connection state, the published tracks, and the last arguments of every other call it was
 * handed, which it does not act on).
 */
package nativeengine;

import com.qiniu.droid.rtc.QNClientEventListener;
import com.qiniu.droid.rtc.QNConnectionState;
import com.qiniu.droid.rtc.QNTrack;
import com.qiniu.droid.rtc.internal.RtcEngineEventListener;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class EngineClients {
    private static final AtomicLong nextHandle = new AtomicLong(0x200000);
    private static final Map<Long, Client> clients = new ConcurrentHashMap<>();
    private static volatile Client last;

    public static final class Client {
        public final QNClientEventListener clientEventListener;
        public volatile RtcEngineEventListener eventListener;
        public volatile QNConnectionState state = QNConnectionState.DISCONNECTED;
        public final List<QNTrack> publishedTracks = new CopyOnWriteArrayList<>();
        private final Map<String, List<Object>> calls = new ConcurrentHashMap<>();

        Client(QNClientEventListener clientEventListener) {
            this.clientEventListener = clientEventListener;
        }

        void record(String call, Object... args) {
            calls.put(call, Arrays.asList(args));
        }

        /**
         * The arguments (after the handle) of the last call of that name, e.g. "sendMessage";
         * null if the client never made it.
         */
        public List<Object> lastCall(String call) {
            return calls.get(call);
        }
    }

    static long add(QNClientEventListener clientEventListener) {
        long handle = nextHandle.incrementAndGet();
        last = new Client(clientEventListener);
        clients.put(handle, last);
        return handle;
    }

    public static Client get(long handle) {
        return clients.get(handle);
    }

    /**
     * The client created last, destroyed or not.
     */
    public static Client last() {
        return last;
    }

    static void remove(long handle) {
        clients.remove(handle);
    }
}
