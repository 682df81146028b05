package com.qiniu.droid.rtc.signal;

/**
 * The signal method a request and its reply belong to (ResponseCallback); no built class names a
 * value.
 */
public enum Endpoint {
}
