/*
 * Returns null for a null context; otherwise it builds a ShopManagerImp and returns its
 * getInstance result.
 */
package com.talrivio.user.logic;

import android.content.Context;

import com.talrivio.user.com.ComFactory;
import com.talrivio.user.com.ComInterface;

public class ShopManagerFactory extends ComFactory {

    public static ComInterface createInterface(Context context) {
        return null == context ? null : new ShopManagerImp(context).getInstance();
    }
}
