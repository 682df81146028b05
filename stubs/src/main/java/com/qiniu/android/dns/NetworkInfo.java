package com.qiniu.android.dns;

/**
 * Stand-in for the maker's DNS library: the network the query runs on. Only {@link #normal} is
 * used.
 */
public final class NetworkInfo {
    public static final NetworkInfo normal = new NetworkInfo();

    private NetworkInfo() {
    }
}
