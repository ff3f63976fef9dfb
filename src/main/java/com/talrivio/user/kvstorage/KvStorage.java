/*
 * Keeps one KvStorage at a time in the static mInstance. The constructor fills in mPreferences and
 * registers itself only when no instance is held, so a later construction leaves its own object
 * unset and getInstance hands back the first one. release clears the slot, so the next
 * construction becomes the instance.
 */
package com.talrivio.user.kvstorage;

import android.content.Context;
import android.content.SharedPreferences;

import com.talrivio.user.com.ComInterface;

/**
 * IKvStorage on the app's shared preferences. A value put is read back at once; commit writes
 * what has been put to the device.
 */
public class KvStorage implements IKvStorage {

	private static final String PREFERENCES_NAME = "kvstorage";

	private static KvStorage mInstance = null;

	private SharedPreferences mPreferences;

	KvStorage(Context context) {
		synchronized (KvStorage.class) {
			if (null == mInstance) {
				mPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME,
						Context.MODE_PRIVATE);
				mInstance = this;
			}
		}
	}

	@Override
	public String getString(String key, String defValue) {
		return mPreferences.getString(key, defValue);
	}

	@Override
	public void putString(String key, String value) {
		mPreferences.edit().putString(key, value).apply();
	}

	@Override
	public boolean commit() {
		return mPreferences.edit().commit();
	}

	@Override
	public void release() {
		mInstance = null;
	}

	@Override
	public ComInterface getInstance() {
		return mInstance;
	}
}
