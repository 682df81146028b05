package com.qiniu.droid.rtc;

/**
 * QNErrorCode 错误码信息
 */
public class QNErrorCode {

    /**
     * 成功
     */
    public static final int SUCCESS = 0;

    /**
     * 会议认证失败
     */
    public static final int ERROR_AUTH_FAILED = 21001;

    /**
     * 无效操作
     */
    public static final int ERROR_INVALID_STATE = 21002;

    /**
     * 重新连接失败
     */
    public static final int ERROR_RECONNECT_FAILED = 21003;

    /**
     * 网络请求超时
     */
    public static final int ERROR_NETWORK_TIMEOUT = 21004;

    /**
     * 直播推流出错，该错误码将会抛出直播推流时内部发生的严重错误
     */
    public static final int ERROR_FATAL = 21005;

    /**
     * 直播推流关闭，由于用户调用停止推流，直播已关闭
     */
    public static final int ERROR_LIVE_STREAMING_CLOSED = 21009;

    /**
     * 混音重采样器创建失败
     */
    public static final int ERROR_AUDIO_MIXING_RESAMPLE_CREATE_FAILED = 22001;
    /**
     * 混音相关音频文件找不到
     */
    public static final int ERROR_AUDIO_MIXING_AUDIO_NOT_FOUND = 22002;
    /**
     * 混音相关 IO 异常
     */
    public static final int ERROR_AUDIO_MIXING_IO_EXCEPTION = 22003;
    /**
     * 混音解码异常
     */
    public static final int ERROR_AUDIO_MIXING_DECODER_EXCEPTION = 22004;
    /**
     * 混音解码 seek 调整到指定时间戳异常
     */
    public static final int ERROR_AUDIO_MIXING_SEEK_FAILED = 22005;

    /**
     * 摄像头设备不可用
     */
    public static final int ERROR_DEVICE_CAMERA = 23001;
    /**
     * 打开摄像头时被驱逐
     */
    public static final int ERROR_DEVICE_CAMERA_EVICTED = 23002;

    /**
     * 麦克风设备初始化相关错误
     */
    public static final int ERROR_MIC_INIT_FAILED = 23006;
    /**
     * 麦克风设备采集相关错误
     */
    public static final int ERROR_MIC_CAPTURE_FAILED = 23007;
    /**
     * Speaker 初始化相关错误
     */
    public static final int ERROR_SPEAKER_INIT_FAILED = 23008;
    /**
     * Speaker 播放相关错误
     */
    public static final int ERROR_SPEAKER_PLAYOUT_FAILED = 23009;

    /**
     * 会议房间认证失败
     */
    public static final int ERROR_TOKEN_ERROR = 10001;

    /**
     * 会议房间认证过期
     */
    public static final int ERROR_TOKEN_EXPIRED = 10002;

    /**
     * 重连时会议房间认证失败，这种情况一般因为签发的房间 Token 已经无权限，比如用于变更房间 subscribe 订阅的场景
     */
    public static final int ERROR_RECONNECT_TOKEN_ERROR = 10004;

    /**
     * 房间已经关闭，服务端强制全踢
     */
    public static final int ERROR_ROOM_CLOSED = 10005;

    /**
     * 被挤出房间，可能是由后一个链接相同 userID 或者 admin 后台踢出
     */
    public static final int ERROR_KICKED_OUT_OF_ROOM = 10006;

    /**
     * 会议房间人数已满
     */
    public static final int ERROR_ROOM_FULL = 10011;

    /**
     * 会议房间不存在
     */
    public static final int ERROR_ROOM_NOT_EXIST = 10012;

    /**
     * 在会议房间中踢出的用户不存在
     */
    public static final int ERROR_PLAYER_NOT_EXIST = 10021;

    /**
     * 在会议房间中加入的用户已存在，重复加入
     */
    public static final int ERROR_PLAYER_ALREADY_EXIST = 10022;

