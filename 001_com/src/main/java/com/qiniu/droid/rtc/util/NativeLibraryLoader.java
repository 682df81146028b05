/*
 * Keeps one process-wide loader, created on the first getInstance through Holder, whose
 * synchronized load pulls in the engine library and remembers success.
 */
package com.qiniu.droid.rtc.util;

import android.content.Context;

/**
 * Loads the SDK's native libraries once per process. Under a JVM without them, load reports false
 * and the native calls answer as the host lets them.
 */
public final class NativeLibraryLoader {
    public enum LibraryType {
        PL_SO_TYPE_RTC,
        PL_SO_TYPE_BEAUTY
    }

    /**
     * Maps a library type to the name System.loadLibrary takes.
     */
    public enum LibraryNameResolver {
        INSTANCE;

        public String getLibraryName(LibraryType type) {
            // Every type other than beauty maps to the engine library.
            return type == LibraryType.PL_SO_TYPE_BEAUTY ? "rtc_beauty" : "rtc_engine";
        }
    }

    public static final class Holder {
        public static final NativeLibraryLoader INSTANCE = new NativeLibraryLoader();
    }

    private boolean loaded;

    public static NativeLibraryLoader getInstance() {
        return Holder.INSTANCE;
    }

    public synchronized void loadLibrary(Context context) {
        // The context is not used.
        load();
    }

    public synchronized void load() {
        if (!loaded) {
            // Only success is remembered, so a failed load is tried again on the next call; the
            // beauty library is never loaded here.
            loaded = load(LibraryNameResolver.INSTANCE.getLibraryName(LibraryType.PL_SO_TYPE_RTC));
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Static and unsynchronized, it leaves loaded unchanged, so a load made through it does not
     * show in isLoaded.
     */
    public static boolean load(String libraryName) {
        try {
            System.loadLibrary(libraryName);
            return true;
        } catch (UnsatisfiedLinkError e) {
            RtcLog.error("load " + libraryName + " failed: " + e.getMessage());
            return false;
        }
    }
}
