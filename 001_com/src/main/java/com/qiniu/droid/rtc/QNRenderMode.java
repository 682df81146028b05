/*
 * Pairs each fill mode with the string value the server expects.
 */
package com.qiniu.droid.rtc;

/**
 * 合流画面的填充模式；getMode() 是发给服务端的 stretchMode 取值
 */
public enum QNRenderMode {
    /**
     * 等比缩放并裁剪，填满区域
     */
    ASPECT_FILL("aspectFill"),
    /**
     * 等比缩放，完整显示，可能留黑边
     */
    ASPECT_FIT("aspectFit"),
    /**
     * 拉伸填满区域
     */
    FILL("scaleToFit");

    /**
     * Serialize with getMode(), never name(): the two differ for every constant, and FILL, for
     * example, maps to scaleToFit.
     */
    private final String mode;

    QNRenderMode(String mode) {
        this.mode = mode;
    }

    public String getMode() {
        return mode;
    }
}
