package com.qiniu.droid.rtc;

/**
 * 错误码类。
 */
public class QNErrorCode {
    /**
     * 没有错误
     */
    public static final int SUCCESS = 0;
//
    // 通用错误码
//

    /**
     * IO 异常
     */
    @Deprecated
    public static final int ERROR_IO_EXCEPTION = 20001;

    /**
     * 错误的 rtc 状态
     */
    @Deprecated
    public static final int ERROR_WRONG_STATUS = 20051;

    /**
     * RTC 信令 IO 异常
     */
    public static final int ERROR_SIGNAL_IO_EXCEPTION = 20100;

    /**
     * RTC 信令消息未识别
     */
    @Deprecated
    public static final int ERROR_SIGNAL_UNKNOWN_MESSAGE = 20101;

    /**
     * 接口请求超时
     */
    public static final int ERROR_SIGNAL_TIMEOUT = 20102;

    /**
     * 非法的 RTC Token
     */
    public static final int ERROR_TOKEN_INVALID = 20103;

    /**
     * JSON 格式异常
     */
    @Deprecated
    public static final int ERROR_JSON_INVALID = 20104;

    /**
     * HTTP Socket 超时
     */
    public static final int ERROR_HTTP_SOCKET_TIMEOUT = 20105;

    /**
     * HTTP IO Exception
     */
    public static final int ERROR_HTTP_IO_EXCEPTION = 20106;

    /**
     * HTTP 响应异常
     */
    public static final int ERROR_HTTP_RESPONSE_EXCEPTION = 20107;

    /**
     * 房间 token 为空
     */
    @Deprecated
    public static final int ERROR_ROOMTOKEN_NULL = 20108;

    /**
     * AccessToken 为空
     */
    @Deprecated
    public static final int ERROR_ACCESSTOKEN_NULL = 20109;

    /**
     * AccessToken 无效
     */
    public static final int ERROR_ACCESSTOKEN_INVALID = 20110;

    /**
     * 鉴权失败
     */
    public static final int ERROR_AUTH_FAIL = 20111;

    //
    // 底层 PeerConnection 错误。
    //

    /**
     * ICE 连接失败
     */
    @Deprecated
    public static final int ERROR_ICE_FAILED = 20200;

    /**
     * PeerConnection 返回状态异常
     */
    public static final int ERROR_PEERCONNECTION = 20300;

    /**
     * RTC 服务器端异常
     */
    public static final int ERROR_SERVER_ERROR = 20400;

    //
    // 房间相关状态
    //

    /**
     * 发布失败
     */
    public static final int ERROR_PUBLISH_FAIL = 20500;

    /**
     * 订阅失败
     */
    public static final int ERROR_SUBSCRIBE_FAIL = 20501;

    /**
     * 取消订阅失败
     */
    @Deprecated
    public static final int ERROR_UNSUBSCRIBE_FAIL = 20502;

    /**
     * 相机异常
     */
    public static final int ERROR_DEVICE_CAMERA = 20503;
//
    // 服务器返回的错误
//

    /**
     * 房间 token 错误
     */
    public static final int ERROR_TOKEN_ERROR = 10001;

    /**
     * 房间 token 过期
     */
    public static final int ERROR_TOKEN_EXPIRED = 10002;

    /**
     * 房间实例已关闭
     */
    @Deprecated
    public static final int ERROR_ROOM_INSTANCE_CLOSED = 10003;

    /**
     * 重连时 token 错误
     */
    public static final int ERROR_RECONNECT_TOKEN_ERROR = 10004;

    /**
     * 房间已经关闭
     */
    public static final int ERROR_ROOM_CLOSED = 10005;

    /**
     * 被踢出房间
     */
    public static final int ERROR_KICKED_OUT_OF_ROOM = 10006;

    /**
     * 房间人数已满
     */
    public static final int ERROR_ROOM_FULL = 10011;

    /**
     * RTC 房间不存在
     */
    public static final int ERROR_ROOM_NOT_EXIST = 10012;

    /**
     * 找不到该 player
     */
    public static final int ERROR_PLAYER_NOT_EXIST = 10021;

    /**
     * 该 player 已存在
     */
    public static final int ERROR_PLAYER_ALREADY_EXIST = 10022;

    /**
     * publish stream 不存在。
     */
    @Deprecated
    public static final int ERROR_PUBLISH_STREAM_NOT_EXIST = 10031;

    /**
     * publish stream 信息不一致。
     */
    @Deprecated
    public static final int ERROR_PUBLISH_STREAM_INFO_NOT_MATCH = 10032;

    /**
     * subscribe stream 不存在。
     */
    @Deprecated
    public static final int ERROR_SUBSCRIBE_STREAM_NOT_EXIST = 10041;

    /**
     * subscribe stream 信息不一致。
     */
    @Deprecated
    public static final int ERROR_SUBSCRIBE_STREAM_INFO_NOT_MATCH = 10042;

    /**
     * Subscribe stream already exists
     */
    @Deprecated
    public static final int ERROR_SUBSCRIBE_STREAM_ALREADY_EXIST = 10043;

    /**
     * 鉴权失败，permission denied
     */
    public static final int ERROR_NO_PERMISSION = 10051;

    /**
     * RTC Server 服务不可用。
     */
    public static final int ERROR_SERVER_UNAVAILABLE = 10052;

    /**
     * 请求参数无效，请检查参数。
     */
    public static final int ERROR_INVALID_PARAMETER = 10053;

    /**
     * RTC 服务器不支持的媒体请求。
     */
    public static final int ERROR_MEDIA_CAP_NOT_SUPPORT = 10054;

    /**
     * RTC 服务器拒绝了请求，请稍后重试。
     */
    public static final int ERROR_SERVER_BLOCK_TRY_LATER = 10055;

    /**
     * 指定的 publisher 不存在。
     */
    public static final int ERROR_PUBLISHER_NOT_EXIST = 10061;

    /**
     * 指定的 subscriber 不存在。
     */
    public static final int ERROR_SUBSCRIBER_NOT_EXIST = 10062;

    /**
     * 重复设置了音频或视频的 master track。
     */
    public static final int ERROR_MULTI_MASTER_VIDEO_OR_AUDIO = 10063;

//
    // 音乐混音
//

    /**
     * 音乐混音模块重采样器创建失败
     */
    public static final int ERROR_AUDIO_MIXING_RESAMPLE_CREATE_FAILED = 30001;

    /**
     * 混音所使用的音频不存在
     */
    public static final int ERROR_AUDIO_MIXING_AUDIO_NOT_FOUND = 30002;

    /**
     * 混音模块音频流读取错误
     */
    public static final int ERROR_AUDIO_MIXING_IO_EXCEPTION = 30003;

    /**
     * 混音模块音频解码错误
     */
    public static final int ERROR_AUDIO_MIXING_DECODER_EXCEPTION = 30004;

    /**
     * 混音模块音频定位错误
     */
    public static final int ERROR_AUDIO_MIXING_SEEK_FAILED = 30005;
}
