package com.talrivio.user;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.talrivio.server.StubServer;

import java.util.function.BooleanSupplier;

/**
 * Test helper: the server stand-in, started once in-process and put into
 * GlobalConstants.BASE_URL; and waiting for replies that reach the main looper.
 */
public final class TestServer {

    private static StubServer server;

    public static synchronized StubServer start() {
        if (server == null) {
            try {
                server = StubServer.start(0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        GlobalConstants.BASE_URL = server.baseUrl();
        return server;
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
