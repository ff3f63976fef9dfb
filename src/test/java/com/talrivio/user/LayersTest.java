/*
 * Checks that both the reply and the failure of a manager request reach the caller's
 * ManagerCallback, using SearchManager's city list.
 */
package com.talrivio.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.talrivio.user.logic.ManagerCallback;
import com.talrivio.user.logic.SearchManager;
import com.talrivio.user.logic.SearchManagerFactory;
import com.talrivio.user.model.CityInfo;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The layers under the screens (managers, tasks, scheduler) against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LayersTest {

    private Context mContext;

    @Before
    public void setUp() {
        TestServer.start();
        mContext = RuntimeEnvironment.getApplication();
    }

    /** Runs a manager request and returns what reached its callback: the data or the exception. */
    private static Object call(Function<ManagerCallback, Boolean> request) throws Exception {
        // Success and failure complete the same future, so the caller tells them apart by the
        // result's type: the data or an Exception.
        final CompletableFuture<Object> result = new CompletableFuture<Object>();
        // The request must report that it was accepted. A false fails the test before any waiting.
        assertTrue(request.apply(new ManagerCallback() {
            @Override
            public void onSucc(Object obj) {
                result.complete(obj);
            }

            @Override
            public void onFail(Exception e) {
                result.complete(e);
            }
        }));
        // If no callback comes within 10 s, get throws TimeoutException and the test fails instead
        // of hanging.
        return result.get(10, TimeUnit.SECONDS);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void replyAndFailureReachTheCaller() throws Exception {
        SearchManager searchManager = (SearchManager) SearchManagerFactory.createInterFace(mContext);
        // This unchecked cast is what the method's SuppressWarnings covers.
        List<CityInfo> cities = (List<CityInfo>) call(cb -> searchManager.getCityList(cb));
        assertEquals("厦门", cities.get(0).city_name);

        String baseUrl = GlobalConstants.BASE_URL;
        // BASE_URL is static and read by every request, so the same call now fails at the
        // connection and reaches onFail with an IOException.
        GlobalConstants.BASE_URL = "http://127.0.0.1:1/";
        try {
            assertTrue(call(cb -> searchManager.getCityList(cb)) instanceof IOException);
        } finally {
            // Restored in finally, so later tests in the process reach the right server even if
            // the assertion fails.
            GlobalConstants.BASE_URL = baseUrl;
        }
    }
}
