/*
 * Holds the context and the page Handler that every controller needs.
 */
package com.talrivio.user.view;

import android.content.Context;
import android.os.Handler;

/**
 * Base of the controllers: they ask the managers and tell the page through its Handler.
 */
public class LogicController {

	protected Context mContext;

	/**
	 * Anything posted here runs on the thread of the Looper the page's Handler uses.
	 */
	protected Handler mUiHandler;

	public LogicController(Context context, Handler uiHandler) {
		mContext = context;
		mUiHandler = uiHandler;
	}
}
