/*
 * Tests the QoS event recorders and the feature upload. One EventRecorder builds a batch JSON with
 * base, user and session sections and an items array. The recorders in the report and telemetry
 * packages take the same EventItem. A FeatureRecorder saves feature counts to a file, and a later
 * recorder uploads that file only while a static switch is on.
 */
package com.qiniu.droid.rtc.event;

import static com.qiniu.droid.rtc.ServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.qiniu.droid.rtc.ServerRule;
import com.qiniu.droid.rtc.telemetry.FeatureRecorder;

import java.io.File;
import java.util.Collections;

import localserver.LocalServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The QoS recorders of other versions: the batch JSON, and the feature upload once switched on.
 */
@RunWith(RobolectricTestRunner.class)
public class EventRecorderTest {
    @Rule
    public final ServerRule rule = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void batchHoldsBaseUserSessionAndItems() throws Exception {
        EventRecorder recorder = new EventRecorder(context, "dev1", "2.0");
        // With no events yet, there is no batch to build.
        assertNull(recorder.toJson());
        recorder.setUserInfo("u1", "room1", "app1");
        recorder.setSessionId("s1");
        recorder.addEvent(new EventItem(1000L, 0, Collections.singletonMap("api", "join")));
        recorder.addEvent(new EventItem(2000L, 7, null));

        JSONObject batch = recorder.toJson();
        assertEquals("dev1", batch.getJSONObject("base").getString("device_id"));
        assertEquals("room1", batch.getJSONObject("user_base").getString("room_name"));
        assertEquals("s1", batch.getString("session_id"));
        // An item lists its timestamp and then its map entries. The event id 0 item carries no
        // event_id key, while id 7 does in the next assertion.
        assertEquals("{\"timestamp\":1000,\"api\":\"join\"}", batch.getJSONArray("items").getJSONObject(0).toString());
        assertEquals(7, batch.getJSONArray("items").getJSONObject(1).getInt("event_id"));
        // A new batch starts empty but keeps the user info.
        recorder.reset();
        assertNull(recorder.toJson());
        recorder.addEvent(new EventItem(3000L, 1, null));
        assertEquals("u1", recorder.toJson().getJSONObject("user_base").getString("user_id"));

        // The same events feed recorders in other packages, which build their JSON through
        // buildReport and getData.
        com.qiniu.droid.rtc.report.EventRecorder report = new com.qiniu.droid.rtc.report.EventRecorder(context, "dev1", "2.0");
        report.addEvent(new EventItem(1000L, 0, Collections.singletonMap("api", "join")));
        assertEquals("join", report.buildReport().getJSONArray("items").getJSONObject(0).getString("api"));
        com.qiniu.droid.rtc.telemetry.EventRecorder telemetry = new com.qiniu.droid.rtc.telemetry.EventRecorder(context, "dev1");
        telemetry.addEvent(new EventItem(1000L, 0, Collections.singletonMap("api", "join")));
        assertEquals("join", telemetry.getData().getJSONArray("items").getJSONObject(0).getString("api"));
    }

    @Test
    public void savedFeaturesAreUploadedOnceTheSwitchIsOn() throws Exception {
        FeatureRecorder first = new FeatureRecorder(context, "dev1");
        first.incrementFeature("beauty");
        // Saving writes the counts to qn_feature.log in the files directory, which the next line
        // checks.
        first.saveFeatures();
        File file = new File(context.getFilesDir(), "qn_feature.log");
        assertTrue(file.exists());

        // The switch is static, so the finally block turns it off again to keep other tests from
        // uploading.
        FeatureRecorder.setUploadEnabled(true);
        try {
            // Constructing a recorder with the switch on uploads the saved file and then deletes
            // it; await polls until the file is gone.
            new FeatureRecorder(context, "dev1");
            await(() -> !file.exists());
        } finally {
            FeatureRecorder.setUploadEnabled(false);
        }
        LocalServer.Received post = rule.server.getQosPosts().get(0);
        assertEquals("/v1/rtcfeature", post.path);
        JSONObject features = new JSONObject(post.body);
        // A single increment gives a count of 1.
        assertEquals(1, features.getInt("beauty"));
        assertEquals("dev1", features.getString("device_id"));
    }
}
