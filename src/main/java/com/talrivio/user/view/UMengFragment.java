/*
 * Base Fragment that reports each screen to the Umeng analytics agent, using the subclass's simple
 * class name from onResume to onPause. It registers a receiver for the login and logout broadcasts
 * with the host Activity in onAttach and unregisters it in onDestroy, turning those broadcasts
 * into the onUserLogin and onUserLogout hooks. It also applies a slide transition to the
 * activities it starts, and handleFilter lets subclasses send server error code 900 to the login
 * screen.
 */
package com.talrivio.user.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.talrivio.user.R;
import com.talrivio.user.activity.LoginActivity;
import com.talrivio.user.exception.ServerException;
import com.umeng.analytics.MobclickAgent;

public class UMengFragment extends Fragment {
	private Activity _activity;
	private LoginBroadcastReceiver _receiver;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		_activity = activity;
		_receiver = new LoginBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(LoginBroadcastReceiver.ACTION_USER_LOGIN);
		filter.addAction(LoginBroadcastReceiver.ACTION_USER_LOGOUT);
		// The receiver is registered on the Activity, so the later unregistering must use the same
		// Activity, which _activity holds.
		activity.registerReceiver(_receiver, filter);
	}

	@Override
	public void onResume() {
		super.onResume();

		// getClass gives the runtime subclass, so each concrete fragment is reported under its own
		// name.
		String cname = this.getClass().getSimpleName();
		MobclickAgent.onPageStart(cname);
	}

	@Override
	public void onPause() {
		super.onPause();

		String cname = this.getClass().getSimpleName();
		MobclickAgent.onPageEnd(cname);
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		_activity.overridePendingTransition(R.anim.slide_in_right,
				R.anim.slide_out_left);
	}

	@Override
	public void startActivityForResult(Intent intent, int request) {
		super.startActivityForResult(intent, request);
		if (_activity != null) {
			_activity.overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (_activity != null) {
			_activity.unregisterReceiver(_receiver);
		}
	}

	/**
	 * Hook for subclasses, run on the main thread when the login broadcast arrives; empty by
	 * default.
	 */
	protected void onUserLogin() {

	}

	protected void onUserLogout() {

	}

	/**
	 * Returns true only when reason is a ServerException with code 900, after showing its message
	 * and opening LoginActivity. Null or any other error returns false so the caller handles it.
	 */
	protected boolean handleFilter(Object reason) {

		if (reason != null && reason instanceof ServerException) {
			ServerException se = (ServerException) reason;
			// 900: 登录验证失败
			if (se.getCode() == 900) {
				Toast.makeText(getActivity(), se.getMsg(), Toast.LENGTH_SHORT)
						.show();
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				intent.putExtra("title", "为方便查看订单，请验证手机");
				startActivity(intent);
				return true;
			}
		}

		return false;
	}

	/**
	 * Inner, non-static class so that onReceive can call this fragment's overridable hooks.
	 */
	public class LoginBroadcastReceiver extends BroadcastReceiver {
		public final static String ACTION_USER_LOGIN = "user_login_action";
		public final static String ACTION_USER_LOGOUT = "user_logout_action";

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_USER_LOGIN.equals(action)) {
				onUserLogin();
			} else if (ACTION_USER_LOGOUT.equals(action)) {
				System.out.println("=====收到登出广播....");
				onUserLogout();
			}
		}
	}
}
