/*
 * Turns camera video frames, and for comparison a bitmap, into JPEG bytes or Base64 text and sends
 * them to a shared AiService for ID-card detection, face detection, face comparison, face
 * authentication or text recognition. Each method encodes the image on the calling thread. It then
 * launches a main-dispatcher coroutine that runs the service call on the IO dispatcher and passes
 * the result to the callback on the main thread.
 */
package app.ai.verify

import android.graphics.Bitmap
import android.util.Base64
import com.qiniu.droid.rtc.ai.authoritativeFace.QNAuthoritativeFace
import com.qiniu.droid.rtc.ai.faceCompare.QNFaceCompare
import com.qiniu.droid.rtc.ai.faceDetect.QNFaceDetect
import com.qiniu.droid.rtc.ai.ocr.OCRDetect
import com.qiniu.droid.rtc.ai.orc.QNIDCardDetect
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.webrtc.VideoFrame
import java.io.ByteArrayOutputStream

class AiVerifier {

    /**
     * Kotlin's default lazy is synchronized, so the AiService is built once on the first
     * getService call and then reused by every request.
     */
    val serviceHolder = lazy { AiService() }

    fun getService(): AiService = serviceHolder.value

    fun detectIdCard(videoFrame: VideoFrame, binary: Boolean, revFace: Boolean, revId: Boolean, refSide: String, head: Boolean, code: Boolean, callBack: (res: QNIDCardDetect) -> Unit) {
        val output = ByteArrayOutputStream()
        FrameUtils.writeJpeg(videoFrame, output)
        // When binary is set, the JPEG bytes go through FrameUtils.transform before upload;
        // otherwise the plain JPEG is sent.
        val bytes = if (binary) FrameUtils.transform(output.toByteArray()) else output.toByteArray()
        GlobalScope.launch(Dispatchers.Main) {
            // Launching async and then awaiting it at once suspends the main coroutine without
            // blocking the main thread, so the callback always runs on Main.
            val res = async(Dispatchers.IO) { getService().detectIdCard(bytes, revFace, revId, refSide, head, code) }.await()
            callBack.invoke(res)
        }
    }

    fun detectFace(videoFrame: VideoFrame, binary: Boolean, callBack: (res: QNFaceDetect) -> Unit) {
        val output = ByteArrayOutputStream()
        val bitmap = FrameUtils.toBitmap(videoFrame)
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, output)
        val bytes = output.toByteArray()
        GlobalScope.launch(Dispatchers.Main) {
            // Unlike detectIdCard, the binary flag is not applied to the bytes here but is passed
            // on to the service.
            val res = async(Dispatchers.IO) { getService().detectFace(bytes, binary) }.await()
            callBack.invoke(res)
        }
    }

    fun compareBitmap(bitmapA: Bitmap, videoFrame: VideoFrame, cropBase: Boolean, cropRef: Boolean, detail: Boolean, rotate: Boolean, callBack: (res: QNFaceCompare) -> Unit) {
        // FrameUtils.process runs on the supplied bitmap before it is compressed at quality 50 and
        // Base64-encoded as the base image.
        val unRotate = FrameUtils.process(bitmapA)
        val output = ByteArrayOutputStream()
        unRotate.compress(Bitmap.CompressFormat.JPEG, 50, output)
        // Base64.DEFAULT output includes line breaks, and that text is passed on unchanged to
        // compareDataUri.
        val base64 = Base64.encodeToString(output.toByteArray(), Base64.DEFAULT)
        compareDataUri(base64, videoFrame, cropBase, cropRef, detail, rotate, callBack)
    }


    /**
     * data_uri_a is used as given for the base image, while the video frame is encoded here as the
     * reference image.
     */
    fun compareDataUri(data_uri_a: String, videoFrame: VideoFrame, cropBase: Boolean, cropRef: Boolean, detail: Boolean, rotate: Boolean, callBack: (res: QNFaceCompare) -> Unit) {
        val output = ByteArrayOutputStream()
        val bitmap = FrameUtils.toBitmap(videoFrame)
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, output)
        val refBase64 = Base64.encodeToString(output.toByteArray(), Base64.DEFAULT)
        GlobalScope.launch(Dispatchers.Main) {
            val res = async(Dispatchers.IO) { getService().compareFace(data_uri_a, refBase64, cropBase, cropRef, detail, rotate) }.await()
            callBack.invoke(res)
        }
    }


    fun authenticateFace(videoFrame: VideoFrame, sessionID: String, realName: String, idCard: String, callBack: (res: QNAuthoritativeFace) -> Unit) {
        val output = ByteArrayOutputStream()
        // The frame is scaled to 240 by 320 and compressed at quality 90, which is higher than the
        // quality of 50 used by the other methods.
        val bitmap = FrameUtils.toBitmap(videoFrame, 240, 320)
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output)
        val bytes = output.toByteArray()
        GlobalScope.launch(Dispatchers.Main) {
            val res = async(Dispatchers.IO) { getService().authenticateFace(bytes, sessionID, realName, idCard) }.await()
            callBack.invoke(res)
        }
    }

    fun recognizeText(videoFrame: VideoFrame, binary: Boolean, callBack: (res: OCRDetect) -> Unit) {
        val output = ByteArrayOutputStream()
        FrameUtils.writeJpeg(videoFrame, output)
        val bytes = if (binary) FrameUtils.transform(output.toByteArray()) else output.toByteArray()
        GlobalScope.launch(Dispatchers.Main) { val res = async(Dispatchers.IO) { getService().recognizeText(bytes) }.await(); callBack.invoke(res) }
    }

}
