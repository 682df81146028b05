package com.qiniu.android.dns.http;

import com.qiniu.android.dns.Domain;
import com.qiniu.android.dns.IResolver;
import com.qiniu.android.dns.NetworkInfo;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Stand-in for the maker's DNS library (its HTTP DNS resolver). The server address it is given is
 * kept but never contacted: names are resolved through the system resolver.
 */
public final class DnspodFree implements IResolver {
    private final String ip;
    private final int timeout;

    public DnspodFree(String ip, int timeout) {
        this.ip = ip;
        this.timeout = timeout;
    }

    @Override
    public InetAddress[] resolve(Domain domain, NetworkInfo info) throws IOException {
        return InetAddress.getAllByName(domain.domain);
    }

    @Override
    public String toString() {
        return "DnspodFree(" + ip + ", " + timeout + "s, via system resolver)";
    }
}
