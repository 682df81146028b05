/*
 * Gives each test its own LocalServer and makes the SDK's base-URL setting point at it. before()
 * records the old value of the system property before overwriting it, and after() either restores
 * that value or clears the property if there was none. The server is stopped only after the
 * property is restored. Tests can switch the base URL to a host name, and can poll for
 * asynchronous results with await.
 */
package com.qiniu.droid.rtc;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

import org.junit.rules.ExternalResource;

/**
 * Starts a LocalServer for one test and points the SDK's service URLs at it (the
 * "rtcsdk.serverBaseUrl" setting util.HttpRequest reads); afterwards the setting is put back.
 */
public class ServerRule extends ExternalResource {
    private static final String KEY = "rtcsdk.serverBaseUrl";
    public LocalServer server;
    /**
     * Holds null when the property was unset, which tells after() to clear the property rather
     * than set it.
     */
    private String previous;

    @Override
    protected void before() throws IOException {
        server = LocalServer.start();
        previous = System.getProperty(KEY);
        System.setProperty(KEY, server.getBaseUrl());
    }

    @Override
    protected void after() {
        if (previous == null) {
            System.clearProperty(KEY);
        } else {
            System.setProperty(KEY, previous);
        }
        server.stop();
    }

    /** Names the server "localhost" in the base, a name the DNS stand-in resolves. */
    public void useHostName() {
        // This overrides the value set in before(); after() still restores the value saved there.
        System.setProperty(KEY, "http://localhost:" + server.getPort());
    }

    /** Waits up to 5 s for the condition to hold; fails when it doesn't. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The limit is 250 polls of 20 ms each, about 5 s; the loop stops early once the condition
        // holds.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        // The condition is checked once more after the loop, so a result that arrives during the
        // last sleep still passes.
        org.junit.Assert.assertTrue("condition not met in 5 s", condition.getAsBoolean());
    }
}
