/*
 * Dropdown list of live-area suggestions shown under an anchor view. show() opens the popup if
 * needed and replaces its contents, and the adapter renders each entry's name. Tapping a row
 * closes the popup and passes that entry to the registered listener.
 */
package com.talrivio.user.Widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talrivio.user.R;
import com.talrivio.user.model.LiveAreaInfo;

import java.util.ArrayList;
import java.util.List;

public class LiveAreaSuggestPopuWindow {

    private PopupWindow mWin;
    private ListView mListView;
    private List<LiveAreaInfo> mDatas;
    private LiveAreaAdapter mAdapter;
    private OnSelectListener mListener;
    private Context mContext;

    public LiveAreaSuggestPopuWindow(Context context, int w) {
        mContext = context;
        mDatas = new ArrayList<LiveAreaInfo>();
        View content = View.inflate(mContext, R.layout.live_area_suggest_layout, null);
        // Width comes from the caller; height follows the list content.
        mWin = new PopupWindow(content, w, ViewGroup.LayoutParams.WRAP_CONTENT);
        mWin.setOutsideTouchable(true);
        // Not focusable, so the anchor view, such as a text field, keeps focus and input while the
        // suggestions update.
        mWin.setFocusable(false);
        mWin.setClippingEnabled(true);// 限制在屏幕范围内
        mWin.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        // A background is set so that, together with setOutsideTouchable, touches outside the
        // popup dismiss it.
        mWin.setBackgroundDrawable(new BitmapDrawable());

        mListView = (ListView)content.findViewById(R.id.list_view);
        mAdapter = new LiveAreaAdapter();
        mListView.setAdapter(mAdapter);
    }

    public void setOnSelectListener(OnSelectListener listener) {
        mListener = listener;
    }

    /**
     * Meant to be called repeatedly as suggestions change. The window is shown only once, then the
     * items are copied into the adapter's own list, so later changes to datas do not affect it;
     * datas must not be null.
     */
    public void show(View parent, List<LiveAreaInfo> datas) {
        if (!mWin.isShowing()) {
            mWin.showAsDropDown(parent);
        }
        mDatas.clear();
        mDatas.addAll(datas);
        mAdapter.notifyDataSetChanged();
    }

    public void dismiss() {
        if (mWin.isShowing()) {
            mWin.dismiss();
        }
    }

    public interface OnSelectListener {
        public void onSelect(LiveAreaInfo info);
    }

    class LiveAreaAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mDatas.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions give null rather than an exception.
            return mDatas.size() > 0 && position < mDatas.size() ? mDatas.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewBinder holder = null;
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.live_area_suggest_item, null);
                holder = new ViewBinder();
                holder.name = (TextView)convertView.findViewById(R.id.name);
                convertView.setTag(holder);

                // The click handler is attached once per new row view and reads the entry from the
                // R.id.name tag, which each bind below overwrites, so a recycled row reports the
                // entry it currently shows.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mWin.dismiss();
                        if(mListener != null){
                            mListener.onSelect((LiveAreaInfo)v.getTag(R.id.name));
                        }
                    }
                });
            } else {
                holder = (ViewBinder) convertView.getTag();
            }

            LiveAreaInfo info = mDatas.get(position);
            holder.name.setText(info.live_area_name);
            convertView.setTag(R.id.name, info);
            return convertView;
        }

        class ViewBinder {
            public TextView name;
        }

    }
}
