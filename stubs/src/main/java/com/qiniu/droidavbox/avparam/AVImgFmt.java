/*
 * Stand-in for the recorder box's image formats (com.qiniu.droidavbox).
 */
package com.qiniu.droidavbox.avparam;

public enum AVImgFmt {
    IMAGE_FORMAT_NV21
}
