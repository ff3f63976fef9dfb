/*
 * Returns null for a null context; otherwise the ComInterface returned by getInstance of a new
 * LocationManagerImp.
 */
package com.talrivio.user.logic;

import android.content.Context;

import com.talrivio.user.com.ComFactory;
import com.talrivio.user.com.ComInterface;

public class LocationManagerFactory extends ComFactory {

	public static ComInterface createInterface(Context context) {
		return null == context ? null : new LocationManagerImp(context).getInstance();
	}
}
