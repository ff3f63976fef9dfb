/*
 * Backs a voucher list in which at most one voucher can be ticked at a time, or none. Callers fill
 * the public mVoucherList directly, and getView binds each row from it, coloring usable and
 * unusable vouchers differently. The row checkbox carries its position and its Voucher as tags,
 * and its click handler toggles mCurSelected, redraws the list and tells the listener which
 * voucher is now chosen (null when cleared). setmSelected lets a caller preselect a position
 * before the list is drawn.
 */
package com.talrivio.user.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.talrivio.user.R;
import com.talrivio.user.model.Voucher;
import com.talrivio.user.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class VoucherAdapter extends BaseAdapter {
	/**
	 * Index of the ticked row, -1 meaning none; every row's checkbox state is derived from it on
	 * each bind.
	 */
	private int mCurSelected = -1;
	private final Context mContext;
	private final LayoutInflater mInflater;
	private OnVoucherSelectedListener mLisener;
	/**
	 * Fixed at construction and applied only when a row is inflated, so recycled rows keep the
	 * right visibility.
	 */
	private boolean showSelectBtn;
	public List<Voucher> mVoucherList = new ArrayList<Voucher>();

	public VoucherAdapter(Context context) {
		this(context, false);
	}
	
	public VoucherAdapter(Context context, boolean _showSelectBtn) {
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		showSelectBtn = _showSelectBtn;
	}
	
	public void setmSelected(int selected) {
		this.mCurSelected = selected;
	}

	public void setOnVoucherSelectedLisener(OnVoucherSelectedListener lisener) {
		this.mLisener = lisener;
	}

	public interface OnVoucherSelectedListener {
		void onVoucherSelected(Voucher voucher);
	}

	@Override
	public int getCount() {
		return mVoucherList.size();
	}

	/**
	 * Returns null for an empty list or for a position at or past its end.
	 */
	@Override
	public Object getItem(int position) {
		return mVoucherList.size() > 0 && position < mVoucherList.size() ? mVoucherList
				.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewBinder binder = null;
		if (view == null) {
			binder = new ViewBinder();
			view = mInflater.inflate(R.layout.discount_item, null);
			binder.parent = view.findViewById(R.id.parent_layout);
			binder.money = (TextView) view.findViewById(R.id.money);
			binder.state = (TextView) view.findViewById(R.id.state);
			binder.title = (TextView) view.findViewById(R.id.discount_title);
			binder.desc = (TextView) view.findViewById(R.id.discount_activity);
			binder.period = (TextView) view.findViewById(R.id.discount_period);
			binder.unit = (TextView) view.findViewById(R.id.label_unit);
			binder.check = (CheckBox) view.findViewById(R.id.voucher_check);
			view.setTag(binder);
			
			if (showSelectBtn) {
				binder.check.setVisibility(View.VISIBLE);
			}
			else {
				binder.check.setVisibility(View.INVISIBLE);
			}
			
		} else {
			binder = (ViewBinder) view.getTag();
		}
		// Every field below is set on each bind because a recycled row still shows the previous
		// voucher's text and colors.
		binder.voucher = mVoucherList.get(position);
		binder.money.setText(Utils.formatDecimal(binder.voucher.voucher_price));
		binder.title.setText(binder.voucher.voucher_title);
		bindText(binder.desc, binder.voucher.voucher_desc);
		binder.period.setText("有效期至 " + binder.voucher.voucher_end_date);

		if (binder.voucher.canUse()) {
			binder.parent.setBackgroundResource(R.drawable.box_discount);
			binder.title.setTextColor(Color.parseColor("#00C591"));
			binder.money.setTextColor(Color.parseColor("#00C591"));
			binder.unit.setTextColor(Color.parseColor("#00C591"));
			binder.state.setTextColor(Color.parseColor("#666666"));
			binder.check.setEnabled(true);
		} else {
			binder.parent
					.setBackgroundResource(R.drawable.box_discount_disable);
			binder.title.setTextColor(Color.parseColor("#cccccc"));
			binder.money.setTextColor(Color.parseColor("#cccccc"));
			binder.unit.setTextColor(Color.parseColor("#cccccc"));
			binder.state.setTextColor(Color.parseColor("#999999"));
			// An unusable voucher is shown unticked and cannot be clicked, so it cannot become the
			// selection from this row.
			binder.check.setChecked(false);
			binder.check.setEnabled(false);
		}
		binder.state.setText(getVoucherStatusText(binder.voucher));
		// The position is read back in the click handler; the voucher is stored under a separate
		// key so both tags fit on one view.
		binder.check.setTag(position);
		binder.check.setTag(R.id.voucher_check, binder.voucher);
		binder.check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();
				// A tap on a new row selects it, and a second tap on the same row clears it. For
				// example, with row 2 selected, tapping 4 gives mCurSelected = 4 and reports
				// voucher 4, while tapping 2 gives -1 and reports null.
				if (mCurSelected != position) {
					mCurSelected = position;
					// Redrawing is what unticks the previously selected row, since each row's
					// check state is recomputed from mCurSelected below.
					notifyDataSetChanged();
					if (mLisener != null)
						mLisener.onVoucherSelected((Voucher) v
								.getTag(R.id.voucher_check));
				} else {
					mCurSelected = -1;
					notifyDataSetChanged();
					if (mLisener != null)
						mLisener.onVoucherSelected(null);
				}
			}
		});
		// Set after the listener is attached so the recycled checkbox shows only the current
		// selection.
		if (mCurSelected == position) {
			binder.check.setChecked(true);
		} else {
			binder.check.setChecked(false);
		}
		return view;
	}

	class ViewBinder {
		public Voucher voucher;
		public View parent;
		public TextView money;
		public TextView state;
		public TextView desc;
		public TextView title;
		public TextView period;
		public TextView unit;
		public CheckBox check;
	}

	/**
	 * Maps voucher_state 1 to 4 to their labels; any other value gets the same label as state 1.
	 */
	private String getVoucherStatusText(Voucher voucher) {

		String status = null;

		switch (voucher.voucher_state) {

		case 1:
			status = "未使用";
			break;
		case 2:
			status = "已过期";
			break;
		case 3:
			status = "已使用";
			break;
		case 4:
			status = "已回收";
			break;
		default:
			status = "未使用";
			break;
		}
		return status;

	}

	/**
	 * Visibility is set in both branches because recycled rows may have been hidden for an earlier
	 * voucher with no description.
	 */
	private void bindText(TextView view, String text) {
		if (TextUtils.isEmpty(text)) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
			view.setText(text);
		}
	}

}
