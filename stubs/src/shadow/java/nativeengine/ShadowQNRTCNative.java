/*
 * Stands in for the native engine behind QNRTCNative (the SDK's JNI library, which can't be had
 * here). Robolectric routes the class's native methods here; the ones not written answer 0/null.
 * It answers as the engine does for one client alone: init hands back a context handle, and
 * createClient a client handle.
 */
package nativeengine;

import com.qiniu.droid.rtc.QNClientEventListener;
import com.qiniu.droid.rtc.QNRTCClientConfig;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.core.QNRTCNative;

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
        return nextHandle.incrementAndGet();
    }
}
