/*
 * Stands in for the recorder box's channel layouts (com.qiniu.droidavbox, the maker's capture,
 * encode and mux library, which can't be had here).
 */
package com.qiniu.droidavbox.avparam;

public enum AVChannelConfig {
    MONO
}
