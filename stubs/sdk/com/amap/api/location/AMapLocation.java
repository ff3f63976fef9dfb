// Stand-in for the AMap location SDK: a position with the outcome of its request. A found
// position copies an Android Location (its extras may carry a "poiName"); a failed request has a
// non-zero error code and no position.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

	private final AMapLocException mException;

	public AMapLocation(Location location) {
		super(location);
		mException = new AMapLocException(0, "success");
	}

	public AMapLocation(String provider, AMapLocException exception) {
		super(provider);
		mException = exception;
	}

	public AMapLocException getAMapException() {
		return mException;
	}

	public String getPoiName() {
		return getExtras() == null ? "" : getExtras().getString("poiName", "");
	}
}
