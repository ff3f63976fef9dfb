/*
 * Static helpers for reading HTTP reply bodies, device and package facts, money formatting, hiding
 * the keyboard, and storing Java-serialized objects in private files. None of them keeps state.
 * Failures in the package and file helpers are logged and turned into defaults (0, "", null or
 * false) instead of being thrown.
 */
package com.talrivio.user.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.talrivio.user.GlobalConstants;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class Utils {

	/**
	 * The reply's body as text; a gzip body (the requests ask for one) is unpacked.
	 */
	public static String getContent(HttpResponse response) throws Exception {
		InputStream in = response.getEntity().getContent();
		Header encoding = response.getFirstHeader("Content-Encoding");
		// The check ignores case and matches any value containing gzip, so "GZIP" qualifies too.
		if (encoding != null && encoding.getValue().toLowerCase().contains("gzip")) {
			in = new GZIPInputStream(in);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		// Copies in 4096-byte chunks until read returns -1 at the end of the stream.
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		in.close();
		// The bytes are decoded as a whole after reading, so a multi-byte character split across
		// chunks stays intact.
		String content = out.toString(GlobalConstants.ENCODING);
		LogUtil.d("Server", content);
		return content;
	}

	public static String getUniqueCode(Context context) {
		// ANDROID_ID can be null, and getString turns that into "".
		return getString(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID), "");
	}

	public static int getSystemVersion(Context context) {
		return Build.VERSION.SDK_INT;
	}

	public static String getSystemVersionName(Context context) {
		return Build.VERSION.RELEASE;
	}

	public static int getVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	public static String getVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? "" : info.versionName;
	}

	/**
	 * Flags 0 ask only for the basic fields, which is enough for versionCode and versionName.
	 */
	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			LogUtil.d(e.toString());
			return null;
		}
	}

	public static String getModel(Context context) {
		return Build.MODEL;
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * The device's model, system and screen, logged and returned.
	 */
	public static String getDeviceInfo(Activity activity) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		// The result reads as the model, then "android", the release, width*height and "density"
		// with the density.
		String info = getModel(activity) + " android " + getSystemVersionName(activity) + " " + dm.widthPixels + "*"
				+ dm.heightPixels + " density " + dm.density;
		LogUtil.d(info);
		return info;
	}

	/**
	 * Money as shown: at most two decimals, e.g. 7.5 gives "7.5" and 20 gives "20".
	 */
	public static String formatDecimal(double value) {
		// The pattern keeps at least one integer digit, so 0.5 gives "0.5". DecimalFormat rounds
		// half to even by default, so 1.125 gives "1.12".
		return new DecimalFormat("0.##").format(value);
	}

	public static String getString(String value, String defValue) {
		return value == null ? defValue : value;
	}

	public static void hideInputMethod(Activity activity) {
		View view = activity.getCurrentFocus();
		// Without a focused view there is no window token, so nothing is hidden.
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Writes the object to a private file of the app; true when written.
	 */
	public static boolean saveOjbToFile(Context context, String fileName, Object obj) {
		try {
			// MODE_PRIVATE replaces any earlier file of that name. obj and everything it refers to
			// must be Serializable, or writeObject throws and false is returned.
			ObjectOutputStream oos = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
			oos.writeObject(obj);
			oos.close();
			return true;
		} catch (Exception e) {
			LogUtil.d(e.toString());
			return false;
		}
	}

	/**
	 * The object written by saveOjbToFile, or null when there is none.
	 */
	public static Object getOjbFromFile(Context context, String fileName) {
		try {
			// A missing file, unreadable data or a class that no longer matches all give null, the
			// same as a stored null.
			ObjectInputStream ois = new ObjectInputStream(context.openFileInput(fileName));
			Object obj = ois.readObject();
			ois.close();
			return obj;
		} catch (Exception e) {
			LogUtil.d(e.toString());
			return null;
		}
	}
}
