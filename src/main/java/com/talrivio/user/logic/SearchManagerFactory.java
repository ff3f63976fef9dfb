/*
 * Returns null for a null context; otherwise it builds a SearchManagerImp and returns its shared
 * instance.
 */
package com.talrivio.user.logic;

import android.content.Context;

import com.talrivio.user.com.ComFactory;
import com.talrivio.user.com.ComInterface;

public class SearchManagerFactory extends ComFactory {

    public static ComInterface createInterFace(Context context) {
        return null == context ? null : new SearchManagerImp(context).getInstance();
    }

}
