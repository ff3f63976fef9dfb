/*
 * List adapter over mLiveAreaInfos that shows each LiveAreaInfo's area name in a
 * search_location_history_item row. getView inflates a row only when no recycled view is given and
 * keeps a HistoryViewHolder in its tag. Recycled rows reuse their TextView and are only rebound.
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
import java.util.List;

public class LocationHistoryAdapter extends BaseAdapter {

    private final Context mContext;
    private final LayoutInflater mInflater;

    /**
     * Public and filled directly by callers, who must call notifyDataSetChanged afterwards; it
     * starts empty, so getCount begins at 0.
     */
    public List<LiveAreaInfo> mLiveAreaInfos;

    public LocationHistoryAdapter(Context context) {
        this.mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mLiveAreaInfos = new ArrayList<LiveAreaInfo>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.search_location_history_item, null);
            HistoryViewHolder viewHolder = new HistoryViewHolder(convertView);
            convertView.setTag(viewHolder);
        }

        HistoryViewHolder viewHolder = (HistoryViewHolder) convertView.getTag();
        LiveAreaInfo liveAreaInfo = getItem(position);
        viewHolder.bindView(liveAreaInfo);

        return convertView;
    }


    @Override
    public int getCount() {
        return mLiveAreaInfos.size();
    }

    @Override
    public LiveAreaInfo getItem(int position) {
        return mLiveAreaInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    /**
     * Holds the row's location_name TextView so findViewById runs once per inflated row.
     */
    public class HistoryViewHolder {
        private final TextView tvHistory;

        public HistoryViewHolder(View itemView) {
            tvHistory = (TextView) itemView.findViewById(R.id.location_name);
        }

        public void bindView(LiveAreaInfo liveAreaInfo) {
            tvHistory.setText(liveAreaInfo.live_area_name);
        }
    }
}
