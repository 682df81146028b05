/*
 * Network quality grades, each carrying an integer value, with a lookup by native index.
 */
package com.qiniu.droid.rtc;

import java.util.HashMap;
import java.util.Map;

import org.webrtc.CalledByNative;

/**
 * 上下行的网络质量
 */
public enum QNNetworkGrade {
    /**
     * 无效值
     */
    INVALID(-1),
    /**
     * 极好
     */
    EXCELLENT(1),
    /**
     * 较好
     */
    GOOD(2),
    /**
     * 一般
     */
    FAIR(3),
    /**
     * 较差
     */
    POOR(4);

    private int value;
    /**
     * Filled once by the static block below and keyed by each grade's value, so 3 maps to FAIR.
     */
    private static Map values = new HashMap();

    QNNetworkGrade(int value) {
        this.value = value;
    }

    @CalledByNative("QNNetworkGrade")
    static QNNetworkGrade fromNativeIndex(int nativeIndex) {
        // Relies on declaration order with INVALID first: native 0 maps to EXCELLENT, native -1
        // maps to INVALID, and any index outside -1 to 3 throws.
        return QNNetworkGrade.values()[nativeIndex + 1];
    }

    public final int getValue() {
        return this.value;
    }

    static {
        QNNetworkGrade[] grades = values();
        int length = grades.length;

        for (int i = 0; i < length; ++i) {
            QNNetworkGrade qnNetworkGrade = grades[i];
            values.put(qnNetworkGrade.value, qnNetworkGrade);
        }

    }
}
