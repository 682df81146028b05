package com.qiniu.android.dns.http;

import com.qiniu.android.dns.IResolver;

/**
 * Stand-in for the maker's DNS library (its HTTP DNS resolver). The server address it is given is
 * never contacted: names are resolved through the system resolver.
 */
public final class DnspodFree implements IResolver {

    public DnspodFree(String ip, int timeout) {
    }
}
