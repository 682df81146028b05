package com.qiniu.droid.rtc;

/**
 * Reports the resulting role, or an error code together with a message.
 */
public interface QNClientRoleResultCallback {
  /**
   * 调用接口成功的回调
   *
   * @param role 当前房间角色
   */
  void onResult(QNClientRole role);

  /**
   * 调用接口失败的回调
   *
   * @param errorCode 错误码
   */
  void onError(int errorCode, String errorMessage);
}
