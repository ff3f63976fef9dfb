// Stand-in for the Umeng analytics SDK: the page and session calls do nothing; the online config
// params are held here (none by default) and a test puts one with setConfigParam.
package com.umeng.analytics;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

public class MobclickAgent {

	private static final ConcurrentHashMap<String, String> sConfigParams = new ConcurrentHashMap<String, String>();

	/**
	 * Fetches nothing, unlike Umeng's, which downloads the online params; only setConfigParam
	 * fills them here.
	 */
	public static void updateOnlineConfig(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onPageStart(String pageName) {
	}

	public static void onPageEnd(String pageName) {
	}

	/**
	 * The held value of an online param, or "" when none is held.
	 */
	public static String getConfigParams(Context context, String key) {
		String value = sConfigParams.get(key);
		return value == null ? "" : value;
	}

	/**
	 * Holds an online param as if the server had sent it; a null value removes it.
	 */
	public static void setConfigParam(String key, String value) {
		if (value == null) {
			sConfigParams.remove(key);
		} else {
			sConfigParams.put(key, value);
		}
	}
}
