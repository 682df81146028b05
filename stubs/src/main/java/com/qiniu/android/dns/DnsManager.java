package com.qiniu.android.dns;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Stand-in for the maker's DNS library (its DnsManager), with only the members the SDK calls.
 * Every resolver here answers through the system resolver; the resolver addresses the SDK passes
 * (public DNS servers) are never contacted.
 */
public final class DnsManager {
    private final NetworkInfo info;
    private final IResolver[] resolvers;

    public DnsManager(NetworkInfo info, IResolver[] resolvers) {
        this.info = info == null ? NetworkInfo.normal : info;
        this.resolvers = resolvers == null ? new IResolver[0] : resolvers.clone();
    }

    /**
     * Asks the resolvers in order (null entries skipped) and returns the first non-empty answer.
     *
     * @throws UnknownHostException when no resolver knows the name
     */
    public InetAddress[] queryInetAdress(Domain domain) throws IOException {
        if (domain == null || domain.domain == null || domain.domain.isEmpty()) {
            throw new UnknownHostException("empty domain");
        }
        if (validIP(domain.domain)) {
            return new InetAddress[]{InetAddress.getByName(domain.domain)};
        }
        IOException last = null;
        for (IResolver resolver : resolvers) {
            if (resolver == null) {
                continue;
            }
            try {
                InetAddress[] addresses = resolver.resolve(domain, info);
                if (addresses != null && addresses.length > 0) {
                    // As the library answers: addresses built from the IPs alone, no host name.
                    InetAddress[] ips = new InetAddress[addresses.length];
                    for (int i = 0; i < addresses.length; i++) {
                        ips[i] = InetAddress.getByAddress(addresses[i].getAddress());
                    }
                    return ips;
                }
            } catch (IOException e) {
                last = e;
            }
        }
        throw last != null ? last : new UnknownHostException(domain.domain);
    }

    /**
     * True for an IPv4 dotted quad or an IPv6 literal (with or without brackets), false for a host
     * name or null.
     */
    public static boolean validIP(String ip) {
        if (ip == null || ip.isEmpty()) {
            return false;
        }
        if (ip.indexOf(':') >= 0) {
            String s = ip.startsWith("[") && ip.endsWith("]") ? ip.substring(1, ip.length() - 1) : ip;
            return !s.isEmpty() && s.matches("[0-9A-Fa-f:.]+(%\\w+)?");
        }
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3 || !part.matches("\\d+") || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }
}
