package com.qiniu.droid.rtc.util;

/**
 * The same tagged log calls as utils.Logger, under the name this package's callers use.
 */
public class Logger extends com.qiniu.droid.rtc.utils.Logger {
}
