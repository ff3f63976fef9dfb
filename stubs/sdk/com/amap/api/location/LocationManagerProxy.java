// Stand-in for the AMap location SDK: a device service. A request answers once, on the main
// looper, with the position Android's own LocationManager knows (its last known GPS fix when GPS
// is enabled, else its last known network fix), or with error code 1 when it knows none.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class LocationManagerProxy {

	private static final int ERROR_NO_POSITION = 1;

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final ArrayList<Delivery> mPending = new ArrayList<Delivery>();
	private boolean mGpsEnable;

	private LocationManagerProxy(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	/**
	 * Answers once; provider, minTime and minDistance are not used.
	 */
	public void requestLocationData(String provider, long minTime, float minDistance,
			AMapLocationListener listener) {
		Delivery delivery = new Delivery(provider, listener);
		synchronized (mPending) {
			mPending.add(delivery);
		}
		mHandler.post(delivery);
	}

	public void setGpsEnable(boolean enable) {
		mGpsEnable = enable;
	}

	public void removeUpdates(AMapLocationListener listener) {
		synchronized (mPending) {
			for (int i = mPending.size() - 1; i >= 0; i--) {
				Delivery delivery = mPending.get(i);
				if (delivery.mListener == listener) {
					mHandler.removeCallbacks(delivery);
					mPending.remove(i);
				}
			}
		}
	}

	/**
	 * Drops only the pending answers, and the proxy still answers later requests; the AMap SDK's
	 * destory releases its location resources.
	 */
	public void destory() {
		synchronized (mPending) {
			for (Delivery delivery : mPending) {
				mHandler.removeCallbacks(delivery);
			}
			mPending.clear();
		}
	}

	private Location lastKnownLocation() {
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return null;
		}
		Location location = null;
		try {
			if (mGpsEnable) {
				location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			if (location == null) {
				location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		} catch (SecurityException e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		}
		return location;
	}

	private class Delivery implements Runnable {

		private final String mProvider;
		private final AMapLocationListener mListener;

		Delivery(String provider, AMapLocationListener listener) {
			mProvider = provider;
			mListener = listener;
		}

		@Override
		public void run() {
			synchronized (mPending) {
				if (!mPending.remove(this)) {
					return;
				}
			}
			Location location = lastKnownLocation();
			if (location != null) {
				mListener.onLocationChanged(new AMapLocation(location));
			} else {
				mListener.onLocationChanged(new AMapLocation(mProvider,
						new AMapLocException(ERROR_NO_POSITION, "no position known")));
			}
		}
	}
}
