// Stand-in for the Getui push SDK: initialize does nothing, feedback is always accepted.
// Messages reach push.PushReceiver through the broadcast the push service would send.
package com.igexin.sdk;

import android.content.Context;

public class PushManager {

	private static final PushManager sInstance = new PushManager();

	public static PushManager getInstance() {
		return sInstance;
	}

	/**
	 * Empty here, unlike Getui's initialize, which starts the push service.
	 */
	public void initialize(Context context) {
	}

	public boolean sendFeedbackMessage(Context context, String taskId, String messageId, int actionId) {
		return true;
	}
}
