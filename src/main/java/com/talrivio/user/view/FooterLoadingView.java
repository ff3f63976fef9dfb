/*
 * Holds the two footer parts that a list switches between while it pages.
 */
package com.talrivio.user.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.talrivio.user.R;

/**
 * The paging footer of a list: the loading part while a page loads, the reload part after a page
 * failed.
 */
public class FooterLoadingView extends LinearLayout {

	public View mLoadingLayout;
	public View mReloadView;

	public FooterLoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		// The children exist only after inflation ends, so both fields stay null until this runs.
		super.onFinishInflate();
		mLoadingLayout = findViewById(R.id.footer_loading_layout);
		mReloadView = findViewById(R.id.footer_reload_view);
	}
}
