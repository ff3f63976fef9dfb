/*
 * Shows search results with the rows of GoodsInfoAdapter, using a search item layout and hiding
 * each row's class header and divider. Outside a shop it also hides the cart buttons and shows the
 * store each item comes from. getView lets the base class build or reuse the row, then adds its
 * own holder for the store views.
 */
package com.talrivio.user.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrivio.user.R;
import com.talrivio.user.model.GoodInfo;

import java.util.ArrayList;

public class GoodsSearchInfoAdapter extends GoodsInfoAdapter {
    private boolean mInStore; 
    public GoodsSearchInfoAdapter(Context context, boolean inStore) {
        super(context, new ArrayList<Object>());
        mInStore = inStore;
    }

    @Override
    protected View inflateLayout() {
        return View.inflate(mContext, R.layout.good_info_search_item, null);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // The row's own tag holds the base class's ViewBinder, so the store holder is kept on
        // goodInfoLayout's tag instead; it is made once per row view and reused when the row is
        // recycled.
        ViewBinder vb = (ViewBinder) view.getTag();
        ViewHolder viewHolder;
        Object vbTag = vb.goodInfoLayout.getTag();
        if (vbTag == null) {
            viewHolder = new ViewHolder(view);
            vb.goodInfoLayout.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) vbTag;
        }
        vb.goodClassLayout.setVisibility(View.GONE);
        vb.goodInfoDivider.setVisibility(View.GONE);
        // The cart controls are hidden but never shown again here; mInStore is fixed for the
        // adapter's life, so a recycled row never needs them back.
        if (!mInStore) {
            vb.addCart.setVisibility(View.GONE);
            vb.loseCart.setVisibility(View.GONE);
            vb.loseLayout.setVisibility(View.GONE);
        }
        GoodInfo item = (GoodInfo) getItem(position);
        viewHolder.bindView(item);
        return view;
    }
    
    class ViewHolder {
        private final View storeLayout;
        private final TextView storeName;

        public ViewHolder(View convertView) {
            storeLayout = convertView.findViewById(R.id.store_layout);
            storeName = (TextView) convertView.findViewById(R.id.store_name);
        }

        public void bindView(GoodInfo item) {
            storeLayout.setVisibility(mInStore ? View.GONE : View.VISIBLE);
            if (!mInStore) {
                storeName.setText("来自: " + item.store_name);
            }
        }
    }
}
