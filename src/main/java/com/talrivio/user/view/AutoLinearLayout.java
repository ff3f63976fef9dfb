/*
 * Lays children out as a normal horizontal LinearLayout, then removes children from the end while
 * their estimated total width exceeds the view's measured width. It requests another layout pass
 * only when at least one child was removed.
 */
package com.talrivio.user.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class AutoLinearLayout extends LinearLayout {
	@TargetApi(11)
	public AutoLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AutoLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoLinearLayout(Context context) {
		super(context);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (getChildCount() > 0) {
			boolean dirty = false;
			// Drop trailing children until the rest fit into the measured width
			while (getChildCount() > 0 && getChildMeasureWidth() > getMeasuredWidth()) {
				removeViewAt(getChildCount() - 1);
				dirty = true;
			}
			if (dirty) {
				requestLayout();
			}
		}

	}

	/**
	 * Estimates the row width as every child's left and right margins plus the first child's
	 * measured width times the child count. For example, three children with the first 100 wide
	 * and margins of 10 on each side give 60 + 300 = 360. It needs at least one child.
	 */
	private int getChildMeasureWidth() {
		int count = getChildCount();
		int width = 0;
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
			width += lp.leftMargin + lp.rightMargin;
		}
		return width + getChildAt(0).getMeasuredWidth() * getChildCount();
	}
}
