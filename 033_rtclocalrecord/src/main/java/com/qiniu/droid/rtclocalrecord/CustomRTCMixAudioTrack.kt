/*
 * Receives the RTC client's mix of all participants' audio through a frame listener and pushes
 * each frame into a custom audio track, which QRecorder attaches to its packer for recording.
 * start starts the track before it registers the listener. stop removes the listener before it
 * stops the track, so no callback pushes into a stopped track.
 */
package com.qiniu.droid.rtclocalrecord

import com.qiniu.droid.rtc.QNAudioFrameListener
import com.qiniu.droid.rtc.QNRTCClient
import com.qiniu.droidavbox.avcapture.AudioFrame
import com.qiniu.droidavbox.avcapture.CustomAudioTrack
import com.qiniu.droidavbox.avcapture.HapiTrackFactory
import com.qiniu.droidavbox.avparam.AVChannelConfig
import com.qiniu.droidavbox.avparam.AVSampleFormat
import java.nio.ByteBuffer

/**
 *  RTC 混音
 *
 */
class CustomRTCMixAudioTrack {
    internal val audioTrack: CustomAudioTrack = HapiTrackFactory.createCustomAudioTrack()

    fun start(client: QNRTCClient) {
        audioTrack.start()
        client.setAllAudioMixedFrameListener(qnAudioFrameListener)
    }

    fun stop(client: QNRTCClient) {
        client.setAllAudioMixedFrameListener(null)
        audioTrack.stop()
    }

    private var audiobuffer: ByteBuffer? = null

    private val qnAudioFrameListener =
        QNAudioFrameListener { byteBuffer, size, bitsPerSample, sampleRate, numberOfChannels ->

            if ((audiobuffer?.capacity() ?: 0) < size) {
                audiobuffer = ByteBuffer.allocateDirect(size)
            }

            // Clearing, copying, then setting limit to size and position to 0 leaves exactly size
            // bytes readable from the start for the frame.
            audiobuffer!!.clear()
            audiobuffer!!.put(byteBuffer)
            audiobuffer!!.limit(size)
            audiobuffer!!.position(0)

            audioTrack.pushVideoFrame(
                AudioFrame(
                    sampleRate,
                    AVChannelConfig.MONO,
                    AVSampleFormat.ENCODING_PCM_16BIT,
                    audiobuffer!!
                )
            )
        }

}
