/*
 * Strings are read with a fallback default, and commit returns whether the write to storage
 * succeeded.
 */
package com.talrivio.user.kvstorage;

import com.talrivio.user.com.ComInterface;

/**
 * Key-value store kept on the device across restarts.
 */
public interface IKvStorage extends ComInterface {

	String getString(String key, String defValue);

	void putString(String key, String value);

	boolean commit();
}
