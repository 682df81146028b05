/*
 * Stands in for the recorder box's encode parameters base class (com.qiniu.droidavbox, the
 * maker's capture, encode and mux library, which can't be had here): how the packer encodes one
 * attached track.
 */
package com.qiniu.droidavbox.avencoder;

public abstract class EncodeParam {
}
