/*
 * Stands in for the loading of the SDK's native library: the native engine stand-in
 * (ShadowQNRTCNative) takes its place, so the library counts as loaded.
 */
package nativeengine;

import com.qiniu.droid.rtc.util.NativeLibraryLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = NativeLibraryLoader.class, isInAndroidSdk = false)
public class ShadowNativeLibraryLoader {
    @Implementation
    protected static boolean load(String libraryName) {
        return true;
    }
}
