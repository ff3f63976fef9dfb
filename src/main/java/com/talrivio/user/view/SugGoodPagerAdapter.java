/*
 * Shows suggested goods in a ViewPager, three per page, as image, price, crossed-out market price
 * and title. getCount turns the list size into a page count, and instantiateItem inflates a fresh
 * page layout and fills as many of its three slots as remain from index position * 3. Each filled
 * slot carries its GoodInfo as the view tag, and onClick reads that tag back to start
 * GoodClassListActivity through the Activity held weakly from construction. Since getItemPosition
 * returns POSITION_NONE, a notifyDataSetChanged after setData throws away and rebuilds every page.
 */
package com.talrivio.user.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrivio.user.R;
import com.talrivio.user.activity.GoodClassListActivity;
import com.talrivio.user.model.GoodInfo;
import com.talrivio.user.util.ImageURLUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SugGoodPagerAdapter extends PagerAdapter implements
		View.OnClickListener {

	/**
	 * Application context used for inflation, image URLs and the Intent, so pages never hold the
	 * Activity itself.
	 */
	private Context mContext;
	/**
	 * Holds the caller's list by reference, not a copy; indices position * 3 to position * 3 + 2
	 * feed one page.
	 */
	private ArrayList<GoodInfo> mGoodInfos = new ArrayList<GoodInfo>();
	private ImageLoader mImageLoader = null;
	/**
	 * Shared by all three slots: the default drawable shows while loading and for an empty URL,
	 * and bitmaps are cached in memory and on disk.
	 */
	private DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.sug_good_default)
			.showImageForEmptyUri(R.drawable.sug_good_default)
			.cacheInMemory(true).cacheOnDisk(true)
			.displayer(new SimpleBitmapDisplayer())
			.imageScaleType(ImageScaleType.EXACTLY).build();
	/**
	 * Weak so the adapter does not keep a finished Activity alive; onClick must check for null.
	 */
	private WeakReference<Activity> mActivity;

	/**
	 * The context must be an Activity, since it is cast directly; any other Context throws
	 * ClassCastException here.
	 */
	public SugGoodPagerAdapter(Context context, ArrayList<GoodInfo> goods) {
		mContext = context.getApplicationContext();
		mActivity = new WeakReference<Activity>(
				(Activity) context);
		mGoodInfos = goods;
		mImageLoader = ImageLoader.getInstance();
	}

	/**
	 * Replaces only the list reference; pages change only once notifyDataSetChanged is called,
	 * which then rebuilds them all because of getItemPosition.
	 */
	public void setData(ArrayList<GoodInfo> data) {
		mGoodInfos = data;
	}

	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((View) view);
	}

	/**
	 * Tells the ViewPager that no existing page is kept after a data change, so each is destroyed
	 * and instantiated again.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	/**
	 * Ceiling of size / 3: 7 goods give (7 + 2) / 3 = 3 pages, 6 give 2, and 0 give 0.
	 */
	@Override
	public int getCount() {
		// 每页显示3个商品
		return (mGoodInfos.size() + 2) / 3;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		// With no container there is nothing to add the page to, so no item is created.
		if (container == null) {
			return null;
		} else {
			// Inflated anew for every page, so every slot starts visible and only the hiding cases
			// below need handling.
			View view = LayoutInflater.from(mContext).inflate(
					R.layout.sug_good_item, null);
			ViewGroup good1ViewGroup = (ViewGroup) view
					.findViewById(R.id.good1_layout);
			ImageView sugGoodPicView = (ImageView) view
					.findViewById(R.id.sug_good_pic);
			TextView sugGoodPriceView = (TextView) view
					.findViewById(R.id.sug_good_price);
			TextView sugGoodOriginPriceView = (TextView) view
					.findViewById(R.id.sug_good_orgin_price);
			TextView sugGoodTitleView = (TextView) view
					.findViewById(R.id.sug_good_title);
			View splitView1 = view
					.findViewById(R.id.spilit_line1);
			
			ViewGroup good2ViewGroup = (ViewGroup) view
					.findViewById(R.id.good2_layout);
			ImageView sugGoodPicView2 = (ImageView) view
					.findViewById(R.id.sug_good_pic2);
			TextView sugGoodPriceView2 = (TextView) view
					.findViewById(R.id.sug_good_price2);
			TextView sugGoodOriginPriceView2 = (TextView) view
					.findViewById(R.id.sug_good_orgin_price2);
			TextView sugGoodTitleView2 = (TextView) view
					.findViewById(R.id.sug_good_title2);
			View splitView2 = view
					.findViewById(R.id.spilit_line2);
			
			ViewGroup good3ViewGroup = (ViewGroup) view
					.findViewById(R.id.good3_layout);
			ImageView sugGoodPicView3 = (ImageView) view
					.findViewById(R.id.sug_good_pic3);
			TextView sugGoodPriceView3 = (TextView) view
					.findViewById(R.id.sug_good_price3);
			TextView sugGoodOriginPriceView3 = (TextView) view
					.findViewById(R.id.sug_good_orgin_price3);
			TextView sugGoodTitleView3 = (TextView) view
					.findViewById(R.id.sug_good_title3);

			GoodInfo goodInfo;

			// 填充商品1
			int size = mGoodInfos.size() - position * 3;
			if (size >= 1) {
				// A single remaining good hides slots 2 and 3 and both divider lines.
				if (size == 1) { // 仅填充商品1,隐藏商品2商品3,以及分隔线
					good2ViewGroup.setVisibility(View.GONE);
					good3ViewGroup.setVisibility(View.GONE);
					splitView1.setVisibility(View.GONE);
					splitView2.setVisibility(View.GONE);
				}
				goodInfo = mGoodInfos.get(position * 3);
				String imgUrl = ImageURLUtils.imageUrlFilter(mContext,
						goodInfo.goods_image);
				mImageLoader.displayImage(imgUrl, sugGoodPicView, mOptions,
						null);
				sugGoodPriceView.setText("¥" + goodInfo.goods_price);
				// The crossed-out market price is hidden when it equals the selling price (spaces
				// trimmed here), so only a real discount shows two prices.
				if (goodInfo.goods_price.trim().equals(goodInfo.goods_marketprice.trim())) {
					sugGoodOriginPriceView.setVisibility(View.GONE);
				}else{
					sugGoodOriginPriceView.setVisibility(View.VISIBLE);
				}
				sugGoodOriginPriceView.setText("¥" + goodInfo.goods_marketprice);
				sugGoodOriginPriceView.getPaint().setFlags(
						Paint.STRIKE_THRU_TEXT_FLAG);
				sugGoodTitleView.setText(goodInfo.goods_name);
				// The listener is shared by all slots; the tag set next is what onClick uses to
				// tell which good was tapped.
				good1ViewGroup.setOnClickListener(this);
				good1ViewGroup.setTag(goodInfo);
			}

			// 填充商品2
			if (size >= 2) {
				// With exactly two goods left, only slot 3 and the divider before it are hidden;
				// the first divider stays.
				if (size == 2) { // 仅填充商品1、2,隐藏商品3,以及商品2，3之间的分隔线
					good3ViewGroup.setVisibility(View.GONE);
					splitView2.setVisibility(View.GONE);
				}
				goodInfo = mGoodInfos.get(position * 3 + 1);
				String imgUrl = ImageURLUtils.imageUrlFilter(mContext,
						goodInfo.goods_image);
				mImageLoader.displayImage(imgUrl, sugGoodPicView2, mOptions,
						null);
				sugGoodPriceView2.setText("¥" + goodInfo.goods_price);
				// Compared without trimming, so the market price stays visible if the two strings
				// differ only by spaces.
				if (goodInfo.goods_price.equals(goodInfo.goods_marketprice)) {
					sugGoodOriginPriceView2.setVisibility(View.GONE);
				}else{
					sugGoodOriginPriceView2.setVisibility(View.VISIBLE);
				}
				sugGoodOriginPriceView2
						.setText("¥" + goodInfo.goods_marketprice);
				sugGoodOriginPriceView2.getPaint().setFlags(
						Paint.STRIKE_THRU_TEXT_FLAG);
				sugGoodTitleView2.setText(goodInfo.goods_name);
				good2ViewGroup.setOnClickListener(this);
				good2ViewGroup.setTag(goodInfo);
			}

			// 填充商品3
			if (size >= 3) {
				goodInfo = mGoodInfos.get(position * 3 + 2);
				String imgUrl = ImageURLUtils.imageUrlFilter(mContext,
						goodInfo.goods_image);
				mImageLoader.displayImage(imgUrl, sugGoodPicView3, mOptions,
						null);
				sugGoodPriceView3.setText("¥" + goodInfo.goods_price);
				if (goodInfo.goods_price.equals(goodInfo.goods_marketprice)) {
					sugGoodOriginPriceView3.setVisibility(View.GONE);
				}else{
					sugGoodOriginPriceView3.setVisibility(View.VISIBLE);
				}
				sugGoodOriginPriceView3
						.setText("¥" + goodInfo.goods_marketprice);
				sugGoodOriginPriceView3.getPaint().setFlags(
						Paint.STRIKE_THRU_TEXT_FLAG);
				sugGoodTitleView3.setText(goodInfo.goods_name);
				good3ViewGroup.setOnClickListener(this);
				good3ViewGroup.setTag(goodInfo);
			}

			ViewPager pViewPager = (ViewPager) container;
			// The page view itself is the key object returned, which is why isViewFromObject
			// compares by identity and destroyItem removes it directly.
			pViewPager.addView(view);
			return view;
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
	}

	@Override
	public void onClick(View view) {
		// The tag is the GoodInfo stored while the page was filled; the ids of the good, its class
		// and its store go to the next screen.
		GoodInfo good = (GoodInfo) view.getTag();
		Intent intent = new Intent(mContext, GoodClassListActivity.class);
		intent.putExtra("type", GoodClassListActivity.DATA_TYPE_GOODS);
		intent.putExtra("goods_id", good.goods_id);
		intent.putExtra("class_id", good.stc_id);
		intent.putExtra("shop_id", good.store_id);
		// 查找Activity，并且跳转
		Activity activity = mActivity.get();
		// If the Activity has already been collected, the tap does nothing.
		if (activity != null) {
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.in_from_right,
					R.anim.out_staying);
		}
	}
}
