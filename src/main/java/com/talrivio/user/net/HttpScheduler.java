/*
 * asyncConnect queues the task on the pool. connect then builds a fresh DefaultHttpClient per task
 * with the task's timeouts, executes its request and calls back on the pool thread. Each client's
 * connection manager is shut down once the callback returns, so the response must be read inside
 * the callback.
 */
package com.talrivio.user.net;

import android.content.Context;

import com.talrivio.user.util.LogUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Runs HttpTasks on a fixed number of threads and reports each outcome through the task's
 * HttpCallback: SUCCESS with the HttpResponse, EXCEPTION with the exception.
 */
public class HttpScheduler {

	private ExecutorService mExecutor;

	/**
	 * threadCount tasks run at once, and further tasks wait in the fixed pool's unbounded queue.
	 */
	public HttpScheduler(Context context, int threadCount) {
		mExecutor = Executors.newFixedThreadPool(threadCount);
	}

	/**
	 * Returns false when the task can't be scheduled; its callback is then never called.
	 */
	public boolean asyncConnect(final HttpTask task) {
		if (task == null || task.mHttpUriRequest == null) {
			return false;
		}
		try {
			mExecutor.execute(new Runnable() {
				@Override
				public void run() {
					connect(task);
				}
			});
		} catch (Exception e) {
			// execute throws when the executor rejects the runnable, and the task is then reported
			// as not scheduled.
			LogUtil.d("exception = " + e.toString());
			return false;
		}
		return true;
	}

	private void connect(HttpTask task) {
		DefaultHttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, task.getConnectTimeout());
		HttpConnectionParams.setSoTimeout(params, task.getSocketTimeout());
		HttpResponse response;
		try {
			response = client.execute(task.getHttpUriRequest());
		} catch (Exception e) {
			LogUtil.d("exception = " + e.toString());
			client.getConnectionManager().shutdown();
			task.getHttpCallBack().onHttpCallBack(task, HttpCallback.EXCEPTION, e);
			return;
		}
		try {
			task.getHttpCallBack().onHttpCallBack(task, HttpCallback.SUCCESS, response);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
