package com.qiniu.droid.rtc.util;

import android.content.Context;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class AndroidUtils {
    /**
     * a / b rounded half-up to the given number of decimal places.
     */
    public static double divide(double a, double b, int scale) {
        return BigDecimal.valueOf(a).divide(BigDecimal.valueOf(b), scale, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * True when the boolean "QNRTCTestingEnvEnabled" is set in the "com.qiniu.rtn.testing"
     * preferences, the switch RtcConfig reads too.
     */
    public static boolean isTestEnv(Context context) {
        return context.getSharedPreferences("com.qiniu.rtn.testing", Context.MODE_PRIVATE)
                .getBoolean("QNRTCTestingEnvEnabled", false);
    }
}
