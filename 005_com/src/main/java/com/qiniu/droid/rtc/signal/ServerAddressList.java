/*
 * Keeps the candidate socket addresses for one signalling server url and picks which one to
 * connect to next. The constructor seeds the list with the unresolved domain and any given raw
 * IPs, resolveDomain may add a DNS-resolved address, and each change re-sorts the list by a
 * priority that depends on the connect mode. resolveAddress marks one entry inUse, and
 * reportResult then records success or failure against that same entry, so each resolve is meant
 * to be followed by a report. The inUse flag is the only cursor shared between these calls.
 */
package com.qiniu.droid.rtc.signal;

import com.qiniu.android.dns.DnsManager;
import com.qiniu.android.dns.Domain;
import com.qiniu.droid.rtc.QNRTCEnv;
import com.qiniu.droid.rtc.utils.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ServerAddressList {
    public enum AddressType {
        RAW_IP,
        DNS_IP,
        DOMAIN
    }

    public enum ConnectMode {
        SERVER3_CONNECT_SINGLE,
        SERVER2_CONNECT_GROUP
    }


    /**
     * One candidate endpoint with its per-address counters; every entry built in this class uses
     * port 443.
     */
    public static class ServerAddress {
        AddressType type;
        int successCount;
        int failCount;
        /**
         * Set by reportResult only when the previous report succeeded and the latest one failed;
         * chooseAddress uses it to retry the same entry on reconnect.
         */
        boolean lastChoiceSucceeded;
        boolean lastResult;
        /**
         * Marks the entry handed out by the last resolve; reportResult updates the first entry
         * that has this flag set.
         */
        boolean inUse;


        InetSocketAddress socketAddress;

        public InetSocketAddress getSocketAddress() {
            return socketAddress;
        }

        // Higher better
        public int priority(ConnectMode connectMode) {
            // Worked values: group mode gives DNS_IP 3, RAW_IP 2, DOMAIN 1, and single mode gives
            // RAW_IP 3, DNS_IP 2, DOMAIN 1, so the domain entry always sorts last.
            int value;
            if (connectMode == ConnectMode.SERVER2_CONNECT_GROUP) {
                value = type == AddressType.DNS_IP ? 3 : type == AddressType.RAW_IP ? 2 : 1;
            } else {
                value = type == AddressType.RAW_IP ? 3 : type == AddressType.DNS_IP ? 2 : 1;
            }
            return value;
        }

        @Override
        public boolean equals(Object obj) {
            // Entries are equal only when both hold a socket address and the InetSocketAddress
            // values match; type and counters are ignored, which lets resolveDomain spot a DNS
            // answer that duplicates a raw IP.
            if (obj instanceof ServerAddress) {
                ServerAddress address = (ServerAddress) obj;
                return address.socketAddress != null && socketAddress != null &&
                        address.socketAddress.equals(socketAddress);
            } else {
                return false;
            }
        }

        @Override
        public String toString() {
            return "[ addr: " + socketAddress + " pri: " + type.name() +
                    " success: " + successCount + " fail: " + failCount + " ]";
        }
    }

    /**
     * Orders by descending priority; Collections.sort is stable, so entries of equal priority keep
     * their insertion order.
     */
    private final Comparator<ServerAddress> comparePriority =
            (address1, address2) -> address2.priority(this.connectMode) - address1.priority(this.connectMode);

    private final Comparator<ServerAddress> compareLatency =
            (address1, address2) -> address2.successCount - address1.successCount;

    /**
     * Never empty, because the constructor always adds the domain entry and nothing removes
     * entries; chooseAddress relies on this when it reads the last element.
     */
    private List<ServerAddress> addresses = new ArrayList<>();
    private ConnectMode connectMode;
    private String url;
    private Double score;
    /**
     * Duration of the last DNS query that returned answers; stays 0 until resolveDomain gets at
     * least one.
     */
    private long latencyMs;

    ServerAddressList(String url, String[] ips, double score, ConnectMode mode) {
        this.url = url;
        this.score = score;

        this.connectMode = mode;

        ServerAddress addressObj0 = new ServerAddress();
        // This entry is unresolved, so its getAddress() returns null, and a resolve that picks it
        // returns null.
        addressObj0.socketAddress = InetSocketAddress.createUnresolved(this.url, 443);
        addressObj0.type = AddressType.DOMAIN;
        addresses.add(addressObj0);

        boolean ipsValid = ips != null && ips.length > 0;
        for (int i = 0; ipsValid && i < ips.length; i++) {
            try {
                ServerAddress addressObj = new ServerAddress();
                // Entries whose string cannot be turned into an address are logged and dropped, so
                // the list may end up holding only the domain entry.
                addressObj.socketAddress = new InetSocketAddress(InetAddress.getByName(ips[i]), 443);
                addressObj.type = AddressType.RAW_IP;
                addresses.add(addressObj);
            } catch (UnknownHostException e) {
                Logger.e("RoomServer", "[ " + ips[i] + "] Get address failed " + e.getMessage());
            }
        }
        // Example: with ips {a, b} in single mode the order becomes a, b, domain.
        Collections.sort(addresses, comparePriority);
    }

    ServerAddressList(String url, String[] ips, double score) {
        this(url, ips, score, ConnectMode.SERVER3_CONNECT_SINGLE);
    }

    public InetAddress resolveAddress(boolean reconnecting) {
        // The shortcut applies only to a first connect in group mode and always hands out the
        // first DNS_IP entry; on a reconnect, or with no DNS_IP entry, selection falls through to
        // the rotation in chooseAddress.
        if (!reconnecting && isGroupMode() && getAddressesOfType(AddressType.DNS_IP).size() > 0) {
            // Always try the first address.
            ServerAddress addr = getAddressesOfType(AddressType.DNS_IP).get(0);
            addr.inUse = true;
            Logger.i("RoomServer", "Address use " + addr.toString());
            return addr.socketAddress.getAddress();
        }

        InetAddress inetAddress = chooseAddress(reconnecting);
        return inetAddress;
    }

    private InetAddress chooseAddress(boolean reconnecting) {
        int nextUseIndex = 0;
        boolean running = true;
        // Finds the first entry still marked inUse and clears it; if none is marked, nextUseIndex
        // ends equal to the list size.
        while (running && nextUseIndex < addresses.size()) {
            if (addresses.get(nextUseIndex).inUse) {
                addresses.get(nextUseIndex).inUse = false;
                running = false;
            } else {
                nextUseIndex++;
            }
        }

        boolean needFix = false;
        // needFix is true exactly when no entry was in use, and selection then restarts at index
        // 0; otherwise the entry after the cleared one is taken, wrapping around. Example with 3
        // entries: none in use picks 0, entry 1 in use picks 2, entry 2 in use picks 0.
        if (nextUseIndex == addresses.size() && !addresses.get(nextUseIndex - 1).inUse) {
            needFix = true;
        }
        int index = needFix ? 0 : (nextUseIndex + 1) % addresses.size();

        // When reconnecting, keep the address if it was chosen by the last success
        if (reconnecting && nextUseIndex < addresses.size() && addresses.get(nextUseIndex).lastChoiceSucceeded) {
            Logger.i("RoomServer", "Choose last success address again when reconnect");
            // This overrides the rotation, so the entry whose flag was just cleared is marked
            // inUse again.
            index = nextUseIndex;
        }

        addresses.get(index).inUse = true;
        Logger.i("RoomServer", "Address use " + addresses.get(index).toString());

        return addresses.get(index).socketAddress.getAddress();
    }

    public InetAddress reportResult(boolean ret) {
        // Only the first inUse entry is updated; the result is its address, or null when no entry
        // is in use or the chosen entry is the unresolved domain.
        InetAddress result = null;
        for (ServerAddress addr : addresses) {
            if (addr.inUse) {
                addr.successCount += ret ? 1 : 0;
                addr.failCount += ret ? 0 : 1;
                // True only for a success followed by a failure: reports true then false set it,
                // while false then false, or any report of true, clear it.
                addr.lastChoiceSucceeded = addr.lastResult && !ret;
                addr.lastResult = ret;

                result = addr.socketAddress.getAddress();
                break;
            }
        }
        return result;
    }

    public void resolveDomain() {
        // In single mode a list longer than the domain entry means raw or earlier DNS addresses
        // exist, so the query is skipped; group mode always queries.
        boolean skipDnsResolve = addresses.size() > 1 && connectMode == ConnectMode.SERVER3_CONNECT_SINGLE;
        if (skipDnsResolve) {
            Logger.i("RoomServer", "Skip resolveDomain " + url + " when have raw address");
        } else {
            Logger.i("RoomServer", "Try resolveDomain " + url);
            try {
                URI tempURI = new URI(url);
                long st = System.currentTimeMillis();
                // The query runs only when a DnsManager is configured and the URI host is not
                // already an IP literal.
                if (QNRTCEnv.getDnsManager() != null && !DnsManager.validIP(tempURI.getHost())) {
                    try {
                        InetAddress[] infoList = QNRTCEnv.getDnsManager().queryInetAdress(new Domain(tempURI.getHost()));
                        int mergeIndex = -1;
                        // At most one new address is appended per call: the first answer not
                        // already in the list is added as DNS_IP, mergeIndex is reset and the loop
                        // stops.
                        for (InetAddress inetAddress : infoList) {
                            ServerAddress addressObj = new ServerAddress();
                            addressObj.socketAddress = new InetSocketAddress(inetAddress, 443);
                            addressObj.type = AddressType.DNS_IP;
                            if (!addresses.contains(addressObj)) {
                                addresses.add(addressObj);
                                mergeIndex = -1;
                                break;
                            } else {
                                mergeIndex = addresses.indexOf(addressObj);
                                Logger.i("RoomServer", "Skip merge address " + inetAddress.getHostName() + " from dns");
                            }
                        }
                        // mergeIndex survives only when every answer matched an existing entry,
                        // and then the last matched entry is retyped to DNS_IP so it takes DNS
                        // priority.
                        if (mergeIndex != -1) {
                            addresses.get(mergeIndex).type = AddressType.DNS_IP;
                        }

                        // Latency and order change only for a non-empty answer; an IOException
                        // leaves both as they were.
                        if (infoList.length > 0) {
                            latencyMs = System.currentTimeMillis() - st;

                            Collections.sort(addresses, comparePriority);
                        }
                    } catch (IOException e) {
                        Logger.d("RoomServer", "[ " + url + "] dns query inet address failed");
                    }
                }
            } catch (URISyntaxException e) {
                Logger.e("RoomServer", "URISyntaxException " + e.getMessage());
            }
        }
    }

    public long getLatency() {
        return latencyMs;
    }

    public Double getScore() {
        return score;
    }

    public String getUrl() {
        return url;
    }

    public boolean isGroupMode() {
        return connectMode == ConnectMode.SERVER2_CONNECT_GROUP;
    }

    public List<ServerAddress> getAddressesOfType(AddressType addressType) {
        // Builds a new list in the current sorted order, but its elements are the live entries, so
        // flag changes made through it show up in this object.
        List<ServerAddress> list = new ArrayList<>();
        for (ServerAddress address : addresses) {
            if (address.type == addressType) {
                list.add(address);
            }
        }
        return list;
    }

    @Override
    public String toString() {
        return "[ url: " + url + "; score: " + score + " ]";
    }

    @Override
    public boolean equals(Object obj) {
        // Lists compare by url alone, ignoring score, mode and addresses; a null url on either
        // side makes them unequal.
        if (obj instanceof ServerAddressList) {
            ServerAddressList addressList = (ServerAddressList) obj;
            return addressList.url != null && url != null && addressList.url.equals(url);
        } else {
            return false;
        }
    }
}
