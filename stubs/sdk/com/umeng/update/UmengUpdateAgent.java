// Stand-in for the Umeng update SDK: there is no update server, so a check answers "no update"
// to the update listener. When the app has set a dialog listener (it forces an update of its own
// accord), forceUpdate shows a plain dialog and reports the pressed button to that listener.
// Answers are posted on the main looper, so listeners set right after forceUpdate are heard.
package com.umeng.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {

	private static final int STATUS_NO_UPDATE = 1;
	private static final int STATUS_UPDATE = 5;
	private static final int STATUS_CANCEL = 6;

	private static UmengUpdateListener sUpdateListener;
	private static UmengDialogButtonListener sDialogListener;

	/**
	 * Back to the defaults: no listeners.
	 */
	public static void setDefault() {
		sUpdateListener = null;
		sDialogListener = null;
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		sUpdateListener = listener;
	}

	public static void setDialogListener(UmengDialogButtonListener listener) {
		sDialogListener = listener;
	}

	/**
	 * Sends no request, where Umeng's forceUpdate asks its update server; the answer is posted on
	 * the main looper with no network involved.
	 */
	public static void forceUpdate(final Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (sUpdateListener != null) {
					sUpdateListener.onUpdateReturned(STATUS_NO_UPDATE, new UpdateResponse(false));
				}
				if (sDialogListener != null) {
					showUpdateDialog(context);
				}
			}
		});
	}

	private static void showUpdateDialog(Context context) {
		if (!(context instanceof Activity) || ((Activity) context).isFinishing()
				|| ((Activity) context).isDestroyed()) {
			return;
		}
		DialogInterface.OnClickListener onButton = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (sDialogListener != null) {
					sDialogListener.onClick(which == DialogInterface.BUTTON_POSITIVE
							? STATUS_UPDATE : STATUS_CANCEL);
				}
			}
		};
		new AlertDialog.Builder(context)
				.setTitle("发现新版本")
				.setMessage("请更新到最新版本")
				.setPositiveButton("更新", onButton)
				.setNegativeButton("取消", onButton)
				.setCancelable(false)
				.show();
	}
}
