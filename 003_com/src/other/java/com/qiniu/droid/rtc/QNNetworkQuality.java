/*
 * Holds the uplink and downlink grades of one network quality report as public fields. toString
 * prints both; either field is null until it is assigned.
 */
package com.qiniu.droid.rtc;

/**
 * <p>
 * 网络质量数据
 * </p>
 */
public class QNNetworkQuality {
    /**
     * 上行网络评级
     */
    public QNNetworkGrade uplinkNetworkGrade;

    /**
     * 下行网络评级
     */
    public QNNetworkGrade downlinkNetworkGrade;

    @Override
    public String toString() {
        return "QNNetworkQuality{" +
                "uplinkNetworkGrade=" + uplinkNetworkGrade +
                ", downlinkNetworkGrade=" + downlinkNetworkGrade +
                '}';
    }
}
