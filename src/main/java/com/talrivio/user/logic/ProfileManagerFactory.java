/*
 * Builds a ProfileManagerImp for a non-null context and returns its getInstance result. A null
 * context gives null.
 */
package com.talrivio.user.logic;

import android.content.Context;

import com.talrivio.user.com.ComFactory;
import com.talrivio.user.com.ComInterface;

public class ProfileManagerFactory extends ComFactory {
	
	public static ComInterface createInterface(Context ctx) { 
		ComInterface pmi = null;
		
		if (ctx != null) {
			ProfileManagerImp imp = new ProfileManagerImp(ctx);
			pmi = imp.getInstance();
		}
		
		return pmi;
	}
}
