/*
 * Keeps one StubServer for the whole JVM and points GlobalConstants.BASE_URL at it on every start.
 * Whenever Robolectric hands out a new application, start calls release on each factory's
 * component, and only the location manager is asked for again. login drives the app's own
 * ProfileController through the authcode and login requests, reading the captcha straight from the
 * server. waitFor and settle run the main looper from the test thread, which is where posted
 * replies land. start must come first, because login reads the server and sApp that start sets.
 */
package com.talrivio.user;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.talrivio.server.StubServer;
import com.talrivio.user.kvstorage.IKvStorage;
import com.talrivio.user.kvstorage.KvFactory;
import com.talrivio.user.logic.LocationManagerFactory;
import com.talrivio.user.logic.ProfileManagerFactory;
import com.talrivio.user.logic.SearchManagerFactory;
import com.talrivio.user.logic.ShopManagerFactory;
import com.talrivio.user.view.ProfileController;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: the server stand-in, started once in-process and put into
 * GlobalConstants.BASE_URL, with the app's shared components started afresh on the test's
 * application; and waiting for replies that reach the main looper.
 */
public final class TestServer {

    /**
     * Created on the first start and never stopped, so every later test reuses the same server.
     */
    private static StubServer server;

    private static Application sApp;

    public static synchronized StubServer start() {
        if (server == null) {
            try {
                server = StubServer.start(0);
            } catch (Exception e) {
                // server stays null, so the next start tries again.
                throw new RuntimeException(e);
            }
        }
        GlobalConstants.BASE_URL = server.baseUrl();
        // the shared components outlive a test's application
        Application app = RuntimeEnvironment.getApplication();
        // Same application as at the last reset, so there is nothing to redo.
        if (app == sApp) {
            return server;
        }
        sApp = app;
        KvFactory.createInterface(app).release();
        ProfileManagerFactory.createInterface(app).release();
        ShopManagerFactory.createInterface(app).release();
        SearchManagerFactory.createInterFace(app).release();
        LocationManagerFactory.createInterface(app).release();
        // Requested again right after its release; the returned instance is not kept here.
        LocationManagerFactory.createInterface(app);
        return server;
    }

    /** The user of this mobile logs in through the program's ProfileController; answers the token it stored. */
    public static String login(String mobile) {
        IKvStorage kv = (IKvStorage) KvFactory.createInterface(sApp);
        // The wait below ends only when the stored token changes, so a login that stores the same
        // token as before times out.
        String before = kv.getString("token", "");
        ProfileController profile = new ProfileController(sApp, null);
        profile.requestAuthcode(mobile);
        waitFor(() -> server.captchaFor(mobile) != null);
        profile.login(mobile, server.captchaFor(mobile));
        waitFor(() -> !kv.getString("token", "").equals(before));
        return kv.getString("token", "");
    }

    /** Runs the main looper for 300 ms, so that replies on their way land. */
    public static void settle() {
        // Each pass runs the main looper once and then sleeps 20 ms, so roughly 15 passes fit in
        // the 300 ms.
        for (long end = System.currentTimeMillis() + 300; System.currentTimeMillis() < end; ) {
            waitFor(() -> true);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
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
