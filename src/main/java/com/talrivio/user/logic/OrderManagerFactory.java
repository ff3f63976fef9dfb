/*
 * Builds an OrderManagerImp for a non-null context and returns its getInstance result. A null
 * context gives null.
 */
package com.talrivio.user.logic;

import android.content.Context;

import com.talrivio.user.com.ComFactory;
import com.talrivio.user.com.ComInterface;

public class OrderManagerFactory extends ComFactory {
	public static ComInterface createInterFace(Context context){
		ComInterface manager = null;
		
		if(context != null){
			manager = new OrderManagerImp(context).getInstance();
		}
		
		return manager;
	}
}
