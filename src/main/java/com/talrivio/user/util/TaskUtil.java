/*
 * Appends the parameters shared by API requests to a caller's list: a fixed "from" of "2", device
 * id, OS and app version codes, screen density and, on request, the stored token. The public
 * overload calls the private one first, so the token always comes after the device fields.
 */
package com.talrivio.user.util;

import android.content.Context;
import android.util.DisplayMetrics;

import com.talrivio.user.kvstorage.IKvStorage;
import com.talrivio.user.kvstorage.KvFactory;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TaskUtil {
	/**
	 * -1 marks the density as not yet read; the first call caches the display density for all
	 * later calls.
	 */
	private static float density = -1;
	
	private static void addCommonParam(Context context, List<NameValuePair> list) {
		list.add(new BasicNameValuePair("from", "2"));		
		list.add(new BasicNameValuePair("device_id", Utils.getUniqueCode(context)));
		list.add(new BasicNameValuePair("os_vercode", Utils.getSystemVersion(context) + ""));
		list.add(new BasicNameValuePair("app_vercode", String.valueOf(Utils.getVersionCode(context))));
			
		if (density < 0) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            density = dm.density;
        }
		list.add(new BasicNameValuePair("density", String.valueOf(density)));
	}
	
	public static void addCommonParam(Context context, List<NameValuePair> list, boolean needToken) {
		addCommonParam(context, list);
		if (needToken) {
			IKvStorage kvStorage = (IKvStorage) KvFactory.createInterface(context);		
			
			// A token never saved is sent as "".
			String strToken = kvStorage.getString("token", "");
			list.add(new BasicNameValuePair("token", strToken));
		}
	}
}
