/*
 * Stand-in for the recorder box's EncodeParam (com.qiniu.droidavbox): the encoding of a track
 * attached to HapiAVPackerClient.
 */
package com.qiniu.droidavbox.avencoder;

public abstract class EncodeParam {
}
