// Stands in for WebRTC's Java API class org.webrtc.NetworkMonitor (no native observers and no
// system network callbacks here).
package org.webrtc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The process-wide network monitor. startMonitoring reads the current connection type and tells
 * the observers when it differs from the last one known.
 */
public class NetworkMonitor {

    /** Told of connection type changes. */
    public interface NetworkObserver {
        void onConnectionTypeChanged(NetworkMonitorAutoDetect.ConnectionType connectionType);
    }

    private static final NetworkMonitor INSTANCE = new NetworkMonitor();

    private final List<NetworkObserver> networkObservers = new ArrayList<>();
    private final Object lock = new Object();
    private NetworkMonitorAutoDetect.ConnectionType currentConnectionType =
            NetworkMonitorAutoDetect.ConnectionType.CONNECTION_UNKNOWN;

    public static NetworkMonitor getInstance() {
        return INSTANCE;
    }

    public void addObserver(NetworkObserver observer) {
        synchronized (networkObservers) {
            networkObservers.add(observer);
        }
    }

    public void removeObserver(NetworkObserver observer) {
        synchronized (networkObservers) {
            networkObservers.remove(observer);
        }
    }

    public void startMonitoring(Context applicationContext) {
        // The type is read once only; WebRTC also registers for system network changes, so its
        // observers hear of later changes, which never happens here.
        updateCurrentConnectionType(NetworkMonitorAutoDetect.getCurrentConnectionType(applicationContext));
    }

    /** No system callback is registered here, so there is nothing to stop. */
    public void stopMonitoring() {
    }

    private void updateCurrentConnectionType(NetworkMonitorAutoDetect.ConnectionType newConnectionType) {
        synchronized (lock) {
            if (newConnectionType == currentConnectionType) {
                return;
            }
            currentConnectionType = newConnectionType;
        }
        final List<NetworkObserver> observers;
        synchronized (networkObservers) {
            observers = new ArrayList<>(networkObservers);
        }
        for (NetworkObserver observer : observers) {
            observer.onConnectionTypeChanged(newConnectionType);
        }
    }
}
