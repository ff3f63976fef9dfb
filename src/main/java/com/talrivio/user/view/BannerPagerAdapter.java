/*
 * Pager adapter showing a list of BannerInfo items, each as an inflated banner_item layout with
 * its title and an image loaded through Universal Image Loader. Each image view carries its
 * BannerInfo as tag and this adapter as click listener. onClick reads jump_form to open
 * GoodClassListActivity for a class (1) or shop (2), or H5Activity for a link (3), and ignores
 * other values. Activities are started from the application context; the hosting Activity is held
 * weakly only to set the transition animation.
 */
package com.talrivio.user.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrivio.user.R;
import com.talrivio.user.activity.GoodClassListActivity;
import com.talrivio.user.activity.H5Activity;
import com.talrivio.user.model.BannerInfo;
import com.talrivio.user.util.ImageURLUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BannerPagerAdapter extends PagerAdapter implements android.view.View.OnClickListener {
	/**
	 * Held weakly so the adapter does not keep the Activity alive; it may be null by the time a
	 * click arrives.
	 */
	private WeakReference<Activity> mActivity;
	private ArrayList<BannerInfo> mBanners = new ArrayList<BannerInfo>();
	/**
	 * Application context, used for inflation, image loading and starting activities, which is why
	 * every intent below adds FLAG_ACTIVITY_NEW_TASK.
	 */
	private Context mContext;
	private ImageLoader mImageLoader = null;
	/**
	 * Used only to read the region id for class banners; built with a null handler.
	 */
	private MainController mMainController;
	/**
	 * Shows banner_default while loading and for a null URL, caches in memory and on disk, and
	 * scales the image exactly to the view.
	 */
	private DisplayImageOptions mOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.banner_default).showImageForEmptyUri(R.drawable.banner_default).cacheInMemory(true).cacheOnDisk(true).displayer(new SimpleBitmapDisplayer())
			.imageScaleType(ImageScaleType.EXACTLY).build();

	public BannerPagerAdapter(Context context, ArrayList<BannerInfo> list) {
		// The context passed in must be an Activity or this cast throws ClassCastException.
		this.mActivity = new WeakReference<Activity>((Activity) context);
		this.mContext = context.getApplicationContext();
		// The caller's list is kept by reference, replacing the empty list from the field
		// initializer.
		this.mBanners = list;
		this.mImageLoader = ImageLoader.getInstance();
		mMainController = new MainController(mContext, null);
	}

	/**
	 * Replaces the list without notifying; callers must call notifyDataSetChanged for the pager to
	 * redraw.
	 */
	public void setBanners(ArrayList<BannerInfo> list) {
		mBanners = list;
	}

	@Override
	public void destroyItem(View collection, int position, Object object) {
		((ViewPager) collection).removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager destroy and rebuild every page on notifyDataSetChanged, so
		// replaced banners are redrawn.
		return PagerAdapter.POSITION_NONE;
	}

	@Override
	public int getCount() {
		return mBanners.size();
	}

	@Override
	public Object instantiateItem(View collection, int position) {
		if (collection == null) {
			return null;
		}

		BannerInfo banner = mBanners.get(position);

		// Inflated without a parent and added to the pager below; this root view is also the page
		// key that isViewFromObject compares by identity.
		ViewGroup view = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.banner_item, null);
		ImageView bgImage = (ImageView) view.findViewById(R.id.banner_bg);
		TextView bannerTitle = (TextView) view.findViewById(R.id.banner_title);
		bannerTitle.setText(banner.title);

		// A banner without an image leaves the URL null, and the loader then shows banner_default.
		String bgUrl = null;
		if (banner.image != null) {
			bgUrl = banner.image;
		}
		mImageLoader.displayImage(ImageURLUtils.imageUrlFilter(mContext, bgUrl), bgImage, mOptions, null);
		bgImage.setClickable(true);
		bgImage.setFocusable(true);
		// The tag is how onClick learns which banner was tapped.
		bgImage.setTag(banner);
		bgImage.setOnClickListener(this);

		((ViewPager) collection).addView(view);

		return view;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
	}

	@Override
	public void onClick(View v) {
		BannerInfo banner = (BannerInfo) v.getTag();
		Intent intent;
		Activity activity;
		switch (banner.jump_form) {
		case 1:
			// 分类
			intent = new Intent(this.mContext, GoodClassListActivity.class);
			String sc_id = banner.extra_data;
			intent.putExtra("type", GoodClassListActivity.DATA_TYPE_CLASS);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("class_id", sc_id);
			// The region id from MainController travels with the class id.
			intent.putExtra("region_id", mMainController.getRegionId());
			this.mContext.startActivity(intent);
			// The Activity may already be gone; the new screen still starts, only the animation is
			// skipped.
			activity = mActivity.get();
			if (activity != null) {
				activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_staying);
			}
			break;
		case 2:
			// 商家
			intent = new Intent(this.mContext, GoodClassListActivity.class);
			String store_id = banner.extra_data;
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("type", GoodClassListActivity.DATA_TYPE_SHOP);
			intent.putExtra("store_id", store_id);
			this.mContext.startActivity(intent);
			activity = mActivity.get();
			if (activity != null) {
				activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_staying);
			}
			break;
		case 3:
			// 链接
			intent = new Intent(this.mContext, H5Activity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("title", banner.title);
			intent.putExtra("url", banner.extra_data);
			this.mContext.startActivity(intent);
			activity = mActivity.get();
			if (activity != null) {
				activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_staying);
			}
			break;
		default:
			break;
		}
	}

}
