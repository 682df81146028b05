/*
 * Numeric error codes, numbered one to four, held as public static fields.
 */
package com.qiniu.droid.rtclocalrecord;

public class Constants {

    public static int ERROR_CODE_NO_PERMISSION = 1;

    public static int ERROR_CODE_RECORD_DIR_ERROR = 2;

    public static int ERROR_CODE_SERVICE_DIE = 3;

    public static int ERROR_CODE_ALREADY_RECODING = 4;
}
