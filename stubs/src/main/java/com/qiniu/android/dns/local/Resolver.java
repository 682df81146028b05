package com.qiniu.android.dns.local;

import com.qiniu.android.dns.IResolver;

import java.net.InetAddress;

/**
 * Stand-in for the maker's DNS library (its UDP resolver). The server address it is given is never
 * contacted: names are resolved through the system resolver.
 */
public final class Resolver implements IResolver {

    public Resolver(InetAddress address, int timeout) {
    }
}
