/*
 * Result callback; on SUCCESS the object is an HttpResponse, as HttpTask casts it.
 */
package com.talrivio.user.net;

public interface HttpCallback {
    public static final int SUCCESS = 1;
    public static final int EXCEPTION = SUCCESS + 1;

    public void onHttpCallBack(HttpTask httpTask, int code, Object object);
}
