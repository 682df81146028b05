package com.qiniu.android.dns;

/**
 * Stand-in for the maker's DNS library: the host name to resolve.
 */
public final class Domain {
    public final String domain;

    public Domain(String domain) {
        this.domain = domain;
    }
}
