/*
 * Checks that a trace event added to TraceUploader is posted to the local server as JSON under
 * /v1/pctrace, tagged with its peer connection's id. The upload is asynchronous, so the test polls
 * until a post arrives.
 */
package com.qiniu.droid.rtc.signal;

import static com.qiniu.droid.rtc.ServerRule.await;
import static org.junit.Assert.assertEquals;

import com.qiniu.droid.rtc.ServerRule;

import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.SessionDescription;

@RunWith(RobolectricTestRunner.class)
public class TraceUploaderTest {
    @Rule
    public final ServerRule rule = new ServerRule();

    @Test
    public void eventIsPostedWithTheTokenOfItsPcAndTime() throws Exception {
        // The SDP lines end in "\r\n", but the sdp read back at the end has only "\n". The
        // conversion on the way to the posted JSON drops every carriage return.
        SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, "v=0\r\no=- 1 2 IN IP4 0.0.0.0\r\n");
        new TraceUploader(true).addRawEvent("setLocalDescription", "pc7", 1234L, TraceUploader.descriptionToJson(offer));
        // The server takes the post only with PCToken = SHA-1 of "pc7" + "1234".
        await(() -> !rule.server.getQosPosts().isEmpty());

        LocalServer.Received post = rule.server.getQosPosts().get(0);
        assertEquals("/v1/pctrace", post.path);
        assertEquals("pc7", post.param("pc"));
        JSONObject event = new org.json.JSONArray(post.body).getJSONObject(0);
        assertEquals("setLocalDescription", event.getString("method"));
        assertEquals("v=0\no=- 1 2 IN IP4 0.0.0.0\n", event.getJSONObject("args").getString("sdp"));
    }
}
