package com.qiniu.droid.rtc;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 媒体流转发配置模型类
 * </p>
 */
public class QNMediaRelayConfiguration {
    /**
     * @param srcInfo 源房间的相关信息，不能为 null
     */
    public QNMediaRelayConfiguration(QNMediaRelayInfo srcInfo) {
        // Only the constructor rejects a null source; setSrcRoomInfo stores null as given.
        if (srcInfo == null) {
            throw new RuntimeException("SourceInfo must not be null !!!");
        }
        mSourceInfo = srcInfo;
        mDestinationInfoList = new ArrayList<>();
    }

    /**
     * 获取当前需要转发的源房间信息
     *
     * @return 当前房间 {@link QNMediaRelayInfo} 实例
     */
    public QNMediaRelayInfo getSrcRoomInfo() {
        return mSourceInfo;
    }

    /**
     * 设置需要转发的源房间信息
     *
     * @param info {@link QNMediaRelayInfo} 实例
     */
    public void setSrcRoomInfo(QNMediaRelayInfo info) {
        mSourceInfo = info;
    }

    /**
     * 添加要转发的媒体流到的指定目标房间
     *
     * @param info {@link QNMediaRelayInfo} 实例
     */
    public void addDestRoomInfo(QNMediaRelayInfo info) {
        // Duplicates are allowed. remove drops only the first entry that equals info, and
        // QNMediaRelayInfo does not override equals, so equality means the same instance.
        mDestinationInfoList.add(info);
    }

    /**
     * 删除指定一个需要转发的目标房间信息
     *
     * @param info {@link QNMediaRelayInfo} 实例
     */
    public void removeDestRoomInfo(QNMediaRelayInfo info) {
        mDestinationInfoList.remove(info);
    }

    /**
     * 获取当前所有存储的目标房间信息
     *
     * @return 目标房间信息列表
     */
    public List<QNMediaRelayInfo> getDestRoomInfoList() {
        // Returns the live list, so callers' changes alter this configuration.
        return mDestinationInfoList;
    }

    private QNMediaRelayInfo mSourceInfo;
    private final List<QNMediaRelayInfo> mDestinationInfoList;
}
