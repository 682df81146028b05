/*
 * Stands in for the recorder box's output states (com.qiniu.droidavbox, the maker's capture,
 * encode and mux library, which can't be had here).
 */
package com.qiniu.droidavbox.ioutput;

public enum ConnectedStatus {
    CONNECTED_STATUS_DISCONNECTED,
    CONNECTED_STATUS_CONNECTED
}
