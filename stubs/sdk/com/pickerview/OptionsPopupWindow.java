// Stand-in for the option picker library (not served anywhere): a PopupWindow with a confirm
// button over one NumberPicker per level (two levels; with linkage the second level lists the
// options of the first's choice). Confirm reports the chosen indices to the listener.
package com.pickerview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import java.util.ArrayList;

public class OptionsPopupWindow extends PopupWindow {

	public interface OnOptionsSelectListener {
		void onOptionsSelect(int options1, int option2, int options3);
	}

	private final NumberPicker mPicker1;
	private final NumberPicker mPicker2;
	private ArrayList<String> mOptions1 = new ArrayList<String>();
	private ArrayList<ArrayList<String>> mOptions2 = new ArrayList<ArrayList<String>>();
	private boolean mLinkage;
	private OnOptionsSelectListener mListener;

	public OptionsPopupWindow(Context context) {
		super(context);

		Button confirm = new Button(context);
		confirm.setText("确定");
		confirm.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				confirm();
			}
		});

		mPicker1 = new NumberPicker(context);
		mPicker2 = new NumberPicker(context);
		mPicker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				fill(mPicker2, secondLevel(newVal), 0);
			}
		});

		LinearLayout pickers = new LinearLayout(context);
		pickers.setOrientation(LinearLayout.HORIZONTAL);
		pickers.addView(mPicker1, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		pickers.addView(mPicker2, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		confirmParams.gravity = Gravity.END;
		root.addView(confirm, confirmParams);
		root.addView(pickers, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(root);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		setFocusable(true);
		setOutsideTouchable(true);
	}

	public void setPicker(ArrayList<String> options1Items, ArrayList<ArrayList<String>> options2Items,
			boolean linkage) {
		mOptions1 = options1Items != null ? options1Items : new ArrayList<String>();
		mOptions2 = options2Items != null ? options2Items : new ArrayList<ArrayList<String>>();
		mLinkage = linkage;
		setSelectOptions(0, 0);
	}

	public void setSelectOptions(int option1, int option2) {
		fill(mPicker1, mOptions1, option1);
		fill(mPicker2, secondLevel(mPicker1.getValue()), option2);
	}

	public void setOnoptionsSelectListener(OnOptionsSelectListener listener) {
		mListener = listener;
	}

	private ArrayList<String> secondLevel(int option1) {
		int index = mLinkage ? option1 : 0;
		if (index < 0 || index >= mOptions2.size() || mOptions2.get(index) == null) {
			return new ArrayList<String>();
		}
		return mOptions2.get(index);
	}

	private static void fill(NumberPicker picker, ArrayList<String> items, int selected) {
		picker.setDisplayedValues(null);
		picker.setMinValue(0);
		if (items.isEmpty()) {
			picker.setMaxValue(0);
			picker.setDisplayedValues(new String[] {""});
		} else {
			picker.setMaxValue(items.size() - 1);
			picker.setDisplayedValues(items.toArray(new String[items.size()]));
		}
		picker.setValue(Math.max(0, Math.min(selected, items.size() - 1)));
	}

	/**
	 * Reports only a choice that exists at every level.
	 */
	private void confirm() {
		dismiss();
		int option1 = mPicker1.getValue();
		ArrayList<String> second = secondLevel(option1);
		int option2 = Math.min(mPicker2.getValue(), second.size() - 1);
		if (mListener != null && option1 < mOptions1.size() && option2 >= 0) {
			// The third index is always 0, because only two levels exist here; the picker
			// library's three-level setPicker reports a real third choice.
			mListener.onOptionsSelect(option1, option2, 0);
		}
	}
}
