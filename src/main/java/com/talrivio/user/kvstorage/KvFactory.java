/*
 * Returns null for a null context, otherwise KvStorage's single shared instance, created on first
 * use or after release.
 */
package com.talrivio.user.kvstorage;

import android.content.Context;

import com.talrivio.user.com.ComFactory;
import com.talrivio.user.com.ComInterface;

public class KvFactory extends ComFactory {

	public static ComInterface createInterface(Context context) {
		return null == context ? null : new KvStorage(context).getInstance();
	}
}
