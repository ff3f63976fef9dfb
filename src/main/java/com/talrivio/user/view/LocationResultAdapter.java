/*
 * Lists live-area search results. Callers fill the public mLiveAreaInfos list, which starts empty.
 * The adapter reports its size and items to the list view. For each row it inflates a new view or
 * reuses a recycled one, then binds the area name and location through a holder kept in the row's
 * tag.
 */
package com.talrivio.user.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talrivio.user.R;
import com.talrivio.user.model.LiveAreaInfo;

import java.util.ArrayList;

public class LocationResultAdapter extends BaseAdapter {
	/**
	 * Backing data read directly by getCount, getItem and getView, so its contents decide which
	 * rows exist.
	 */
	public ArrayList<LiveAreaInfo> mLiveAreaInfos;

	/**
	 * Caches the row's two text views so findViewById runs only once per inflated row.
	 */
	public class SearchViewHolder {

		private final TextView tvLocationName;

		private final TextView tvLocationRoad;

		/**
		 * 构造方法
		 * 
		 * @param baseView
		 */
		public SearchViewHolder(View baseView) {
			tvLocationName = (TextView) baseView.findViewById(R.id.location_name);
			tvLocationRoad = (TextView) baseView.findViewById(R.id.location_road);
		}

		public void bindView(LiveAreaInfo liveAreaInfo) {
			tvLocationName.setText(liveAreaInfo.live_area_name);
			// Joins region and city with a comma, e.g. region "A" and city "B" show as "A,B".
			tvLocationRoad.setText(liveAreaInfo.region_name + "," + liveAreaInfo.city_name);
		}
	}

	private final LayoutInflater mInflater;

	private final Context mContext;

	/**
	 * 构造方法
	 * 
	 * @param context
	 */
	public LocationResultAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLiveAreaInfos = new ArrayList<LiveAreaInfo>();
	}

	@Override
	public int getCount() {
		return mLiveAreaInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return mLiveAreaInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever items are added to or removed
		// from the list.
		return position;
	}

	@Override
	public View getView(int position, View converView, ViewGroup parent) {
		View viewGroup = converView;
		SearchViewHolder viewHolder = null;
		// Only a fresh row is inflated and given a new holder in its tag; a recycled row already
		// carries one, and the tag read below serves both cases.
		if (converView == null) {
			viewGroup = mInflater.inflate(R.layout.search_location_item, null);
			viewHolder = new SearchViewHolder(viewGroup);
			viewGroup.setTag(viewHolder);
		}
		viewHolder = (SearchViewHolder) viewGroup.getTag();
		LiveAreaInfo liveAreaInfo = (LiveAreaInfo) getItem(position);
		viewHolder.bindView(liveAreaInfo);

		return viewGroup;
	}
}
