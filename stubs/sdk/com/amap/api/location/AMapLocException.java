// Stand-in for the AMap location SDK: the outcome of a location request; error code 0 means a
// position was found.
package com.amap.api.location;

public class AMapLocException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int mErrorCode;

	public AMapLocException(int errorCode, String message) {
		super(message);
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
