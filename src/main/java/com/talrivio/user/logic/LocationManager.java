/*
 * Listeners added here are the ones given AMap location updates. The live-area lookups take
 * longitude, then latitude and a poi string, or a keyword within region_id, and answer through the
 * ManagerCallback.
 */
package com.talrivio.user.logic;

import com.amap.api.location.AMapLocationListener;
import com.talrivio.user.com.ComInterface;

/**
 * The device position for the registered listeners, and live-area lookups by position or keyword.
 */
public interface LocationManager extends ComInterface {

	void start();

	void stop();

	void addListener(AMapLocationListener listener);

	void removeListener(AMapLocationListener listener);

	boolean getLiveAreaByPos(ManagerCallback callback, double longitude, double latitude, String poi);

	boolean getLiveAreaListByKeyword(ManagerCallback callback, String keyword, String region_id);
}
