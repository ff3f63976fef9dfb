/*
 * Binds shop entries to list rows: name, half-star rating, sales, delivery fee, opening state,
 * minimum order, logo and discount lines. getView inflates or reuses a row, stores a ViewHolder
 * under one tag key and the bound ShopInfo under another, then calls fillView to write the fields.
 * Each getView also restarts a two-second delayed message on mPreLoadImagehandler. Once binding
 * pauses, that message fetches the logos of the next eight shops after the last bound position
 * into the image cache.
 */
package com.talrivio.user.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talrivio.user.R;
import com.talrivio.user.model.ShopInfo;
import com.talrivio.user.util.ImageURLUtils;
import com.talrivio.user.util.LogUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * 商店列表数据绑定
 *
 */
public class ShopListAdapter extends ArrayAdapter<ShopInfo> {

	/**
	 * Set to the application context; used for image URL filtering and for inflating discount
	 * rows.
	 */
	private Context mContext;
	private ImageLoader mImageLoader = null;
	/**
	 * The constructor casts the given context to Activity, so the adapter must be built with an
	 * Activity context or the cast throws.
	 */
	private WeakReference<Activity> mActivity;
	private LayoutInflater mLayoutInflater;
	/**
	 * The same list handed to ArrayAdapter; the preload handler indexes it directly.
	 */
	private ArrayList<ShopInfo> mShopList;
	private DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.shop_default)
			.showImageForEmptyUri(R.drawable.shop_default)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.displayer(new SimpleBitmapDisplayer())
			.imageScaleType(ImageScaleType.EXACTLY).build();

	public ShopListAdapter(Context aContext, ArrayList<ShopInfo> shopList) {
		// Resource ids are 0 because getView always inflates its own layout.
		super(aContext, 0, 0, shopList);
		mLayoutInflater = (LayoutInflater) aContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = aContext.getApplicationContext();
		mActivity = new WeakReference<Activity>((Activity) aContext);
		mImageLoader = ImageLoader.getInstance();
		mShopList = shopList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		ViewHolder viewHolder = null;
		if (convertView == null) {
			view = mLayoutInflater.inflate(R.layout.shop_list_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.mShopenOpenDeliveryInfo = view.findViewById(R.id.normal_deliver_info);
			viewHolder.mShopenOrderDeliveryInfo = view.findViewById(R.id.order_deliver_info);

			//休息中布局
			viewHolder.mShopenXiuxiDeliveryInfo = view.findViewById(R.id.xiuxi_deliver_info);

			viewHolder.mOrderDeliveryTimeTextView = (TextView) view.findViewById(R.id.start_deliver_time);

			viewHolder.mShopPicImageView = (ImageView) view.findViewById(R.id.shop_pic);
			viewHolder.mShopTitleTextView = (TextView) view.findViewById(R.id.shop_title);
			viewHolder.mShopRatingBar = (RatingBar) view.findViewById(R.id.shop_rating);
			viewHolder.mShopDeliveryMiniPriceTextView = (TextView) view.findViewById(R.id.shop_delivery_miniprice);
			viewHolder.mShopDeliveryFeeTextView = (TextView) view.findViewById(R.id.shop_delivery_fee);
			viewHolder.mShopSalesTextView = (TextView) view.findViewById(R.id.shop_sales);

			viewHolder.mYouhuiDetailLayout = (ViewGroup) view.findViewById(R.id.youhui_detail);
			// Holder and data use separate id-keyed tags, so the bound ShopInfo can be read from
			// the row under R.id.shoplist_data.
			view.setTag(R.id.shoplist_view, viewHolder);
		} else {
			view = convertView;
			viewHolder = (ViewHolder) view.getTag(R.id.shoplist_view);
		}
		view.setTag(R.id.shoplist_data, getItem(position));
		fillView(getItem(position), viewHolder);
		//预加载图片
		mPreLoadImagehandler.removeMessages(0);
		mPreLoadImagehandler.sendMessageDelayed(mPreLoadImagehandler.obtainMessage(0, Integer.valueOf(position)), 2000);

		return view;
	}

	/**
	 * Created without an explicit Looper, so it binds to the thread that constructs the adapter,
	 * which must have a Looper.
	 */
	private Handler mPreLoadImagehandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Starts one past the bound position and stops after eight items or at the end of the
			// list; position 10 in a list of 15 preloads positions 11 to 14.
			int position = ((Integer) msg.obj).intValue() + 1;
			int maxPosition = mShopList.size();
			for (int i = 0; i < 8 && position < maxPosition; position++, i++) {
				// 给当前位置之后的八条数据预加载图片资源
				ShopInfo shopInfo = mShopList.get(position);
				if (shopInfo != null) {
					// Loads the raw store_label with no listener, so the result only fills the
					// image cache.
					ImageLoader.getInstance().loadImage(shopInfo.store_label, mOptions, null);
					LogUtil.d("预加载图片.......");
				}
			}
		}
	};

	/**
	 * 把数据填充到UI
	 *
	 * @param shopInfo
	 * @param viewHolder
	 */
	private void fillView(ShopInfo shopInfo, ViewHolder viewHolder) {
		if (shopInfo != null && viewHolder != null) {
			viewHolder.mShopTitleTextView.setText(shopInfo.store_name);
			// Rounds the praise rate to half stars. The tiny offset nudges exact values upward;
			// fractions under 0.2 round down, those from 0.2 to below 0.8 add a half, and higher
			// ones add a whole star. For example, 3.1 gives 3.0, 3.5 gives 3.5 and 3.85 gives 4.0.
			double fraction = shopInfo.praise_rate % 1 + 0.0001;
			double rate = Math.floor(shopInfo.praise_rate);// 向下取整
			if (!(fraction < 0.2)) {
				if (fraction > 0.2 && fraction < 0.8) {
					rate = rate + 0.5;
				} else {
					rate = rate + 1;
				}
			}
			viewHolder.mShopRatingBar.setRating((float) rate);

			// A zero or negative sales count hides the label but keeps its space in the layout.
			if (shopInfo.store_sales > 0) {
				viewHolder.mShopSalesTextView.setVisibility(View.VISIBLE);
				viewHolder.mShopSalesTextView.setText("月售" + shopInfo.store_sales + "单");
			} else {
				viewHolder.mShopSalesTextView.setVisibility(View.INVISIBLE);
			}

			// A zero or negative fee is shown as free delivery.
			if (shopInfo.express_fee <= 0) {
				viewHolder.mShopDeliveryFeeTextView.setText(" 免配送费");
			} else {
				viewHolder.mShopDeliveryFeeTextView.setText(" 配送价:" + shopInfo.express_fee + "¥");
			}

			//通用营业配送布局
			if ("3".equals(shopInfo.store_state)) {
				viewHolder.mShopenOpenDeliveryInfo.setVisibility(View.GONE);
				viewHolder.mShopenOrderDeliveryInfo.setVisibility(View.GONE);
				viewHolder.mShopenXiuxiDeliveryInfo.setVisibility(View.VISIBLE);
			} else if ("15".equals(shopInfo.store_state)) {
				viewHolder.mShopenOpenDeliveryInfo.setVisibility(View.GONE);
				viewHolder.mShopenOrderDeliveryInfo.setVisibility(View.VISIBLE);
				viewHolder.mShopenXiuxiDeliveryInfo.setVisibility(View.GONE);
				viewHolder.mOrderDeliveryTimeTextView.setText(shopInfo.start_working);
			} else if ("10".equals(shopInfo.store_state)) {
				viewHolder.mShopenOpenDeliveryInfo.setVisibility(View.VISIBLE);
				viewHolder.mShopenOrderDeliveryInfo.setVisibility(View.GONE);
				viewHolder.mShopenXiuxiDeliveryInfo.setVisibility(View.GONE);
			} else {
				viewHolder.mShopenOpenDeliveryInfo.setVisibility(View.GONE);
				viewHolder.mShopenOrderDeliveryInfo.setVisibility(View.GONE);
				viewHolder.mShopenXiuxiDeliveryInfo.setVisibility(View.GONE);
			}

			viewHolder.mShopDeliveryMiniPriceTextView.setText(shopInfo.order_min_price + "元起送 ");
			mImageLoader.displayImage(ImageURLUtils.imageUrlFilter(mContext, shopInfo.store_label), viewHolder.mShopPicImageView, mOptions, null);

			if (shopInfo.activities != null && shopInfo.activities.size() != 0) {
				viewHolder.mYouhuiDetailLayout.setVisibility(View.VISIBLE);
				// Rows from an earlier binding are cleared first; each discount is inserted at
				// index 0, so the lines appear in reverse list order.
				viewHolder.mYouhuiDetailLayout.removeAllViews();
				for (int i = 0; i < shopInfo.activities.size(); i++) {
					ShopInfo.DiscountInfo item = shopInfo.activities.get(i);
					// Inflated without a parent, so explicit full-width, wrap-height params with a
					// 10 px bottom margin are passed to addView.
					ViewGroup youhuiLayout = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.shop_list_discount_item, null);
					LinearLayout.LayoutParams youhuLayoutParam = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					youhuLayoutParam.setMargins(0, 0, 0, 10);
					viewHolder.mYouhuiDetailLayout.addView(youhuiLayout, 0, youhuLayoutParam);
					ImageView iconView = (ImageView) youhuiLayout.findViewById(R.id.discount_image);
					TextView descView = (TextView) youhuiLayout.findViewById(R.id.discount_desc);
					mImageLoader.displayImage(ImageURLUtils.imageUrlFilter(mContext, item.image), iconView, mOptions, null);
					descView.setText(item.show);
				}
			} else {
				viewHolder.mYouhuiDetailLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Holds the row's views, looked up once per inflated row, so rebinding a reused row skips
	 * findViewById.
	 */
	static final class ViewHolder {
		public TextView mShopSalesTextView;
		public TextView mShopDeliveryFeeTextView;
		public TextView mShopDeliveryMiniPriceTextView;
		public TextView mShopTitleTextView;
		public RatingBar mShopRatingBar;
		public ViewGroup mYouhuiDetailLayout;
		public ImageView mShopPicImageView;
		public ViewGroup mShopViewGroup;
		public TextView mOrderDeliveryTimeTextView;
		//普通营业营业中布局
		public View mShopenOpenDeliveryInfo;
		//普通营业预定布局
		public View mShopenOrderDeliveryInfo;
		//休息中布局
		public View mShopenXiuxiDeliveryInfo;
	}
}
