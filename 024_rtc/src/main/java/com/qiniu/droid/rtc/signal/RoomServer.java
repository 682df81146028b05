/*
 * Holds one room-server URL with its score and a list of candidate socket addresses, all on port
 * 443, and rotates through them across connection attempts. The constructor builds an unresolved
 * domain entry plus one entry per given IP, and resolveDomain may add DNS answers. Before each
 * attempt nextAddress marks the next entry as in use, and reportResult then credits that entry
 * with a success or failure. Entries are ordered by priority: raw IPs first, then DNS answers,
 * then the domain entry. nextAddress re-sorts them by success count.
 */
package com.qiniu.droid.rtc.signal;

import com.qiniu.android.dns.DnsManager;
import com.qiniu.android.dns.Domain;
import com.qiniu.droid.rtc.QNRTCEnv;
import com.qiniu.droid.rtc.util.Logger;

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

public class RoomServer {

  private Double score;
  private String url;
  private List<ServerAddress> serverAddresses;
  private long resolveTime;

  /**
   * One candidate endpoint. Equality compares only socketAddress, which lets resolveDomain skip
   * DNS answers it already holds. inUse marks the entry handed out by the latest nextAddress call.
   */
  static class ServerAddress {
    InetSocketAddress socketAddress;
    boolean inUse;
    int failCount;
    int successCount;
    int priority;

    @Override
    public boolean equals(Object obj) {
      if (obj instanceof ServerAddress) {
        ServerAddress address = (ServerAddress) obj;
        return (address.socketAddress != null) && (socketAddress != null)
            && address.socketAddress.equals(socketAddress);
      }
      return false;
    }

    @Override
    public String toString() {
      return "[ address: " + socketAddress
          + "; success: " + successCount
          + " fail: " + failCount
          + " ]";
    }
  }

  /**
   * Both comparators sort in descending order. Collections.sort is stable, so entries with equal
   * success counts keep their priority order; for example, priorities 1, 3, 2 become 3, 2, 1.
   */
  private final Comparator<ServerAddress> priorityOrder = (o1, o2) ->
      o2.priority - o1.priority;

  private final Comparator<ServerAddress> successOrder = (o1, o2) ->
      o2.successCount - o1.successCount;

  RoomServer(String url, String[] ips, double score) {
    serverAddresses = new ArrayList<>();
    this.url = url;
    this.score = score;
    ServerAddress domain = new ServerAddress();
    // This entry is created unresolved, so getAddress on it returns null. It carries the lowest
    // priority.
    domain.socketAddress = InetSocketAddress.createUnresolved(this.url, 443);
    domain.priority = 1;
    serverAddresses.add(domain);
    boolean hasIps = ips != null && ips.length > 0;
    for (int i = 0; hasIps && i < ips.length; i++) {
      try {
        ServerAddress address = new ServerAddress();
        // An IP string that fails to parse is logged and dropped, so the list may end up holding
        // only the domain entry.
        address.socketAddress = new InetSocketAddress(InetAddress.getByName(ips[i]), 443);
        address.priority = 3;
        serverAddresses.add(address);
      } catch (UnknownHostException e) {
        Logger.error("RoomServer",
            "[ " + ips[i] + "] Get address failed " + e.getMessage());
      }
    }
    Collections.sort(serverAddresses, priorityOrder);
  }

  /**
   * Clears the current in-use flag and marks the entry after it, wrapping around at the end; when
   * no entry is in use, the first one is picked. The success sort runs before the search, so
   * "after" refers to the re-sorted order. Example: with three entries and index 1 in use, index 2
   * is chosen; with index 2 in use, it wraps to 0.
   */
  public InetAddress nextAddress() {
    Collections.sort(serverAddresses, successOrder);
    int use = 0;
    for (int i = 0; i < serverAddresses.size(); i++) {
      if (serverAddresses.get(i).inUse) {
        serverAddresses.get(i).inUse = false;
        break;
      }
      use++;
    }
    // use reaches size only when no entry was in use, so the last entry cannot be flagged and the
    // first entry is taken.
    if (use == serverAddresses.size() && !serverAddresses.get(use - 1).inUse) {
      use = 0;
    } else {
      use = (use + 1) % serverAddresses.size();
    }
    serverAddresses.get(use).inUse = true;
    Logger.debug("RoomServer", "Address use " + serverAddresses.get(use).toString());
    return serverAddresses.get(use).socketAddress.getAddress();
  }

  /**
   * Credits the outcome to the entry marked by nextAddress and returns its address, or null when
   * no entry is marked.
   */
  public InetAddress reportResult(boolean connected) {
    InetAddress inUse = null;
    for (ServerAddress address : serverAddresses) {
      if (address.inUse) {
        address.successCount = connected ? address.successCount + 1 : address.successCount;
        address.failCount = !connected ? address.failCount + 1 : address.failCount;
        inUse = address.socketAddress.getAddress();
        break;
      }
    }
    return inUse;
  }

  public void resolveDomain() {
    // More than one entry means raw IPs were supplied or an earlier resolve already added answers,
    // so DNS is not queried again.
    if (serverAddresses.size() > 1) {
      Logger.debug("RoomServer", "Skip resolveDomain " + url + " when have raw address");
      return;
    }
    Logger.debug("RoomServer", "Try resolveDomain " + url);
    try {
      URI uri = new URI(url);
      long startTime = System.currentTimeMillis();
      if (QNRTCEnv.getDnsManager() != null && !DnsManager.validIP(uri.getHost())) {
        try {
          InetAddress[] addr = QNRTCEnv.getDnsManager()
              .queryInetAdress(new Domain(uri.getHost()));

          for (InetAddress address : addr) {
            InetSocketAddress socketAddress = new InetSocketAddress(address, 443);
            ServerAddress server = new ServerAddress();
            server.socketAddress = socketAddress;
            server.priority = 2;
            if (!serverAddresses.contains(server)) {
              serverAddresses.add(server);
            } else {
              Logger.debug("RoomServer", "Skip merge address " + address.getHostName() + " from dns");
            }
          }
          // resolveTime and the priority order are updated only when DNS returned at least one
          // address; otherwise both keep their previous state.
          if (addr.length > 0) {
            resolveTime = System.currentTimeMillis() - startTime;
            Collections.sort(serverAddresses, priorityOrder);
          }
        } catch (IOException e) {
          Logger.warn("RoomServer",
              "[ " + url + "] dns query inet address failed");
        }
      }
    } catch (URISyntaxException e) {
      Logger.error("RoomServer", "URISyntaxException " + e.getMessage());
    }
  }

  public long getResolveTime() {
    return resolveTime;
  }

  public Double getScore() {
    return score;
  }

  public String getUrl() {
    return url;
  }

  @Override
  public String toString() {
    return "[ url: " + url
        + "; score: " + score
        + " ]";
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof RoomServer) {
      RoomServer compare = (RoomServer) obj;
      return (compare.url != null) && (url != null) && compare.url.equals(url);
    }
    return false;
  }
}
