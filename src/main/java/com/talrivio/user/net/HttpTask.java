/*
 * Base for one HTTP request run as a task: a subclass supplies the request and parseResponse, the
 * scheduler reads the request and timeouts, then reports back through getHttpCallBack. The raw
 * result is routed through onHttpCallBack, which parses it and forwards it to the ITaskCallback
 * stored by setCallback. That callback must be set before any result arrives.
 */
package com.talrivio.user.net;

import com.talrivio.user.GlobalConstants;
import com.talrivio.user.task.ITask;
import com.talrivio.user.task.ITaskCallback;
import com.talrivio.user.util.LogUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public abstract class HttpTask implements ITask, HttpCallback {

	protected HttpUriRequest mHttpUriRequest;
	protected int mConnectTimeout;
	protected int mSocketTimeout;
	private ITaskCallback mCallBack;

	public HttpTask() {
		mHttpUriRequest = null;
		mConnectTimeout = GlobalConstants.TIME_OUT;
		mSocketTimeout = GlobalConstants.TIME_OUT;
		mCallBack = null;
	}

	public HttpTask(HttpUriRequest httpUriRequest, int connectTimeout,
			int socketTimeout) {
		mHttpUriRequest = null;
		mConnectTimeout = GlobalConstants.TIME_OUT;
		mSocketTimeout = GlobalConstants.TIME_OUT;
		mCallBack = null;
		mHttpUriRequest = httpUriRequest;
		mConnectTimeout = connectTimeout;
		mSocketTimeout = socketTimeout;
	}

	public HttpTask(HttpUriRequest httpUriRequest) {
		this(httpUriRequest, GlobalConstants.TIME_OUT, GlobalConstants.TIME_OUT);
	}

	public ITaskCallback getCallBack() {
		return mCallBack;
	}

	public HttpUriRequest getHttpUriRequest() {
		LogUtil.d("Server", "-----------------------------------------------------------------------\n");
		LogUtil.d("Server", mHttpUriRequest.getURI().toString() + "\n");
		// The gzip header is added on every call, so each call appends another header to the same
		// request.
		mHttpUriRequest.addHeader("Accept-Encoding", "gzip");
		return mHttpUriRequest;
	}

	public int getConnectTimeout() {
		return mConnectTimeout;
	}

	public int getSocketTimeout() {
		return mSocketTimeout;
	}

	public void begin() {

	}

	public abstract Object parseResponse(HttpResponse httpResponse);

	public void setCallback(ITaskCallback iTaskCallback) {
		mCallBack = iTaskCallback;
	}

	public HttpCallback getHttpCallBack() {
		return this;
	}

	/**
	 * SUCCESS turns the HttpResponse into a result via the subclass's parseResponse. EXCEPTION
	 * forwards the object untouched, and any other code is ignored.
	 */
	public void onHttpCallBack(HttpTask httpTask, int code, Object obj) {
		switch (code) {
		case SUCCESS:
			Object result = httpTask.parseResponse((HttpResponse) obj);

			// A null parse result ends the call silently: the task callback is never told.
			if (result != null)
				mCallBack.onCallBack(httpTask, SUCCESS, result);
			break;

		case EXCEPTION:
			mCallBack.onCallBack(httpTask, EXCEPTION, obj);
			break;
		}

	}
}
