/*
 * Base activity that reports each resume and pause to the Umeng analytics agent and plays slide
 * transitions when screens open and close. Each launch or exit override calls
 * overridePendingTransition right after starting or finishing, which is when it takes effect; the
 * boolean overloads let a subclass skip the animation. handleFilter turns a server error with code
 * 900 into a toast plus a login screen launch.
 */
package com.talrivio.user.activity;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.talrivio.user.R;
import com.talrivio.user.exception.ServerException;
import com.umeng.analytics.MobclickAgent;

/**
 * 友盟统计基类
 */
public class UMengActivity extends FragmentActivity {
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		animEnter();
	}
	
	public void startActivity(Intent intent, boolean anim) {
		super.startActivity(intent);
		if(anim){
			animEnter();
		}
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		animEnter();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		animExit();
	}
	
	protected void onBackPressed(boolean anim){
		super.onBackPressed();
		if(anim){
			animExit();
		}
	}
	
	protected void animExit() {
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	protected void animEnter() {
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	/**
	 * Calls finish before animExit because the transition override applies to the finish just
	 * made.
	 */
	protected void finish(boolean anim) {
		finish();
		if (anim)
			animExit();
	}
	
	/**
	 * 请求数据数返回错误；如果handle，返回true
	 */
	protected boolean handleFilter(Object result) {
		// 客户端错误：900未登录； 
        if (result != null && result instanceof ServerException) {
        	ServerException se = (ServerException) result;
        	// Only code 900 is handled here; anything else returns false so callers go on to their
        	// own error handling.
        	if(se.getCode() == 900){
        		Toast.makeText(getApplicationContext(), se.getMsg(), Toast.LENGTH_SHORT).show();
        		Intent intent = new Intent(this,LoginActivity.class);
        		intent.putExtra("title","为方便查看订单，请验证手机");
        		startActivity(intent);
        		return true;
        	}
        }
		return false;
	}

}
