/*
 * A WebView subclass whose init method enables JavaScript, exposes a JsBridge to page scripts,
 * turns off caching and installs chrome and view clients that get this view. The constructors only
 * pass through to WebView, so init must run before pages load.
 */
package com.ixmenix.utils.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

@SuppressLint("SetJavaScriptEnabled")
public class ZmdjWebView extends WebView{

    private Map<String, Object> extras;
    private PageCallback callback;
    NativeListener listener;
    private int loadState = 0;

    public ZmdjWebView(Context context) {
        super(context);
    }

    public ZmdjWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZmdjWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("AddJavascriptInterface")
    public void init(PageCallback callback,NativeListener listener){
        loadState = 0;
        this.listener = listener;
        this.callback = callback;
        // Each init call swaps in a new empty map, dropping earlier extras.
        this.extras = new HashMap<String,Object>();
        getSettings().setJavaScriptEnabled(true);

        // Page scripts reach the bridge as the global object ZmdjNaCom.
        addJavascriptInterface(new JsBridge(this), "ZmdjNaCom");
        getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        getSettings().setDatabaseEnabled(true);
        // With LOAD_NO_CACHE, clearing the cache, disk files included, makes pages load from the
        // network.
        clearCache(true);
        //不调用第三方浏览器即可进行页面反映
        setWebChromeClient(new ChromeClient(this));
        setWebViewClient(new ViewClient(this));
    }
}
