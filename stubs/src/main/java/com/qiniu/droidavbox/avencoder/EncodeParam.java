/*
 * Stands in for the recorder box's encode parameters base class (com.qiniu.droidavbox, the
 * maker's capture, encode and mux library, which can't be had here).
 */
package com.qiniu.droidavbox.avencoder;

/**
 * How the packer encodes one track.
 */
public abstract class EncodeParam {
}
