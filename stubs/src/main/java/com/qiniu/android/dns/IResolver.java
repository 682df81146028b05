package com.qiniu.android.dns;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Stand-in for the maker's DNS library: one way of resolving a name. The stand-in's resolvers all
 * go through the system resolver, which this default does.
 */
public interface IResolver {
    default InetAddress[] resolve(Domain domain, NetworkInfo info) throws IOException {
        return InetAddress.getAllByName(domain.domain);
    }
}
