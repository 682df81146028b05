/*
 * Pair of uplink and downlink grades, which native code fills through the package-private
 * constructor.
 */
package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

public class QNNetworkQuality {
    /**
     * 上行网络质量
     */
    public QNNetworkGrade uplinkNetworkGrade;
    /**
     * 下行网络质量
     */
    public QNNetworkGrade downlinkNetworkGrade;

    /**
     * Leaves both grades null.
     */
    public QNNetworkQuality() {
    }

    @CalledByNative
    QNNetworkQuality(QNNetworkGrade uplinkNetworkGrade, QNNetworkGrade downlinkNetworkGrade) {
        this.uplinkNetworkGrade = uplinkNetworkGrade;
        this.downlinkNetworkGrade = downlinkNetworkGrade;
    }

    @Override
    public String toString() {
        return "QNNetworkQuality{" +
                "uplinkNetworkGrade=" + uplinkNetworkGrade +
                ", downlinkNetworkGrade=" + downlinkNetworkGrade +
                '}';
    }
}
