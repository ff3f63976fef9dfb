/*
 * Binds each Order in a list shared with its owner to a row showing time, state, total, item
 * count, up to four goods thumbnails and, for STATE_SENDED orders whose evaluation_state is not
 * "1", a comment button. The owner changes the list and calls notifyDataSetChanged. Rows are
 * recycled through a ViewBinder holder stored as the view's default tag, while the bound Order
 * goes under the R.id.order_item key for click handlers to read. Because recycled rows keep their
 * old state, getView resets the button panel and the thumbnail strip on every bind.
 */
package com.talrivio.user.view;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrivio.user.R;
import com.talrivio.user.activity.OrderCommentActivity;
import com.talrivio.user.model.Order;
import com.talrivio.user.util.ImageURLUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.List;

public class OrderListAdapter extends BaseAdapter {
    private Context mContext;
    private List<Order> mData;
    /**
     * One options object shared by all thumbnails: a placeholder while loading or for an empty
     * URL, memory and disk caching, and exact scaling.
     */
    private DisplayImageOptions mImageLoaderOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.shop_default).showImageForEmptyUri(R.drawable.shop_default)
            .cacheInMemory(true).cacheOnDisk(true).displayer(new SimpleBitmapDisplayer())
            .imageScaleType(ImageScaleType.EXACTLY).build();

    public OrderListAdapter(Context context, List<Order> data) {
        mContext = context;
        // Stores the caller's list reference, so the owner's later changes appear after
        // notifyDataSetChanged.
        mData = data;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null when the list is empty or the position is past its end.
        return mData.size() > 0 && position < mData.size() ? mData.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so an id follows the position rather than the order
        // when the list changes.
        return position;
    }

    /**
     * Holds the row's child views so that recycled rows skip findViewById.
     */
    class ViewBinder {
        public TextView time;
        public TextView state;
        public TextView total;
        public TextView goodsNum;
        public TextView again;
        public TextView comment;
        public LinearLayout imageLayout;
        public View btnLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewBinder holder = null;
        // A null convertView means a fresh row: inflate it and look up its children once;
        // otherwise reuse the stored holder.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.order_list_item, null);
            holder = new ViewBinder();
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.state = (TextView) convertView.findViewById(R.id.state);
            holder.total = (TextView) convertView.findViewById(R.id.total);
            holder.goodsNum = (TextView) convertView.findViewById(R.id.goods_num);
            holder.again = (TextView) convertView.findViewById(R.id.again);
            holder.comment = (TextView) convertView.findViewById(R.id.comment);

            holder.imageLayout = (LinearLayout) convertView.findViewById(R.id.image_layout);
            holder.btnLayout = convertView.findViewById(R.id.btn_layout);
            convertView.setTag(holder);
        } else {
            holder = (ViewBinder) convertView.getTag();
        }
        Order order = mData.get(position);
        // Keyed tag read by OrderFragment's item click; it is set on every bind so a recycled row
        // points at its new order.
        convertView.setTag(R.id.order_item, order);
        holder.time.setText(order.add_time);
        holder.total.setText("¥ " + order.order_amount);
        holder.goodsNum.setText("共" + order.goods_list.size() + "件商品");
        // The comment listener reads order_sn from this tag when clicked, so it always uses the
        // row's current order.
        holder.comment.setTag(order.order_sn);
        holder.state.setText(order.state_desc);
        // Only STATE_SENDED can show the comment button, and only while evaluation_state is not "1".
        // Any other state hides it, also on a recycled row that showed it.
        switch (order.order_state) {
            case Order.STATE_CANCEL:
                holder.btnLayout.setVisibility(View.GONE);
                break;
            case Order.STATE_UNCONFIRMED:
                holder.btnLayout.setVisibility(View.GONE);
                break;
            case Order.STATE_CONFIRMED:
                holder.btnLayout.setVisibility(View.GONE);
                break;
            case Order.STATE_SENDING:
                holder.btnLayout.setVisibility(View.GONE);
                break;
            case Order.STATE_SENDED:
                if ("1".equals(order.evaluation_state)) {
                    holder.btnLayout.setVisibility(View.GONE);
                } else {
                    holder.btnLayout.setVisibility(View.VISIBLE);
                    // FLAG_ACTIVITY_NEW_TASK lets the start succeed when mContext is not an
                    // Activity.
                    holder.comment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String orderSn = (String) v.getTag();
                            Intent intent = new Intent(mContext, OrderCommentActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("order_sn", orderSn);
                            mContext.startActivity(intent);
                        }
                    });
                }
                break;
            default:
                holder.btnLayout.setVisibility(View.GONE);
                break;
        }

        // Recycled rows still hold the previous order's thumbnails, so the strip is emptied first.
        holder.imageLayout.removeAllViews();
        // 8dp converted to pixels for this screen; at density 2.0 that is 16px.
        int margin = (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, mContext.getResources().getDisplayMetrics());
        if (order.goods_list != null && order.goods_list.size() >= 0) {
            // Stops after four thumbnails, whatever the list size.
            for (int i = 0; i < order.goods_list.size() && i != 4; i++) {
                Order.OrderGoods goods = order.goods_list.get(i);
                View image = View.inflate(mContext, R.layout.order_list_item_image, null);
                ImageView img = (ImageView) image.findViewById(R.id.image);
                ImageLoader.getInstance().displayImage(ImageURLUtils.imageUrlFilter(mContext, goods.goods_image), img,
                        mImageLoaderOptions);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // Every shown image but the last gets the right margin. Example: six goods show
                // images 0 to 3 with margins on 0, 1 and 2; two goods put a margin on image 0
                // only.
                if (i < order.goods_list.size() - 1 && i != 3) {
                    lp.rightMargin = margin;
                }
                holder.imageLayout.addView(image, lp);
            }
        }
        return convertView;
    }

}
