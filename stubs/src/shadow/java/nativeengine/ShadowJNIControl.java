/*
 * Stands in for the vendor beauty library behind com.qiniu.droid.beauty.JNIControl: it keeps the
 * last beauty levels it was given (smooth, whiten, redden); the other calls answer 0 and do nothing.
 */
package nativeengine;

import com.qiniu.droid.beauty.JNIControl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = JNIControl.class, isInAndroidSdk = false)
public class ShadowJNIControl {
    public static volatile float beautify;
    public static volatile float whiten;
    public static volatile float redden;

    @Implementation
    protected static void setBeautify(float level) {
        beautify = level;
    }

    @Implementation
    protected static void setWhiten(float level) {
        whiten = level;
    }

    @Implementation
    protected static void setRedden(float level) {
        redden = level;
    }
}
