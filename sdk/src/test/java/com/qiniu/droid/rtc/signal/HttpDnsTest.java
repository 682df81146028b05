/*
 * Checks that HTTP requests and server address lists use DNS answers only once QNRTCEnv holds a
 * DNS manager. Each test reads the requests the rule's local server received, in order. The
 * manager lives in static fields of QNRTCEnv and so outlives a test, which is why tearDown puts
 * them back to their values from before any manager was set.
 */
package com.qiniu.droid.rtc.signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.qiniu.droid.rtc.QNRTCEnv;
import com.qiniu.droid.rtc.ServerRule;
import com.qiniu.droid.rtc.qos.QosLogReporter;
import com.qiniu.droid.rtc.support.HttpRequest;
import com.qiniu.droid.rtc.util.SystemUtils;

import java.lang.reflect.Field;
import java.util.List;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * HTTP with the DNS manager off and on, and the server address lists that take DNS answers. The
 * manager is the SDK's default one over the DNS stand-in (system resolver), asked for "localhost".
 */
@RunWith(RobolectricTestRunner.class)
public class HttpDnsTest {
    @Rule
    public final ServerRule rule = new ServerRule();

    /**
     * QNRTCEnv's fields are static, so a manager set here would still be there for the next test
     * in the process. Reflection sets mDnsManager back to null and mUsedDefaultHappyDns back to
     * TRUE.
     */
    @After
    public void tearDown() throws Exception {
        // No DNS manager again, as at start.
        for (String name : new String[]{"mDnsManager", "mUsedDefaultHappyDns"}) {
            Field field = QNRTCEnv.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("mDnsManager") ? null : Boolean.TRUE);
        }
    }

    @Test
    public void withDnsManagerTheResolvedAddressIsAddedAndTheHostKept() {
        rule.useHostName();
        // This refresh runs before any manager is set, so the request it sends (request 0) carries
        // no ip parameter. The refresh after setDnsManager sends request 1, which carries ip
        // 127.0.0.1.
        QosLogReporter.getInstance().tokenCache.refresh();
        QNRTCEnv.setDnsManager(SystemUtils.createDnsManager());
        QosLogReporter.getInstance().tokenCache.refresh();
        assertNotNull(new HttpRequest("GET", "https://rtc.api.example/v3/config/android?model=m&osVersion=15&sdkVersion=5.0.0", null).send(false));

        List<LocalServer.Received> requests = rule.server.getRequests();
        // The order is: the token refresh without a manager, the token refresh with one, then the
        // config GET. In both refreshes the host header stays "localhost:<port>". The resolved
        // address is added as a parameter and does not take the host's place.
        assertEquals(3, requests.size());
        String host = "localhost:" + rule.server.getPort();
        assertNull(requests.get(0).param("ip"));
        assertEquals(host, requests.get(0).header("host"));
        assertEquals("127.0.0.1", requests.get(1).param("ip"));
        assertEquals(host, requests.get(1).header("host"));
        assertEquals("127.0.0.1", requests.get(2).param("ip"));
        assertEquals("m", requests.get(2).param("model"));
    }

    @Test
    public void serverAddressesTakeTheDnsAnswerBeforeTheDomain() {
        ServerAddressList withoutDns = new ServerAddressList("https://localhost", null, 1.0);
        withoutDns.resolveDomain();
        assertNull(withoutDns.resolveAddress(false));

        QNRTCEnv.setDnsManager(SystemUtils.createDnsManager());
        ServerAddressList list = new ServerAddressList("https://localhost", null, 1.0);
        list.resolveDomain();
        assertEquals("127.0.0.1", list.resolveAddress(false).getHostAddress());
        RoomServer room = new RoomServer("https://localhost", null, 1.0);
        room.resolveDomain();
        assertEquals("127.0.0.1", room.nextAddress().getHostAddress());
    }
}
