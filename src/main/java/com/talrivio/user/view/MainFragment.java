/*
 * Runs the home screen: it finds the user's live area, fetches recommended content for it, and
 * shows that content in a pull-to-refresh shop list. The list header holds an auto-scrolling
 * banner pager, a row of shop categories and a pager of suggested goods. IndexController and
 * MainController both report results to the single mHandler, whose cases switch which one of four
 * layouts is visible: loading, network error, location error or data. A located live area goes
 * through refreshMainPage, which saves it, shows loading and requests recommend info; success then
 * lands in fillPageData. The same handler runs the banner timer by re-posting a delayed message to
 * itself, and every onCreateView first runs a forced-update check.
 */
package com.talrivio.user.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talrivio.user.MainActivity;
import com.talrivio.user.R;
import com.talrivio.user.Widget.ErrorLayout;
import com.talrivio.user.Widget.LoadingLayout;
import com.talrivio.user.activity.GoodClassListActivity;
import com.talrivio.user.activity.GoodsSearchActivity;
import com.talrivio.user.activity.LocationSearchActivity;
import com.talrivio.user.model.BannerInfo;
import com.talrivio.user.model.GoodInfo;
import com.talrivio.user.model.LiveAreaInfo;
import com.talrivio.user.model.RecommendInfo;
import com.talrivio.user.model.ShopClass;
import com.talrivio.user.model.ShopInfo;
import com.talrivio.user.util.ImageURLUtils;
import com.talrivio.user.util.LogUtil;
import com.talrivio.user.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengDialogButtonListener;
import com.umeng.update.UmengUpdateAgent;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class MainFragment extends UMengFragment implements PullToRefreshBase.OnRefreshListener2 {

	private String TAG = getClass().getSimpleName();

	/**
	 * Message code the handler posts to itself for each banner auto-scroll tick.
	 */
	private static final int MSG_BANNER_SCROLL = 101;

	/**
	 * Inflated once and kept for the fragment's lifetime, so views and loaded data survive
	 * onDestroyView; onCreateView detaches it from any old parent before returning it again.
	 */
	protected ViewGroup mRootViewGroup;

	/**
	 * Application context taken in onAttach; used for toasts, inflating category items, filtering
	 * image URLs and reading config params.
	 */
	private Context mContext;

	/**
	 * Content layout; it is made visible only after a recommend result succeeds.
	 */
	private View mDataLayout;

	private PullToRefreshListView mRefreshListView;
	private ListView mShopListView;
	private View mListHeaderView;
	/**
	 * Backing list shared by reference with mShopListAdapter; fillPageData replaces its contents
	 * in place and then notifies the adapter.
	 */
	private ArrayList<ShopInfo> mShopList;
	private ShopListAdapter mShopListAdapter;

	// AutoScroll Banner
	private ViewPager mBannerViewPager;
	private CirclePageIndicator mBannerIndicator;
	/**
	 * Shared by reference with mBannerPagerAdapter, in the same way as mShopList.
	 */
	private ArrayList<BannerInfo> mBannerList;
	private BannerPagerAdapter mBannerPagerAdapter;
	private View mBannerLayout;

	// ShopClass
	private LinearLayout mClassContainerLayout;
	/**
	 * Stays empty; setupViews passes it to fillShopClass so the category row starts hidden until
	 * real categories arrive.
	 */
	private ArrayList<ShopClass> mShopClassList;

	// sug goods
	private ViewPager mSugGoodViewPager;
	private View mSugGoodContainerLayout;
	private CirclePageIndicator mSugGoodIndicator;
	/**
	 * Shared with mSugGoodPagerAdapter; it is refilled only when a result carries at least three
	 * goods.
	 */
	private ArrayList<GoodInfo> mSugGoodList;
	private SugGoodPagerAdapter mSugGoodPagerAdapter;

	/**
	 * Shown when the recommend fetch fails; its action retries the fetch.
	 */
	private ErrorLayout mRefreshErrorLayout;
	/**
	 * Shown when the live area lookup fails; its action opens the location chooser.
	 */
	private ErrorLayout mLocationErrorLayout;
	private LoadingLayout mLoadingLayout;

	private ImageView mSearchBtn;

	private TextView mLocationNameTextView;
	private ImageView mLocationImageView;

	/**
	 * Holds the chosen live area, given through saveLiveInfo, and supplies the live area and
	 * region ids used by search and category screens; its recommend results come back to mHandler.
	 */
	private MainController mMainController;

	/**
	 * Resolves the user's location; its live-area success or failure messages come back to
	 * mHandler.
	 */
	private IndexController mIndexController;

	private ImageLoader mImageLoader = null;
	/**
	 * Category icon options: a placeholder drawable while loading and for empty URIs, plus memory
	 * and disk caching.
	 */
	private DisplayImageOptions mOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.class_default) // resource
			.showImageForEmptyUri(R.drawable.class_default) // resource or
															// drawable
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.displayer(new SimpleBitmapDisplayer()) // default
			.imageScaleType(ImageScaleType.EXACTLY).build();

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_BANNER_SCROLL:
					if (mBannerPagerAdapter.getCount() > 0) {
						int curPos = mBannerViewPager.getCurrentItem();
						// Wraps around at the end; with 4 banners on page 3, newPos = (3 + 1) % 4
						// = 0, the first page.
						int newPos = (curPos + 1) % mBannerPagerAdapter.getCount();
						mBannerViewPager.setCurrentItem(newPos, true);
					}
					// Re-armed even when there are no banners, so the loop keeps ticking every 3
					// seconds until stopAutoScroll (at onDestroyView) removes the message.
					startAutoScroll();
					break;
				case MainController.MSG_GET_RECOMMEND_INFO_SUCC: // recommend info loaded
					RecommendInfo recommendInfo = (RecommendInfo) msg.obj;
					mLoadingLayout.stopLoading();
					mLoadingLayout.setVisibility(View.GONE);
					mRefreshErrorLayout.setVisibility(View.GONE);
					mLocationErrorLayout.setVisibility(View.GONE);
					mDataLayout.setVisibility(View.VISIBLE);
					fillPageData(recommendInfo);
					// Ends the pull-to-refresh spinner; both outcomes call it so a pull-down
					// refresh always finishes, since scrolling stays disabled while refreshing.
					mRefreshListView.onRefreshComplete();
					break;
				case MainController.MSG_GET_RECOMMEND_INFO_FAIL: // recommend info failed
					mRefreshListView.onRefreshComplete();
					mLoadingLayout.stopLoading();
					mLoadingLayout.setVisibility(View.GONE);
					mRefreshErrorLayout.setVisibility(View.VISIBLE);
					mLocationErrorLayout.setVisibility(View.GONE);
					mDataLayout.setVisibility(View.GONE);
					break;
				case IndexController.MSG_GET_LIVEAREA_SUCC: // live area located
					LiveAreaInfo liveAreaInfo = (LiveAreaInfo) msg.obj;
					// A located area leads straight into the recommend fetch for it.
					refreshMainPage(liveAreaInfo);
					break;
				case IndexController.MSG_GET_LIVEAREA_FAIL: // live area not covered
					Toast.makeText(mContext, "我们会尽快覆盖您的小区哦~", Toast.LENGTH_SHORT).show();
					// The title is clickable and opens the location chooser, so this text points
					// the user to picking an area by hand.
					mLocationNameTextView.setText("手动选择小区");
					mLoadingLayout.stopLoading();
					mLoadingLayout.setVisibility(View.GONE);
					mRefreshErrorLayout.setVisibility(View.GONE);
					mLocationErrorLayout.setVisibility(View.VISIBLE);
					mDataLayout.setVisibility(View.GONE);
					break;
				default:
					break;
			}
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity.getApplicationContext();
		// Controllers are created once per fragment instance, so a re-attach keeps them and
		// whatever live area they hold; both post to mHandler.
		if (mMainController == null) {
			mMainController = new MainController(activity, mHandler);
		}
		if (mIndexController == null) {
			mIndexController = new IndexController(activity, mHandler);
		}
		if (mImageLoader == null) {
			mImageLoader = ImageLoader.getInstance();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		checkUpdate();

		// setupViews runs only on the first inflation; later calls reuse the wired views.
		if (mRootViewGroup == null) {
			mRootViewGroup = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.fragment_main, null);
			setupViews();
		}
		// A reused root may still sit in the previous container; clearing that parent's children
		// avoids Android's already-has-a-parent error when the root is attached again.
		ViewGroup parent = (ViewGroup) mRootViewGroup.getParent();
		if (parent != null) {
			parent.removeAllViewsInLayout();
		}

		// The launching intent is read on every onCreateView. An area passed in reloads the page
		// only when the from value is the index value. With another from value nothing is loaded
		// here. With no area at all, a location lookup starts.
		Intent intent = getActivity().getIntent();
		LiveAreaInfo info = (LiveAreaInfo) intent.getSerializableExtra("liveareainfo");
		if (info != null) {
			int from = intent.getIntExtra(MainActivity.INTENT_KEY_FROM, MainActivity.INTENT_VALUE_FROM_INDEX);
			if (from == MainActivity.INTENT_VALUE_FROM_INDEX) {
				refreshMainPage(info);
			}
		}
		else {
			refreshLocation();
		}

		startAutoScroll();
		return mRootViewGroup;
	}

	/**
	 * The banner timer stops with the view; onCreateView starts it again.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		stopAutoScroll();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LogUtil.d("NewsFragment onActivityCreated");
	}

	/**
	 * Looks up and wires every view from the cached root; the null guard skips all of it if
	 * inflation has not happened.
	 */
	private void setupViews() {
		if (mRootViewGroup != null) {
			mDataLayout = mRootViewGroup.findViewById(R.id.data_layout);

			mRefreshErrorLayout = (ErrorLayout) mRootViewGroup.findViewById(R.id.refresh_error_layout);
			mRefreshErrorLayout.setErrorImg(R.drawable.emptypage_icon_wifi);
			mRefreshErrorLayout.setErrorMsg("网络不给力");
			mRefreshErrorLayout.setFixActionTitle("刷新");
			View.OnClickListener fixAction = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passing null leaves the title text unchanged before the recommend fetch runs
					// again.
					refreshMainPage(null);
				}
			};
			mRefreshErrorLayout.setFixActionLisener(fixAction);

			mLocationErrorLayout = (ErrorLayout) mRootViewGroup.findViewById(R.id.location_error_layout);
			mLocationErrorLayout.setErrorImg(R.drawable.emptypage_icon_community);
			mLocationErrorLayout.setErrorMsg("您所在小区可能未被覆盖");
			mLocationErrorLayout.setFixActionTitle("换个小区");
			fixAction = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), LocationSearchActivity.class);

					// The location search screen receives this receiver in the intent; only a
					// RESULT_OK reply carrying liveareainfo reloads the page, and other codes are
					// ignored.
					ResultReceiver resultReceiver = new ResultReceiver(null) {
						@Override
						protected void onReceiveResult(int resultCode, Bundle resultData) {
							if (resultCode == Activity.RESULT_OK) {
								LiveAreaInfo info = (LiveAreaInfo) resultData.getSerializable("liveareainfo");
								refreshMainPage(info);
							}
						}
					};
					intent.putExtra("result_receiver", resultReceiver);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_staying);
				}
			};
			mLocationErrorLayout.setFixActionLisener(fixAction);

			mLoadingLayout = (LoadingLayout) mRootViewGroup.findViewById(R.id.loading_layout);

			mLocationNameTextView = (TextView) mRootViewGroup.findViewById(R.id.livearea_title);
			// Tapping the area title opens the same chooser as the location error action.
			mLocationNameTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), LocationSearchActivity.class);

					ResultReceiver resultReceiver = new ResultReceiver(null) {
						@Override
						protected void onReceiveResult(int resultCode, Bundle resultData) {
							if (resultCode == Activity.RESULT_OK) {
								LiveAreaInfo info = (LiveAreaInfo) resultData.getSerializable("liveareainfo");
								refreshMainPage(info);
							}
						}
					};
					intent.putExtra("result_receiver", resultReceiver);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_staying);
				}
			});

			mSearchBtn = (ImageView) mRootViewGroup.findViewById(R.id.search);
			mSearchBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(v.getContext(), GoodsSearchActivity.class);
					intent.putExtra("in_store", false);
					// Search is scoped to the live area and region currently held by
					// mMainController, and marked as not in a store.
					intent.putExtra("live_area_id", mMainController.getLiveAreaId());
					intent.putExtra("region_id", mMainController.getRegionId());
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_staying);
				}
			});

			mLocationImageView = (ImageView) mRootViewGroup.findViewById(R.id.location);
			mLocationImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), LocationSearchActivity.class);

					ResultReceiver resultReceiver = new ResultReceiver(null) {
						@Override
						protected void onReceiveResult(int resultCode, Bundle resultData) {
							if (resultCode == Activity.RESULT_OK) {
								LiveAreaInfo info = (LiveAreaInfo) resultData.getSerializable("liveareainfo");
								refreshMainPage(info);
							}
						}
					};
					intent.putExtra("result_receiver", resultReceiver);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_staying);
				}
			});

			mRefreshListView = (PullToRefreshListView) mRootViewGroup.findViewById(R.id.shop_list);
			mRefreshListView.setOnRefreshListener(this);
			mRefreshListView.setDisableScrollingWhileRefreshing(true);
			// Only the pull-down gesture is enabled, which matches the empty onPullUpToRefresh.
			mRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			mShopListView = mRefreshListView.getRefreshableView();
			mListHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_main_header_layout, null);
			// The header goes in before setAdapter; older Android ListView versions reject headers
			// added after an adapter is set. It also shifts item positions by one.
			mShopListView.addHeaderView(mListHeaderView, null, true);

			mShopList = new ArrayList<ShopInfo>();
			mShopListAdapter = new ShopListAdapter(getActivity(), mShopList);
			mShopListView.setAdapter(mShopListAdapter);
			// Clicks go through the refresh wrapper to the inner ListView.
			mRefreshListView.setOnItemClickListener(new ShopItemClickListener());

			// banner
			mBannerLayout = mListHeaderView.findViewById(R.id.banner_layout);
			mBannerIndicator = (CirclePageIndicator) mListHeaderView.findViewById(R.id.banner_indicator);
			mBannerViewPager = (ViewPager) mListHeaderView.findViewById(R.id.banner_viewpager);
			mBannerList = new ArrayList<BannerInfo>();
			mBannerPagerAdapter = new BannerPagerAdapter(getActivity(), mBannerList);
			mBannerViewPager.setAdapter(mBannerPagerAdapter);

			// Page events are listened for on the indicator, which is bound to the pager and
			// forwards its page changes.
			mBannerIndicator.setViewPager(mBannerViewPager);
			BannerPageChangeLisener pageChangeLisener = new BannerPageChangeLisener();
			mBannerIndicator.setOnPageChangeListener(pageChangeLisener);

			// sug goods
			mSugGoodContainerLayout = mListHeaderView.findViewById(R.id.sug_good_container);
			mSugGoodIndicator = (CirclePageIndicator) mListHeaderView.findViewById(R.id.sug_good_indicator);
			// The suggested-goods pager is looked up from the root view, while its container and
			// indicator come from the header view.
			mSugGoodViewPager = (ViewPager) mRootViewGroup.findViewById(R.id.sug_good_viewpager);
			mSugGoodList = new ArrayList<GoodInfo>();
			mSugGoodPagerAdapter = new SugGoodPagerAdapter(getActivity(), mSugGoodList);
			mSugGoodViewPager.setAdapter(mSugGoodPagerAdapter);
			mSugGoodIndicator.setViewPager(mSugGoodViewPager);
			SugGoodPageChangeLisener sugPageListener = new SugGoodPageChangeLisener();
			mSugGoodIndicator.setOnPageChangeListener(sugPageListener);
			mSugGoodPagerAdapter.notifyDataSetChanged();

			// shopClass
			mClassContainerLayout = (LinearLayout) mRootViewGroup.findViewById(R.id.shop_class_layout);
			mShopClassList = new ArrayList<ShopClass>();
			// An empty list hides the category row and clears it until the first result arrives.
			fillShopClass(mShopClassList);
		}
	}

	public void startAutoScroll() {
		// Three-second delay between banner pages.
		sendScrollMessage(3 * 1000);
	}

	public void stopAutoScroll() {
		mHandler.removeMessages(MSG_BANNER_SCROLL);
	}

	private void sendScrollMessage(long delayTimeInMills) {
		// Removing first keeps at most one tick pending, so calls from onCreateView and from each
		// tick never stack timers.
		mHandler.removeMessages(MSG_BANNER_SCROLL);
		mHandler.sendEmptyMessageDelayed(MSG_BANNER_SCROLL, delayTimeInMills);
	}

	@SuppressWarnings("deprecation")
	private void fillPageData(RecommendInfo recommendInfo) {
		List<BannerInfo> bannerInfos = recommendInfo.banner_list;
		if (bannerInfos == null || bannerInfos.size() == 0) {
			// An empty or null banner list only hides the layout; the previous banners stay in the
			// adapter.
			mBannerLayout.setVisibility(View.GONE);
		}
		else {
			mBannerLayout.setVisibility(View.VISIBLE);

			mBannerList.clear();
			mBannerList.addAll(bannerInfos);
			mBannerPagerAdapter.setBanners(mBannerList);
			mBannerPagerAdapter.notifyDataSetChanged();
		}

		// Categories are rebuilt on every result, and fillShopClass handles a null list.
		fillShopClass(recommendInfo.category_list);

		List<ShopInfo> shopList = recommendInfo.store_list;
		// An empty store list leaves the previously shown shops in place.
		if (shopList.size() > 0) {
			mShopList.clear();
			mShopList.addAll(shopList);
			mShopListAdapter.notifyDataSetChanged();
		}

		List<GoodInfo> sugGoods = recommendInfo.goods_list;
		// Fewer than three goods hides the pager but keeps the old list contents; for example, 2
		// goods hides it while 3 shows it.
		if (sugGoods != null && sugGoods.size() >= 3) {
			mSugGoodContainerLayout.setVisibility(View.VISIBLE);

			mSugGoodList.clear();
			mSugGoodList.addAll(sugGoods);
			mSugGoodPagerAdapter.setData(mSugGoodList);
			mSugGoodPagerAdapter.notifyDataSetChanged();
		}
		else {
			mSugGoodContainerLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 填充商品分类的layout
	 * 
	 * @param shopClasses
	 */
	private void fillShopClass(List<ShopClass> shopClasses) {
		// The row is visible only with three or more categories, yet views are still built for
		// smaller lists. With 2 categories the row is hidden but holds 2 items; with null it is
		// hidden and keeps its old children.
		if (shopClasses == null || shopClasses.size() < 3) {
			mClassContainerLayout.setVisibility(View.GONE);
		}
		else {
			mClassContainerLayout.setVisibility(View.VISIBLE);
		}
		if (shopClasses != null) {
			// Clears old items so a refresh does not append duplicates.
			mClassContainerLayout.removeAllViews();
			for (ShopClass shopClass : shopClasses) {
				ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.shop_class_item, null);
				TextView classNameView = (TextView) viewGroup.findViewById(R.id.shop_class_name);
				classNameView.setText(shopClass.show_name);
				ImageView classImage = (ImageView) viewGroup.findViewById(R.id.shop_class_image);
				mImageLoader.displayImage(ImageURLUtils.imageUrlFilter(mContext, shopClass.image), classImage, mOptions, null);

				// The tag carries the category, so the click listener reads it back from the
				// clicked view.
				viewGroup.setTag(shopClass);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
				// Equal weights share the row's spare width evenly among the items.
				params.weight = 1.0f;
				params.gravity = Gravity.CENTER_VERTICAL;
				mClassContainerLayout.addView(viewGroup, params);

				viewGroup.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), GoodClassListActivity.class);
						ShopClass shopClass = (ShopClass) v.getTag();
						intent.putExtra("type", GoodClassListActivity.DATA_TYPE_CLASS);
						// The class_id extra carries the category's name field.
						intent.putExtra("class_id", shopClass.name);
						intent.putExtra("region_id", mMainController.getRegionId());
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_staying);
					}
				});
			}
		}
	}

	/**
	 * Starts the location lookup and shows the loading layout; the outcome arrives later as a
	 * live-area success or failure message.
	 */
	private void refreshLocation() {
		mIndexController.getLocation();
		mLocationNameTextView.setText("正在定位...");
		mLoadingLayout.setVisibility(View.VISIBLE);
		mRefreshErrorLayout.setVisibility(View.GONE);
		mLocationErrorLayout.setVisibility(View.GONE);
		mDataLayout.setVisibility(View.GONE);
		mLoadingLayout.startLoading();
	}

	/**
	 * Saves the area, then titles the page with live_area_name, or region_name when that is null
	 * or empty. It then shows loading and requests recommend info, whose result reaches mHandler.
	 * A null info skips the title update.
	 */
	private void refreshMainPage(LiveAreaInfo info) {
		mMainController.saveLiveInfo(info);
		if (mLocationNameTextView != null && info != null) {
			if (info.live_area_name != null && info.live_area_name.length() != 0) {
				mLocationNameTextView.setText(info.live_area_name);
			}
			else {
				mLocationNameTextView.setText(info.region_name);
			}
		}
		mLoadingLayout.setVisibility(View.VISIBLE);
		mRefreshErrorLayout.setVisibility(View.GONE);
		mLocationErrorLayout.setVisibility(View.GONE);
		mDataLayout.setVisibility(View.GONE);
		mMainController.getRecommendInfo();
		mLoadingLayout.startLoading();
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		// Refetches without switching to the loading layout, so the current list stays visible
		// until the handler receives the result.
		mMainController.getRecommendInfo();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase refreshView) {

	}

	private class ShopItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(getActivity(), GoodClassListActivity.class);
			// The shop comes from the row's tag rather than from position, so the header's offset
			// of one does not matter.
			ShopInfo info = (ShopInfo) view.getTag(R.id.shoplist_data);
			intent.putExtra("type", GoodClassListActivity.DATA_TYPE_SHOP);
			intent.putExtra("shop", info);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_staying);
		}
	}

	private class BannerPageChangeLisener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	}

	private class SugGoodPageChangeLisener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	}

	/**
	 * Splits on single spaces, trims tokens and skips empty ones; "12  15" gives tokens "12", ""
	 * and "15", which yield [12, 15]. A null value gives an empty list, and a non-numeric token
	 * makes Integer.valueOf throw NumberFormatException.
	 */
	private ArrayList<Integer> parseIntArray(String value) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		if (value != null) {
			String[] intsStrArray = value.split(" ");
			for (String intStr : intsStrArray) {
				String intValue = intStr.trim();
				if (intValue != null && intValue.length() != 0) {
					list.add(Integer.valueOf(intValue));
				}
			}
		}
		return list;
	}

	private void checkUpdate() {
		// Reads the updateversioncodes config param from MobclickAgent: a space-separated list of
		// version codes that must update.
		String updateVersionCodes = MobclickAgent.getConfigParams(mContext, "updateversioncodes");
		ArrayList<Integer> updateVersionCodeArray = parseIntArray(updateVersionCodes);
		boolean isNeedUpdate = false;
		int curVersionCode = Utils.getVersionCode(mContext);
		for (Integer versionCode : updateVersionCodeArray) {
			// The Integer is unboxed here, so the codes are compared by value.
			if (versionCode == curVersionCode) {
				isNeedUpdate = true;
				break;
			}
		}
		if (isNeedUpdate) {
			UmengUpdateAgent.setDefault();
			// Forces the update dialog only when the running version code appears in the
			// configured list.
			UmengUpdateAgent.forceUpdate(getActivity());
			UmengUpdateAgent.setDialogListener(new UmengDialogButtonListener() {
				@Override
				public void onClick(int status) {
					// For the two statuses labelled below, a toast is shown and checkUpdate runs
					// again, so the forced dialog comes back instead of being dismissed.
					switch (status) {
						case 6: // 取消状态
							Toast.makeText(mContext, "强制更新，不能取消", Toast.LENGTH_SHORT).show();
							checkUpdate();
							break;
						case 7: // 忽略状态
							Toast.makeText(mContext, "强制更新，不能忽略", Toast.LENGTH_SHORT).show();
							checkUpdate();
							break;
						default:
							break;
					}
				}
			});
		}
	}
}
