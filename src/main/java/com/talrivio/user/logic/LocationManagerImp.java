/*
 * Wraps the AMap location service to find the device position, and looks up live areas over HTTP.
 * start() opens a proxy and resets the search state. Each successful fix is compared with the best
 * fix so far. Once judgeLocationSuccessed reports the search is done, stop() closes the proxy and
 * each listener gets the best fix, or null on an error. Each live-area lookup records a fresh
 * inner callback against the caller in a shared map before the HTTP scheduler runs the task, and
 * that inner callback later takes the entry out and forwards the result.
 */
package com.talrivio.user.logic;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.talrivio.user.com.ComInterface;
import com.talrivio.user.net.HttpDecor;
import com.talrivio.user.net.HttpScheduler;
import com.talrivio.user.task.GetLiveAreaIdTask;
import com.talrivio.user.task.GetLiveAreaListByKeywordTask;
import com.talrivio.user.task.ITask;
import com.talrivio.user.task.ITaskCallback;
import com.talrivio.user.util.LogUtil;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class LocationManagerImp implements LocationManager , AMapLocationListener{

	private final static String TAG = LocationManagerImp.class.getSimpleName();
	
	private Context mContext = null;
	
	/**
	 * Maps each pending request's inner callback to the caller's callback. An entry is added
	 * before scheduling and removed when scheduling fails or on the first reply.
	 */
	private ConcurrentHashMap<ITaskCallback, ManagerCallback> mLiveAreaCallbackMap = new ConcurrentHashMap<ITaskCallback, ManagerCallback>();
	
	/**
	 * Static, so every object of this class shares it: the constructor keeps the first object
	 * built since the last release, and getInstance returns that object.
	 */
	private static LocationManagerImp mInstance = null;
	
	/**
	 * Counts constructions since the last release. init runs only for the first of them, and
	 * release sets the count back to zero.
	 */
	private static volatile int mRef = 0;
	
	private LocationManagerProxy mLocationManagerProxy;
	/**
	 * The fix with the smallest accuracy value since start. It stays null until the first
	 * successful fix.
	 */
	private AMapLocation mBestLocation;
	/**
	 * Successful fixes still allowed before the search ends. start sets it to 10 and
	 * judgeLocationSuccessed counts it down.
	 */
	private int mMaxTryTimes;
	
	private ArrayList<AMapLocationListener> mListenerList = new ArrayList<AMapLocationListener>();
	
	LocationManagerImp(Context context){
		
		mContext = context;
		
		synchronized (this) {
			if (null == mInstance){
				mInstance = this;
			}
		}

		if (mRef == 0) {
			init();
		}
		
		mRef++;
		
	}
	
	private void init() {
		
	}
	
	@Override
	public void release() {
		
		mInstance = null;
		
		mRef = 0;
		
	}

	@Override
	public ComInterface getInstance() {
		
		return mInstance;
	}
	

	/**
	 * Only the AMapLocation overload below acts on updates.
	 */
	@Override
	public void onLocationChanged(Location location) {
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		// Fixes that arrive while no listener is registered are dropped and do not use up a try.
		if(mListenerList.size() == 0 || location == null) return;
		
				if (location != null && location.getAMapException().getErrorCode() == 0) {
					
					// keep the most accurate fix seen so far
					if (mBestLocation == null) {
						mBestLocation = location;
					} else {
						if (location.getAccuracy() < mBestLocation.getAccuracy()) {
							mBestLocation = location;
						}
					}
					
					// Example: fixes with accuracies 900, 650 and 350 leave 9, 8 and 7 tries. The
					// third fix is under 400, so updates stop and the listeners get the 350 fix.
					if (judgeLocationSuccessed()) {
						stop();
						for (AMapLocationListener listener : mListenerList) {
							listener.onLocationChanged(mBestLocation);
						}
					}
				} else {
					// Any nonzero error code ends the search at once, and the listeners get null
					// instead of a fix.
					stop();
					for (AMapLocationListener listener : mListenerList) {
						listener.onLocationChanged((AMapLocation) null);
					}
					Log.e("AmapErr", "Location ERR:"+ location.getAMapException().getErrorCode());
				}
	}

	
	// Done when the tries run out or the best fix is accurate enough
	private boolean judgeLocationSuccessed() {
		boolean result = false;
		mMaxTryTimes--;
		// A try is spent on every successful fix, better or not, so ten fixes that are all 400 or
		// more end with the best of them.
		if (mMaxTryTimes == 0 || mBestLocation.getAccuracy() < 400) {
			result = true;
		}
		return result;
	}
	
	@Override
	public void start() {
		// Each start builds a new proxy and resets the best fix and the try budget below.
		mLocationManagerProxy = LocationManagerProxy.getInstance(mContext);
		//此方法为每隔固定时间会发起一次定位请求，为了减少电量消耗或网络流量消耗，
		//注意设置合适的定位时间的间隔，并且在合适时间调用removeUpdates()方法来取消定位请求
		mLocationManagerProxy.requestLocationData(
				"lbs", 60*1000, 15, this);
		mLocationManagerProxy.setGpsEnable(true);
		
		mBestLocation = null;
		mMaxTryTimes = 10; 
	}
	
	@Override
	public void stop() {
		
		// The null check lets stop run before start, or twice. The proxy is then cleared, so the
		// next start builds a new one.
		if (mLocationManagerProxy != null) {
			mLocationManagerProxy.removeUpdates(this);
			mLocationManagerProxy.destory();
		}
		mLocationManagerProxy = null;
	}
	
	@Override
	public void addListener(AMapLocationListener listener) {
		
		mListenerList.add(listener);
		
	}
	
	@Override
	public void removeListener(AMapLocationListener listener) {
		
		mListenerList.remove(listener);
		
	}

	
	@Override
	public boolean getLiveAreaByPos(ManagerCallback callback,double longitude, double latitude, String poi) {
		
		LiveAreaCallback liveAreaCallBack = new LiveAreaCallback();
		
		GetLiveAreaIdTask task = new GetLiveAreaIdTask(liveAreaCallBack, mContext, longitude, latitude, poi);
		
		HttpScheduler httpScheduler = HttpDecor.getHttpScheduler(mContext);
		
		// The entry is put before asyncConnect, so a reply that comes before asyncConnect returns
		// still finds its caller.
		mLiveAreaCallbackMap.put(liveAreaCallBack, callback);
		boolean success = httpScheduler.asyncConnect(task);
		
		// The entry is taken out again when the task is not scheduled; the caller is then never called.
		if(!success)
			mLiveAreaCallbackMap.remove(liveAreaCallBack);
		
		return success;
	}

	@Override
	public boolean getLiveAreaListByKeyword(ManagerCallback callback,String keyword, String region_id) {
		
		LiveAreaListCallback liveAreaListCallBack = new LiveAreaListCallback();
		
		GetLiveAreaListByKeywordTask task = new GetLiveAreaListByKeywordTask(liveAreaListCallBack, mContext, keyword,region_id);
		
		HttpScheduler httpScheduler = HttpDecor.getHttpScheduler(mContext);
		
		mLiveAreaCallbackMap.put(liveAreaListCallBack, callback);
		
		boolean success = httpScheduler.asyncConnect(task);
		
		if(!success)
			mLiveAreaCallbackMap.remove(liveAreaListCallBack);
		
		return success;
	}
	
	/**
	 * Removes its own entry first, so the caller hears at most once. SUCCESS passes data as
	 * success, EXCEPTION passes data as an Exception, any other code is dropped.
	 */
	private class LiveAreaListCallback implements ITaskCallback{

		@Override
		public void onCallBack(ITask task, int result, Object data) {
			
			ManagerCallback callback = mLiveAreaCallbackMap.remove(this);
			
			switch(result)
			{
			case SUCCESS: // success
				if(callback != null)
					callback.onSucc(data);
				break;
				
			case EXCEPTION: // exception
				LogUtil.d("exception = " + ((Exception) data).toString());
				if(callback != null)
					callback.onFail((Exception)data);
				break;
				
			default:
				break;
			}
		}
	}
	
	/**
	 * Handles replies for the live-area id task with the same routing as LiveAreaListCallback.
	 */
	private class LiveAreaCallback implements ITaskCallback{

		@Override
		public void onCallBack(ITask task, int result, Object data) {
			
			// remove returns null once the entry is gone, so a repeated call with the same
			// callback reaches no caller.
			ManagerCallback callback = mLiveAreaCallbackMap.remove(this);
			
			switch(result)
			{
			case SUCCESS: // success
				if(callback != null)
					callback.onSucc(data);
				break;
				
			case EXCEPTION: // exception
				// On EXCEPTION, data must be a non-null Exception for both the log line and the
				// onFail cast.
				LogUtil.d("exception = " + ((Exception) data).toString());
				if(callback != null)
					callback.onFail((Exception)data);
				break;
				
			default:
				break;
			}
		}
	}


}
