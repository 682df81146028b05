package com.qiniu.droid.rtc.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class AndroidUtils {
    /**
     * a / b rounded half-up to the given number of decimal places.
     */
    public static double divide(double a, double b, int scale) {
        return BigDecimal.valueOf(a).divide(BigDecimal.valueOf(b), scale, RoundingMode.HALF_UP).doubleValue();
    }
}
