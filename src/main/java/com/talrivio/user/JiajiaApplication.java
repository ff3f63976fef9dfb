/*
 * Application entry point that keeps a static handle to itself. On creation it sets up image
 * loading, the location service, the shopping cart and the analytics online config before any
 * activity runs.
 */
package com.talrivio.user;

import android.app.Application;

import com.talrivio.user.logic.LocationManagerFactory;
import com.talrivio.user.logic.ShoppingCartManager;
import com.talrivio.user.util.LogUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.umeng.analytics.MobclickAgent;

public class JiajiaApplication extends Application {

	private static JiajiaApplication mInstance = null;

	@Override
	public void onCreate() {
		LogUtil.i(getClass().getName(), "onCreate");
		super.onCreate();
		// Assigned before the image loader setup, which reads it back through getInstance(); until
		// onCreate runs, getInstance() returns null.
		mInstance = this;

		ImageLoader.getInstance().init(
				ImageLoaderConfiguration.createDefault(JiajiaApplication
						.getInstance()));
		LocationManagerFactory.createInterface(JiajiaApplication.this
				.getApplicationContext());

		ShoppingCartManager.init(this.getApplicationContext());
		MobclickAgent.updateOnlineConfig(this.getApplicationContext());
	}

	public static JiajiaApplication getInstance() {
		return mInstance;
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	@Override
	public void onLowMemory() {
		LogUtil.i("onLowMemory");
		super.onLowMemory();
	}

	public void onDestroy() {
	}

}
