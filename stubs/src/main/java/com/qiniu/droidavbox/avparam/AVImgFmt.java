/*
 * Stands in for the recorder box's image formats (com.qiniu.droidavbox, the maker's capture,
 * encode and mux library, which can't be had here).
 */
package com.qiniu.droidavbox.avparam;

public enum AVImgFmt {
    IMAGE_FORMAT_NV21
}
