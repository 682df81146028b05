/*
 * Network quality grades, each carrying an int code, with a lookup from a code back to its grade.
 */
package com.qiniu.droid.rtc;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * 网络质量评级
 * </p>
 */
public enum QNNetworkGrade {
    /**
     * 非法值
     */
    INVALID(-1),

    /**
     * 极好
     */
    EXCELLENT(1),
    /**
     * 比较好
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
     * Filled once in the static block with every constant, keyed by its boxed code, so
     * valueOf(int) is a map lookup. A code with no grade, such as 0 or 5, gives null.
     */
    private static Map values = new HashMap();

    static {
        for (QNNetworkGrade type : QNNetworkGrade.values()) {
            values.put(type.value, type);
        }
    }

    QNNetworkGrade(int value) {
        this.value = value;
    }

    public static QNNetworkGrade valueOf(int value) {
        return (QNNetworkGrade) values.get(value);
    }

    public int getValue() {
        return value;
    }
}
