/*
 * Estimates system-wide CPU usage as a percentage by reading the aggregate first line of
 * /proc/stat and comparing it with the sample kept from the previous call in static fields. The
 * first call only stores a baseline and returns 0. Each later call returns the busy share of the
 * ticks elapsed since the previous sample, then replaces the baseline. On API level 26 and above
 * the method returns 0 without reading the file.
 */
package com.qiniu.droid.rtc.util;

import android.os.Build;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

public class CpuUsage {
    public static Map<String ,CpuUsage> instances = new HashMap<>();
    private static boolean firstRead = true;
    /**
     * Baseline sums shared by all callers. "Total" here holds only the non-idle ticks; idle ticks
     * are kept apart.
     */
    private static double lastTotal = 0.0d;
    private static double lastIdle = 0.0d;

    /**
     * Get cpu usage from /proc/stat. Call it periodically; the first call only records a baseline.
     *
     * @return [0, 100]
     */
    public static double getCpuUsage() {
        double busyTime = 0.0d;
        double totalTime = 0.0d;
        double idleTime = 0.0d;
        double s = 0.0d;
        double cpuUsage = 0.0d;

        // Returns before touching firstRead, so on these versions no baseline is ever taken.
        if (Build.VERSION.SDK_INT >= 26) {
            return cpuUsage;
        }
        if (firstRead) {
            RandomAccessFile reader = null;
            // Cleared before the read, so if the first read fails the next call compares against
            // zero baselines.
            firstRead = false;
            try {
                reader = new RandomAccessFile("/proc/stat", "r");
                // The aggregate line starts with "cpu" and two spaces, so splitting on one space
                // leaves index 1 empty and the counters begin at index 2. Index 5 is taken as
                // idle, and indices 2-4 and 6-8 are summed as busy.
                String[] fields = reader.readLine().split(" ");
                lastIdle = Double.parseDouble(fields[5]);
                lastTotal = Double.parseDouble(fields[2]) + Double.parseDouble(fields[3]) + Double.parseDouble(fields[4])
                        + Double.parseDouble(fields[6]) + Double.parseDouble(fields[8]) + Double.parseDouble(fields[7]);
            } catch (IOException ex) {
                ex.printStackTrace();
                return cpuUsage;
            } finally {
                IoUtils.closeQuietly(reader);
            }
        } else {
            RandomAccessFile reader = null;
            try {
                reader = new RandomAccessFile("/proc/stat", "r");
                String[] fields = reader.readLine().split(" ");
                idleTime = Double.parseDouble(fields[5]);
                totalTime = Double.parseDouble(fields[2]) + Double.parseDouble(fields[3])
                        + Double.parseDouble(fields[4]) + Double.parseDouble(fields[6]) + Double.parseDouble(fields[8])
                        + Double.parseDouble(fields[7]);
                // Skips the division when no ticks passed between samples, leaving 0. Example:
                // busy grows by 30 and idle by 70, so s is 100 and the ratio is 3000 over 100,
                // i.e. 30; out-of-range results are clamped to 0 or 100.
                if (0.0d != ((idleTime + totalTime) - (lastIdle + lastTotal))) {
                    busyTime = totalTime - lastTotal;
                    s = (idleTime + totalTime) - (lastIdle + lastTotal);
                    cpuUsage = AndroidUtils.divide(busyTime * 100, s, 2);
                    if (cpuUsage < 0.0d) {
                        cpuUsage = 0.0d;
                    } else if (cpuUsage > 100.0d) {
                        cpuUsage = 100.0d;
                    }
                }
                // The baseline moves on even when the delta was zero.
                lastTotal = totalTime;
                lastIdle = idleTime;
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                IoUtils.closeQuietly(reader);
            }
        }
        return cpuUsage;
    }
}
