/*
 * Hands out one shared HttpScheduler with five concurrent threads, created lazily on first call;
 * synchronized, so racing first callers share it.
 */
package com.talrivio.user.net;

import android.content.Context;

public class HttpDecor {
    /*
     * 网络访问的并发线程数
     */
    private final static int MAX_CONCUREENT_THREAD_COUNT = 5;

    private static HttpScheduler mHttpScheduler = null;

    public static synchronized HttpScheduler getHttpScheduler(Context context) {
        if (mHttpScheduler == null) {
            // Only the first caller's context is used; later context arguments are ignored.
            mHttpScheduler = new HttpScheduler(context, MAX_CONCUREENT_THREAD_COUNT);
        }

        return mHttpScheduler;
    }
}
