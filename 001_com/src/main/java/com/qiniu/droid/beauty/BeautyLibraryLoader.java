/*
 * Loads the beauty native library when the class is first initialized, and keeps the loader's
 * boolean result in the public available flag.
 */
package com.qiniu.droid.beauty;

import com.qiniu.droid.rtc.util.NativeLibraryLoader;

public final class BeautyLibraryLoader {
    public static final boolean available;

    static {
        NativeLibraryLoader.LibraryNameResolver loader = NativeLibraryLoader.LibraryNameResolver.INSTANCE;
        String beautyFile =
                loader.getLibraryName(NativeLibraryLoader.LibraryType.PL_SO_TYPE_BEAUTY);
        available = NativeLibraryLoader.load(beautyFile);
    }
}
