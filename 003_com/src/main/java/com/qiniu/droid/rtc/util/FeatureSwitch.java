/*
 * Probes once for the beauty control class when this class loads and caches the answer for the
 * class's lifetime.
 */
package com.qiniu.droid.rtc.util;

/**
 * Whether the beauty feature can be used: it is on when the beauty library's JNI class is present.
 */
public class FeatureSwitch {
    private static final FeatureSwitch INSTANCE = new FeatureSwitch();

    private final boolean enabled;

    private FeatureSwitch() {
        boolean present;
        try {
            Class.forName("com.qiniu.droid.beauty.JNIControl");
            present = true;
        } catch (ClassNotFoundException | LinkageError e) {
            present = false;
        }
        enabled = present;
    }

    public static FeatureSwitch getInstance() {
        return INSTANCE;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
