package com.qiniu.android.dns.local;

import com.qiniu.android.dns.Domain;
import com.qiniu.android.dns.IResolver;
import com.qiniu.android.dns.NetworkInfo;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Stand-in for the maker's DNS library (its UDP resolver). The server address it is given is kept
 * but never contacted: names are resolved through the system resolver.
 */
public final class Resolver implements IResolver {
    private final InetAddress address;
    private final int timeout;

    public Resolver(InetAddress address) {
        this(address, 10);
    }

    public Resolver(InetAddress address, int timeout) {
        this.address = address;
        this.timeout = timeout;
    }

    @Override
    public InetAddress[] resolve(Domain domain, NetworkInfo info) throws IOException {
        return InetAddress.getAllByName(domain.domain);
    }

    @Override
    public String toString() {
        return "Resolver(" + address + ", " + timeout + "s, via system resolver)";
    }
}
