/*
 * Folds values into a running hash as 37 * hash + value, descending into arrays element by
 * element; null adds 0.
 */
package com.qiniu.droid.rtc.util;

import java.lang.reflect.Array;

public final class HashUtils {
    public static int hashValue(int hash, Object value) {
        if (value == null) {
            hash = fieldHash(hash, 0);
        } else if (!value.getClass().isArray()) {
            hash = fieldHash(hash, value.hashCode());
        } else {
            // Arrays are flattened: hashValue(1, new int[]{2, 3}) gives 37*1+2 = 39, then 37*39+3
            // = 1446.
            int length = Array.getLength(value);
            for (int i = 0; i < length; i++) {
                hash = hashValue(hash, Array.get(value, i));
            }
        }
        return hash;
    }

    private static int fieldHash(int h, int value) {
        return (37 * h) + value;
    }
}