    /**
     * 无权限，操作非法
     */
    public static final int ERROR_NO_PERMISSION = 10051;

    /**
     * 服务器不可用，禁止推流
     */
    public static final int ERROR_SERVER_UNAVAILABLE = 10052;

    /**
     * 非法参数
     */
    public static final int ERROR_INVALID_PARAMETER = 10053;

    /**
     * 房间不支持该媒体类型
     */
    public static final int ERROR_MEDIA_CAP_NOT_SUPPORT = 10054;

    /**
     * 被禁止访问，被后台管理员段封禁，需要稍候尝试
     */
    public static final int ERROR_SERVER_BLOCK_TRY_LATER = 10055;

    /**
     * 不存在发布者（没有音视频数据被推上流）
     */
    public static final int ERROR_PUBLISHER_NOT_EXIST = 10061;

    /**
     * 不存在订阅者（没有音视频数据流向下流）
     */
    public static final int ERROR_SUBSCRIBER_NOT_EXIST = 10062;

    /**
     * 存在多个 master 流
     */
    public static final int ERROR_MULTI_MASTER_VIDEO_OR_AUDIO = 10063;

    /**
     * 发布 Tracks 时错误（传递了错误的数据）
     */
    public static final int ERROR_PUBLISH_TRACK_FAILED = 10064;

    /**
     * 服务器错误
     */
    public static final int SERVER_ERROR = 10082;

    /**
     * 信令传输出错
     */
    public static final int ERROR_SIGNAL_IO_EXCEPTION = 20100;

    /**
     * accessToken 相关请求时出现 HTTP socket timeout 超时
     */
    public static final int ERROR_HTTP_SOCKET_TIMEOUT = 20105;
    /**
     * accessToken 相关请求时出现 HTTP IOException 网络错误
     */
    public static final int ERROR_HTTP_IO_EXCEPTION = 20106;
    /**
     * accessToken 相关请求时出现 HTTP 响应错误
     */
    public static final int ERROR_HTTP_RESPONSE_EXCEPTION = 20107;
    /**
     * 获取 accessToken 时数据解析错误
     */
    public static final int ERROR_ACCESSTOKEN_INVALID = 20110;

    /**
     * 内部 Peer 传输出错
     */
    public static final int ERROR_PEERCONNECTION = 20300;

    /**
     * 服务器错误，一般是操作请求上下文不合法
     */
    public static final int ERROR_SERVER_ERROR = 20400;

    /**
     * 发布 track 时内部 PeerConnection 返回错误
     *
     * @deprecated 使用统一的 {@link QNErrorCode#ERROR_PEERCONNECTION} 报错
     */
    @Deprecated
    public static final int ERROR_PUBLISH_FAIL = 20500;
    /**
     * 订阅 track 时内部 PeerConnection 返回错误
     *
     * @deprecated 使用统一的 {@link QNErrorCode#ERROR_PEERCONNECTION} 报错
     */
    @Deprecated
    public static final int ERROR_SUBSCRIBE_FAIL = 20501;

    /**
     * 跨房间转发 Token 错误
     */
    public static final int ERROR_RELAY_TOKEN_ERROR = 24000;
    /**
     * 无效的客户端模式
     */
    public static final int ERROR_INVALID_CLIENT_MODE = 24001;
    /**
     * 无效的客户端角色
     */
    public static final int ERROR_INVALID_CLIENT_ROLE = 24002;

    /**
     * 获取 Token 异常
     */
    public static final int ERROR_FETCH_TOKEN = 25001;

    /**
     * 读取文件数据出错
     */
    public static final int ERROR_READ_FILE = 25002;

    /**
     * 路径不合法或找不到文件夹
     */
    public static final int ERROR_INVALID_DIR = 25003;

    /**
     * 图片解析失败
     */
    public static final int ERROR_IMAGE_PARSER_FAILED = 25004;

    /**
     * 操作重复
     */
    public static final int ERROR_DUPLICATED_OPERATION = 30003;
}
