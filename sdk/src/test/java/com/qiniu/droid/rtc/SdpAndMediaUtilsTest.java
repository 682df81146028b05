/*
 * Runs the SDP, CPU and simulcast helpers in one Robolectric test. The publish-side SDP object is
 * built from a codec list, given a minimal local SDP and empty transport parameters, and must
 * still produce a description of type ANSWER. The subscribe-side object must produce an OFFER in
 * the same way. Each SDP object is released after use. The CPU reading is expected to be zero, and
 * the simulcast bitrate is checked at three resolutions.
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.qiniu.droid.rtc.util.CpuUsage;
import com.qiniu.droid.rtc.util.SimulcastUtil;
import com.qiniu.droid.rtn.sdp.PubRemoteSdp;
import com.qiniu.droid.rtn.sdp.SubRemoteSdp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.SessionDescription;

@RunWith(RobolectricTestRunner.class)
public class SdpAndMediaUtilsTest {

    @Test
    public void sdpHelpersCpuUsageAndSimulcastAnswer() {
        // The SDP text comes from the native engine, which answers nothing here.
        PubRemoteSdp pub = new PubRemoteSdp("{\"codecs\":[]}");
        pub.extractLocalDtlsParameters("v=0");
        pub.setRemoteTransParameters("{}");
        SessionDescription answer = pub.createAnswer("[]");
        assertSame(SessionDescription.Type.ANSWER, answer.type);
        // Release comes only after the answer has been checked, because the answer is read from
        // this object.
        pub.release();

        SubRemoteSdp sub = new SubRemoteSdp("{\"codecs\":[]}", "stream");
        sub.setRemoteTransParameters("{}");
        assertSame(SessionDescription.Type.OFFER, sub.createOffer("[]").type);
        sub.release();

        // Android 8 and later keep /proc/stat from apps: the usage is 0.
        assertEquals(0.0, CpuUsage.getCpuUsage(), 0.0);

        // The expected bitrates are fixed values for these sizes; the smallest size checked gives
        // 0.
        assertEquals(1350000, SimulcastUtil.getSimulcastBitrate(1920, 1080));
        assertEquals(900000, SimulcastUtil.getSimulcastBitrate(1280, 960));
        assertEquals(0, SimulcastUtil.getSimulcastBitrate(640, 480));
    }
}
