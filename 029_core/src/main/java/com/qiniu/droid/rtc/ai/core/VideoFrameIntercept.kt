/*
 * Attaches a listener to a local or remote video track, so that each YUV frame the track delivers
 * is wrapped in a VideoByteFrame and handed to the work callback. run stores the track and
 * attaches the listener, and stop detaches it and clears the track. Tracks of any other type are
 * stored but get no listener.
 */
package com.qiniu.droid.rtc.ai.core

import com.qiniu.droid.rtc.QNLocalVideoTrack
import com.qiniu.droid.rtc.QNRemoteVideoTrack
import com.qiniu.droid.rtc.QNTrack
import com.qiniu.droid.rtc.QNVideoFrameListener
import com.qiniu.droid.rtc.QNVideoFrameType

class VideoFrameIntercept(
    workCall:(frame:VideoByteFrame)->Unit
) {
    //需要执行的任务
    private val workCall:(frame:VideoByteFrame)->Unit =workCall

    private var videoTrack: QNTrack?=null;
    private val mQNVideoDataCallback: QNVideoFrameListener = object : QNVideoFrameListener {
        override fun onTextureFrameAvailable(
            texId: Int,
            type: QNVideoFrameType?,
            width: Int,
            height: Int,
            rotation: Int,
            timestampNs: Long,
            transformMatrix: FloatArray?
        ): Int {
            // Texture frames are passed back unchanged and never reach the work callback.
            return texId
        }

        override fun onYUVFrameAvailable(
            data: ByteArray,
            type: QNVideoFrameType,
            width: Int,
            height: Int,
            rotation: Int,
            timestampNs: Long
        ) {
            val frame=VideoByteFrame()
            frame.width=width;
            frame.height = height;
            // The frame refers to the listener's array, not a copy. The incoming type is not
            // copied either, so type keeps its default.
            frame.date=data
            frame.rotation=rotation
            workCall(frame)
        }
    }

    fun stop(){
        when(videoTrack){
            is QNLocalVideoTrack->{
                (videoTrack as QNLocalVideoTrack).setVideoFrameListener(null)
            }
            is QNRemoteVideoTrack->{
                (videoTrack as QNRemoteVideoTrack).setVideoFrameListener(null)
            }
        }
        videoTrack=null

    }

    /**
     * Calling run again before stop replaces the stored track without detaching the first one, so
     * stop reaches only the latest track.
     */
    fun run(videoTrack: QNTrack){
        this.videoTrack=videoTrack
        when(videoTrack){
            is QNLocalVideoTrack->{
                videoTrack.setVideoFrameListener(mQNVideoDataCallback)
            }
            is QNRemoteVideoTrack->{
                videoTrack.setVideoFrameListener(mQNVideoDataCallback)
            }
        }
    }
}
