/*
 * d and i log under the tag "talrivio" unless given another one. Prefixing "" turns a null message
 * into the text "null" rather than passing null to Log.
 */
package com.talrivio.user.util;

import android.util.Log;

import com.talrivio.user.GlobalConstants;

/**
 * Logging behind the GlobalConstants.LOGABLE switch.
 */
public class LogUtil {

	private static final String TAG = "talrivio";

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		if (GlobalConstants.LOGABLE) {
			Log.d(tag, "" + msg);
		}
	}

	public static void i(String msg) {
		i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		if (GlobalConstants.LOGABLE) {
			Log.i(tag, "" + msg);
		}
	}
}
