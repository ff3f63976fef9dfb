/*
 * Shows one shop's goods beside an expandable list of goods classes, with a shop picker, a notice
 * panel and a cart bar. The launching intent picks one of three load modes: by shop, by class
 * across shops, or centred on one goods item. Requests go to GoodClassListController, and its
 * replies arrive as messages on mHandler, which refills mGoodsClassList and mGoodInfoList (the
 * lists behind the two adapters) and calls setShop to bind that shop's ShoppingCart. Tapping a
 * class fetches its goods and rebuilds the right list as headers followed by goods. Cart changes
 * made here or in the dialog end in onShoppingCartUpdate, and submitting goes through login first
 * when needed.
 */
package com.talrivio.user.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivio.user.R;
import com.talrivio.user.Widget.ShoppingCartDialog;
import com.talrivio.user.exception.ServerException;
import com.talrivio.user.logic.ShoppingCartManager;
import com.talrivio.user.model.GoodClass;
import com.talrivio.user.model.GoodInfo;
import com.talrivio.user.model.ShopInfo;
import com.talrivio.user.model.ShoppingCart;
import com.talrivio.user.util.Utils;
import com.talrivio.user.view.ProfileController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * mHandler is created without an explicit Looper while the activity is being constructed, so
 * replies run on the main thread, the same thread as the click and scroll listeners that read the
 * shared lists.
 */
public class GoodClassListActivity extends UMengActivity {

	/**
	 * Intent extra key for the int load mode, one of the DATA_TYPE_* values. A missing extra reads
	 * as 0, which matches no case in onCreate, so no load starts.
	 */
	public static final String DATA_TYPE_FIELD = "type";

	/**
	 * Set in onDestroy. Once it is true the handler ignores every reply, so late controller
	 * results never touch the views of a destroyed activity.
	 */
	private boolean mContextCancel;
	private String mClassId;
	private String mRegionId;
	/**
	 * Shop id last chosen for this region and class, read from ProfileController. If it is empty,
	 * the class-mode reply opens the shop picker on its own.
	 */
	private String mPreShopId;
	/**
	 * Class and goods ids from the intent in goods mode. They are used to preselect the class,
	 * scroll to the goods and add it to the cart once.
	 */
	private String mTypeClassId;
	private String mTypeGoodsId;

	private FrameLayout mParentLayout;
	private View mLoadingLayout;
	private View mDataLayout;
	private View mErrorLayout;
	private ImageView mLoadingImage;
	private TextView mErrorMsg;
	private TextView mErrorBtn;
	private ImageView mErrorImg;
	private ExpandableListView mGoodClassListView;
	private ListView mGoodInfoListView;
	private ListView mShopListView;
	private ShoppingCartDialog mShoppingCartDialog;
	private TextView mDownBarCartGoodsNumTip;
	private TextView mDownBarTotal;
	private TextView mDownBarSubmit;
	private View mDownbarShoppingCart;
	private View mCartLayout;
	private TextView mEmptyCartLayout;

	private View mShopLayout;
	private TextView mTitle;
	private ImageView mTitleArrow;
	private View mTitleLayout;

	private View mTopNoticeLayout;
	private TextView mTopNoticeContext;
	private View mNoticeLayout;
	private TextView mNoticeContext;

	private ShopInfo mCurShopInfo;
	private List<ShopInfo> mShopList;
	/**
	 * Index into mGoodsClassList of the group whose goods fill the right list. Replies for a
	 * tapped class are checked against this group before they are shown.
	 */
	private int mCurGoodClassGroupIndex;
	/**
	 * True from a finger drag until scrolling goes idle, so only user scrolling moves the sub
	 * class highlight, not programmatic setSelection jumps.
	 */
	private boolean mComputeGoodsInfoListViewScroll;
	private GoodClassListController mGoodClassListController;

	private ProfileController mProfileController;
	private GoodsClassAdapter mGoodClassAdapter;
	private GoodsInfoAdapter mGoodInfoAdapter;
	private ShopSelectAdapter mShopAdapter;

	/**
	 * Class id whose header the goods list scrolls to when a class reply arrives. Group and child
	 * clicks set it.
	 */
	private String mCurSelectClassId;
	private Animation loadingAnimation;

	/**
	 * Cart for mCurShopInfo, replaced in setShop. It stays null until the first successful reply,
	 * which is why onResume checks it.
	 */
	private ShoppingCart mShoppingCart;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only fires while the activity is
	 * alive.
	 */
	private CompleteBroadcastReceiver mReciver;

	/**
	 * Broadcasting this action closes the activity through CompleteBroadcastReceiver.
	 */
	public static final String COMPLETE_RECEIVER_ACTION = "goodclasslist_complete_action";

	public static final int DATA_TYPE_SHOP = 1;
	public static final int DATA_TYPE_CLASS = 2;
	public static final int DATA_TYPE_GOODS = 3;

	private Map<String, List<GoodInfo>> mGoodsCacheMap = new HashMap<String, List<GoodInfo>>();
	private List<GoodClass> mGoodsClassList = new ArrayList<GoodClass>();
	/**
	 * Rows of the goods list in display order. GoodClass objects act as section headers and
	 * GoodInfo objects as goods, and several paths tell them apart with instanceof.
	 */
	private List<Object> mGoodInfoList = new ArrayList<Object>();

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every reply that gets past the cancel check hides the loading layout first, whatever
			// its kind.
			if (!mContextCancel) {
				mLoadingLayout.setVisibility(View.GONE);
				switch (msg.what) {
				// goods list by shop loaded
				case GoodClassListController.MSG_GET_GOODS_LIST_BY_SHOP_SUC: {
					mErrorLayout.setVisibility(View.GONE);
					mDataLayout.setVisibility(View.VISIBLE);
					// The title arrow shows only when there is more than one shop to pick from.
					if (mShopList != null && mShopList.size() > 1) {
						mTitleArrow.setVisibility(View.VISIBLE);
					} else {
						mTitleArrow.setVisibility(View.GONE);
					}

					// Reply layout: [0] the class list, [1] the ready-built goods rows, [2] the
					// shop. The casts are unchecked.
					Object[] result = (Object[]) msg.obj;
					mGoodsClassList.clear();
					mGoodsClassList.addAll((List) result[0]);

					mGoodInfoList.clear();
					mGoodInfoList.addAll((List) result[1]);

					// setShop runs after the lists are refilled, because it points the cart's shop
					// at mGoodsClassList and redraws the cart bar.
					setShop((ShopInfo) result[2]);

					mGoodClassAdapter.notifyDataSetChanged();
					mGoodInfoAdapter.notifyDataSetChanged();

				}
					break;
				// goods list by shop failed
				case GoodClassListController.MSG_GET_GOODS_LIST_BY_SHOP_FAIL: {
					if (mShopList != null && mShopList.size() > 1) {
						mTitleArrow.setVisibility(View.VISIBLE);
					} else {
						mTitleArrow.setVisibility(View.GONE);
					}
					mDataLayout.setVisibility(View.GONE);
					mErrorLayout.setVisibility(View.VISIBLE);
					// A toast appears only when handleFilter returns false. Server codes of 2000
					// and above stay silent, and any other failure gets a generic failure text.
					if (!handleFilter(msg.obj)) {
						if (msg.obj instanceof ServerException) {
							ServerException ex = (ServerException) msg.obj;
							if (ex.getCode() < 2000) {
								showToast(ex.getMsg());
							}
						} else {
							showToast("加载失败");
						}
					}

					// The retry button repeats the same shop-mode load, which shows the loading
					// layout again.
					mErrorBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							getDataByShop();
						}
					});
				}
					break;
				// goods list by class loaded
				case GoodClassListController.MSG_GET_GOODS_LIST_BY_CLASS_SUC: {
					mErrorLayout.setVisibility(View.GONE);
					mDataLayout.setVisibility(View.VISIBLE);
					// Class mode adds [3], the list of shops offered for this class, on top of the
					// shop-mode layout.
					Object[] result = (Object[]) msg.obj;
					mGoodsClassList.clear();
					mGoodsClassList.addAll((List) result[0]);

					mGoodInfoList.clear();
					mGoodInfoList.addAll((List) result[1]);

					mGoodClassAdapter.notifyDataSetChanged();
					mGoodInfoAdapter.notifyDataSetChanged();

					setShop((ShopInfo) result[2]);

					// The contents are replaced rather than the list object, because
					// ShopSelectAdapter reads mShopList directly.
					mShopList.clear();
					mShopList.addAll((List) result[3]);
					mShopAdapter.notifyDataSetChanged();
					if (mShopList != null && mShopList.size() > 1) {
						mTitleArrow.setVisibility(View.VISIBLE);
						mTitleLayout.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (mShopLayout.getVisibility() == View.VISIBLE) {
									mShopLayout.setVisibility(View.GONE);
								} else {
									mShopLayout.setVisibility(View.VISIBLE);
								}
							}
						});

						// With no remembered shop the picker opens at once so the user picks one.
						// With a remembered shop it stays closed.
						if (TextUtils.isEmpty(mPreShopId)) {
							mShopLayout.setVisibility(View.VISIBLE);
						} else {
							mShopLayout.setVisibility(View.GONE);
						}
					} else {
						mTitleLayout.setOnClickListener(null);
						mTitleArrow.setVisibility(View.GONE);
					}
				}
					break;
				// goods list by class failed
				case GoodClassListController.MSG_GET_GOODS_LIST_BY_CLASS_FAIL: {
					mTitleArrow.setVisibility(View.GONE);
					mDataLayout.setVisibility(View.GONE);
					mErrorLayout.setVisibility(View.VISIBLE);
					if (!handleFilter(msg.obj)) {
						if (msg.obj instanceof ServerException) {
							ServerException ex = (ServerException) msg.obj;
							if (ex.getCode() < 2000) {
								showToast(ex.getMsg());
							}
						} else {
							showToast("加载失败");
						}
					}

					mErrorBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							getDataByClass();
						}
					});

				}
					break;
				// goods of a selected class failed
				case GoodClassListController.MSG_GET_GOODS_LIST_BY_SHOP_AND_CLASS_FAIL: {
					// Unlike the other failures, this one does not show the error layout. The
					// goods list keeps whatever the class click left, which is cleared.
					if (mShopList != null && mShopList.size() > 1) {
						mTitleArrow.setVisibility(View.VISIBLE);
					} else {
						mTitleArrow.setVisibility(View.GONE);
					}
					if (!handleFilter(msg.obj)) {
						if (msg.obj instanceof ServerException) {
							ServerException ex = (ServerException) msg.obj;
							if (ex.getCode() < 2000) {
								showToast(ex.getMsg());
							}
						} else {
							showToast("加载失败");
						}
					}
				}
					break;
				// goods of a selected class loaded
				case GoodClassListController.MSG_GET_GOODS_LIST_BY_SHOP_AND_CLASS_SUC: {
					if (mShopList != null && mShopList.size() > 1) {
						mTitleArrow.setVisibility(View.VISIBLE);
					} else {
						mTitleArrow.setVisibility(View.GONE);
					}
					mDataLayout.setVisibility(View.VISIBLE);
					mErrorLayout.setVisibility(View.GONE);
					// A flat list of goods for one top-level class, possibly spread over its sub
					// classes.
					List<GoodInfo> list = (List<GoodInfo>) msg.obj;

					final GoodClass curGoodClass = mGoodsClassList
							.get(mCurGoodClassGroupIndex);
					// A reply for a class tapped before the current one holds another group's
					// goods and is dropped. The current group's reply replaces the list.
					if (list.size() > 0 && !curGoodClass.stc_id.equals(list.get(0).stc_id)) {
						// The reply also counts as current when its first goods belongs to a child
						// of the current group. It is dropped only when neither the group nor any
						// child matches, and an empty reply always passes.
						boolean current = false;
						for (int i = 0; curGoodClass.children != null && i < curGoodClass.children.size(); i++) {
							current |= curGoodClass.children.get(i).stc_id.equals(list.get(0).stc_id);
						}
						if (!current) {
							break;
						}
					}
					mGoodInfoList.clear();
					GoodClass gc;
					// Goods are grouped by sub class. Example: children A and B with goods [a1,
					// b1, a2] give rows [A, a1, a2, B, b1]. Sub classes with no goods get no
					// header.
					if (curGoodClass.children != null
							&& curGoodClass.children.size() > 0) {
						// group the goods under their sub classes
						for (int i = 0; i < curGoodClass.children.size(); i++) {
							gc = curGoodClass.children.get(i);
							if (list.size() > 0) {
								List<GoodInfo> tmpList = new ArrayList<GoodInfo>();
								for (GoodInfo gi : list) {
									if (gc.stc_id.equals(gi.stc_id)) {
										tmpList.add(gi);
									}
								}
								if (tmpList.size() > 0) {
									mGoodInfoList.add(gc);
									mGoodInfoList.addAll(tmpList);
									list.removeAll(tmpList);
								}
							} else {
								break;
							}

						}
					} else {
						// A group without children gets one header, the group itself, followed by
						// all its goods.
						mGoodInfoList.add(curGoodClass);
						mGoodInfoList.addAll(list);
					}

					mGoodInfoAdapter.notifyDataSetChanged();

					// Scrolls to the header of mCurSelectClassId. If no header has that id, the
					// list is not moved.
					for (int i = 0; i < mGoodInfoList.size(); i++) {
						if (mGoodInfoList.get(i) instanceof GoodClass) {
							if (mCurSelectClassId
									.equals(((GoodClass) mGoodInfoList.get(i)).stc_id)) {
								mGoodInfoListView.setSelection(i);
								break;
							}
						}
					}

				}
					break;
				// goods list with classes for a searched goods loaded
				case GoodClassListController.MSG_GET_GOODS_LIST_WITH_CLASS_BY_SHOP_AND_CLASS_SUC: {
					mTitleArrow.setVisibility(View.GONE);
					mDataLayout.setVisibility(View.VISIBLE);
					mErrorLayout.setVisibility(View.GONE);
					// Same layout as the shop reply: classes, goods rows, shop.
					Object[] arr = (Object[]) msg.obj;
					mGoodsClassList.clear();
					mGoodsClassList.addAll((List) arr[0]);

					mGoodInfoList.clear();
					mGoodInfoList.addAll((List) arr[1]);

					setShop((ShopInfo) arr[2]);

					// Looks for mTypeClassId in the class tree. A top-level match selects (i, 0)
					// without expanding. A child match selects (i, j) and expands the group, and
					// finished also breaks the outer loop.
					boolean finished = false;
					for (int i = 0; i < mGoodsClassList.size(); i++) {
						final GoodClass gc = mGoodsClassList.get(i);
						if (mTypeClassId.equals(gc.stc_id)) {
							mGoodClassAdapter.setSelectPosition(i, 0);
							mCurGoodClassGroupIndex = i;
							break;
						}
						if (gc.children != null && gc.children.size() > 0) {
							for (int j = 0; j < gc.children.size(); j++) {
								if (mTypeClassId.equals(gc.children.get(j).stc_id)) {
									mGoodClassAdapter.setSelectPosition(i, j);
									mCurGoodClassGroupIndex = i;
									mGoodClassListView
											.expandGroup(mCurGoodClassGroupIndex);
									finished = true;
									break;
								}
							}
						}
						if (finished) {
							break;
						}
					}
					mGoodClassAdapter.notifyDataSetChanged();
					mGoodInfoAdapter.notifyDataSetChanged();

					// Finds the requested goods row, scrolls to it and adds it to the cart, but
					// only if the cart does not hold it yet.
					for (int i = 0; i < mGoodInfoList.size(); i++) {
						if (mGoodInfoList.get(i) instanceof GoodInfo) {
							GoodInfo info = (GoodInfo) mGoodInfoList.get(i);
							if (mTypeGoodsId.equals(info.goods_id)) {
								mGoodInfoListView.setSelection(i);
								GoodInfo goodInfo = (GoodInfo) mGoodInfoList
										.get(i);
								if (!mShoppingCart.contains(goodInfo)) {
									if (!ShopInfo.STATE_RESTING.equals(mCurShopInfo.store_state)) {
										// Checks run in order: stock, then the per-goods maximum
										// (0 means no maximum), then the per-class limit (0 or
										// less means none). Only if all pass is the goods added.
										int curNum = mShoppingCart.getGoodsNum(goodInfo);
										if (curNum >= goodInfo.goods_storage) {
											showToast("商品没有更多库存了");
										} else if (goodInfo.goods_max_ordernum != 0
												&& curNum >= goodInfo.goods_max_ordernum) {
											showToast("该商品最多购买" + goodInfo.goods_max_ordernum + "件");
										} else {
											boolean canAdd = true;
											int limit = mShoppingCart.getGoodsNumLimitForGoodsClass(goodInfo.stc_id);
											if (limit > 0 && !mShoppingCart.contains(goodInfo)) {
												int classNum = mShoppingCart.getGoodsNumForGoodsClass(goodInfo.stc_id);
												if (classNum >= limit) {
													showToast("该分类下最多可以选择" + limit + "件商品");
													canAdd = false;
												}
											}
											if (canAdd) {
												// The first add of a goods that has a minimum order
												// adds that many at once. Example: minimum 3 and
												// curNum 0 give three addGoods calls; later adds go
												// one at a time.
												if (curNum == 0 && goodInfo.goods_min_ordernum != 0) {
													for (int j = 0; j < goodInfo.goods_min_ordernum; j++) {
														mShoppingCart.addGoods(goodInfo);
													}
												} else {
													mShoppingCart.addGoods(goodInfo);
												}
											}
										}
									} else {
										// A resting shop gets a toast and no add, but the bar is
										// still redrawn just below.
										showToast("店铺休息中，换个商家下单吧~");
									}
									onShoppingCartUpdate();
								}
								break;	
							}
						}
					}
				}
					break;

				// goods list with classes for a searched goods failed
				case GoodClassListController.MSG_GET_GOODS_LIST_WITH_CLASS_BY_SHOP_AND_CLASS_FAIL: {
					mTitleArrow.setVisibility(View.GONE);
					mDataLayout.setVisibility(View.GONE);
					mErrorLayout.setVisibility(View.VISIBLE);
					if (!handleFilter(msg.obj)) {
						if (msg.obj instanceof ServerException) {
							ServerException ex = (ServerException) msg.obj;
							if (ex.getCode() < 2000) {
								showToast(ex.getMsg());
							}
						} else {
							showToast("加载失败");
						}
					}

					// The retry button repeats the goods-mode load with the same intent ids.
					mErrorBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							getDataByGoods();
						}
					});
				}
					break;
				}

			}
		}
	};

	/**
	 * Finishes this activity when the COMPLETE_RECEIVER_ACTION broadcast arrives.
	 */
	class CompleteBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 无标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置内容页面
		setContentView(R.layout.activity_categorty_goods);

		// 初始化控件
		initView();
		// 搜索
		initSearchView();
		// 设置弹出框
		setupDialog();

		// The data layout stays invisible until a success reply makes it visible, so empty lists
		// are never shown.
		mDataLayout.setVisibility(View.INVISIBLE);

		// Both controllers post their replies to mHandler.
		mGoodClassListController = new GoodClassListController(
				getApplicationContext(), mHandler);
		mProfileController = new ProfileController(getApplicationContext(),
				mHandler);

		loadingAnimation = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.loading_rotate);
		loadingAnimation.setInterpolator(new LinearInterpolator());
		mLoadingImage.setAnimation(loadingAnimation);

		// Picks the load mode. Any other value, including a missing extra, starts no request.
		int type = getIntent().getIntExtra(DATA_TYPE_FIELD, 0);
		switch (type) {
		case DATA_TYPE_SHOP:
			getDataByShop();
			break;
		case DATA_TYPE_CLASS:
			getDataByClass();
			break;
		case DATA_TYPE_GOODS:
			getDataByGoods();
			break;
		}

		mReciver = new CompleteBroadcastReceiver();
		IntentFilter filter = new IntentFilter(COMPLETE_RECEIVER_ACTION);
		registerReceiver(mReciver, filter);
	}

	/**
	 * The animation start is posted through the image view, so it runs on a later main-thread turn
	 * after the loading layout becomes visible.
	 */
	private void startLoading() {
		mLoadingLayout.setVisibility(View.VISIBLE);
		mLoadingImage.post(new Runnable() {

			@Override
			public void run() {
				loadingAnimation.start();
			}
		});

	}

	/**
	 * Takes the shop id from a serialized ShopInfo under "shop" if that extra exists, otherwise
	 * from the string extra "store_id".
	 */
	private void getDataByShop() {
		startLoading();
		String store_id = "";
		if(getIntent().hasExtra("shop")){
			ShopInfo shopInfo = (ShopInfo) getIntent().getSerializableExtra(
					"shop");
			store_id = shopInfo.store_id;
		}else {
			store_id = getIntent().getStringExtra("store_id");
		}
		mGoodClassListController.getGoodsListByShop(store_id);

	}

	/**
	 * Reads region and class from the intent and passes the shop remembered for them along with
	 * the request. The result also feeds the picker's auto-open choice in the reply.
	 */
	private void getDataByClass() {
		startLoading();
		mRegionId = getIntent().getStringExtra("region_id");
		mClassId = getIntent().getStringExtra("class_id");

		mPreShopId = mProfileController.getLastChooseShopIdByClassId(mRegionId,
				mClassId);

		mGoodClassListController.getGoodsListByClass(mRegionId, mClassId,
				mPreShopId);
	}

	/**
	 * Goods mode keeps the class and goods ids in fields, because the reply handler needs them for
	 * preselection and the auto-add.
	 */
	private void getDataByGoods() {
		startLoading();
		String shop_Id = getIntent().getStringExtra("shop_id");
		mTypeClassId = getIntent().getStringExtra("class_id");
		mTypeGoodsId = getIntent().getStringExtra("goods_id");
		mGoodClassListController.getGoodsListWithClassByShopIdAndClassId(
				shop_Id, mTypeClassId);
	}

	/**
	 * The adapters wrap the same list objects that the handler clears and refills, so those fields
	 * must never be reassigned. addListener runs last, once every view is found.
	 */
	private void initView() {
		mParentLayout = (FrameLayout) findViewById(R.id.parent_layout);
		mLoadingLayout = findViewById(R.id.loading_layout);
		mDataLayout = findViewById(R.id.data_layout);
		mShopLayout = findViewById(R.id.shop_layout);
		mErrorLayout = findViewById(R.id.error_layout);
		mLoadingImage = (ImageView) findViewById(R.id.loading_image);
		mErrorMsg = (TextView) findViewById(R.id.error_message);
		mErrorBtn = (TextView) findViewById(R.id.error_btn);
		mErrorImg = (ImageView) findViewById(R.id.error_image);
		mGoodClassListView = (ExpandableListView) findViewById(R.id.category_list);
		mGoodInfoListView = (ListView) findViewById(R.id.goods_list);
		mShopListView = (ListView) findViewById(R.id.shop_list_view);
		mDownBarCartGoodsNumTip = (TextView) findViewById(R.id.count);
		mDownBarTotal = (TextView) findViewById(R.id.total);
		mDownBarSubmit = (TextView) findViewById(R.id.submit);
		mDownbarShoppingCart = findViewById(R.id.cart);
		mCartLayout = findViewById(R.id.cart_layout);
		mEmptyCartLayout = (TextView) findViewById(R.id.empty_cart_layout);

		mTitleLayout = findViewById(R.id.shop_label_layout);
		mTitle = (TextView) findViewById(R.id.shop_label);
		mTitleArrow = (ImageView) findViewById(R.id.arrow);

		mTopNoticeLayout = findViewById(R.id.top_notice_layout);
		mTopNoticeContext = (TextView) findViewById(R.id.top_notice_content);
		mNoticeLayout = findViewById(R.id.notice_layout);
		mNoticeContext = (TextView) findViewById(R.id.content);

		mShopList = new ArrayList<ShopInfo>();
		mGoodClassAdapter = new GoodsClassAdapter(getApplicationContext(),
				mGoodsClassList);
		mGoodClassListView.setAdapter(mGoodClassAdapter);

		mGoodInfoAdapter = new GoodsInfoAdapter(getApplicationContext(),
				mGoodInfoList);
		mGoodInfoListView.setAdapter(mGoodInfoAdapter);

		mShopAdapter = new ShopSelectAdapter();
		mShopListView.setAdapter(mShopAdapter);

		addListener();

	}

	/**
	 * Search only opens once a shop has loaded. It passes in_store as true together with the
	 * current shop.
	 */
	private void initSearchView() {

		findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mCurShopInfo != null) {
					Intent intent = new Intent(v.getContext(),
							GoodsSearchActivity.class);
					intent.putExtra("in_store", true);
					intent.putExtra("shop_info", mCurShopInfo);
					startActivity(intent);
				}

			}
		});
	}

	/**
	 * Makes shopInfo the current shop. It updates the title, swaps in that shop's cart, points the
	 * open dialog at it and shows or hides the notice.
	 */
	private void setShop(ShopInfo shopInfo) {
		mCurShopInfo = shopInfo;
		mTitle.setText(mCurShopInfo.store_name);

		// Each shop gets its own cart from the ShoppingCartManager singleton, so switching shops
		// keeps the earlier shop's cart apart.
		mShoppingCart = ShoppingCartManager.getInstance().getShoppingCart(
				shopInfo);
		if (mShoppingCartDialog != null) {
			mShoppingCartDialog.setShoppingCart(mShoppingCart);
			mShoppingCartDialog.update();
		}
		// An empty notice hides the top bar. Otherwise the text fills both the top bar and the
		// full notice panel.
		if (TextUtils.isEmpty(shopInfo.store_notice)) {
			mTopNoticeLayout.setVisibility(View.GONE);
		} else {
			mTopNoticeLayout.setVisibility(View.VISIBLE);
			mTopNoticeContext.setText(shopInfo.store_notice);
			mNoticeContext.setText(shopInfo.store_notice);
		}

		// The cart's shop shares the activity's class list object, so later refills of that list
		// are seen through the cart.
		mShoppingCart.getShop().mGoodClassList = mGoodsClassList;

		onShoppingCartUpdate();
	}

	/**
	 * The shared cart may have changed while the activity was in the background, so the bar and
	 * any open dialog are redrawn. Before the first load there is no cart to show.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (mShoppingCart != null) {
			onShoppingCartUpdate();
			if (mShoppingCartDialog != null) {
				mShoppingCartDialog.update();
			}
		}
	}

	/**
	 * Sets the cancel flag after the receiver is removed, so the handler drops any reply still
	 * queued.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mGoodInfoAdapter.onDestory();
		unregisterReceiver(mReciver);
		mContextCancel = true;
	}

	/**
	 * Null or empty messages are skipped, so an empty server message gives no toast.
	 */
	private void showToast(String msg) {
		if (!TextUtils.isEmpty(msg)) {
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Saves the choice for the current region and class, then binds the new shop at once so the
	 * title and cart switch before its goods arrive.
	 */
	private void selectShop(ShopInfo shopInfo) {
		mProfileController.saveLastChooseShopIdForClass(mRegionId, mClassId,
				shopInfo.store_id);
		startLoading();
		setShop(shopInfo);
		// The new shop's goods come with its first class, so that class is the current one.
		mCurGoodClassGroupIndex = 0;
		mGoodClassAdapter.setSelectPosition(0, 0);
		// The reply comes back as MSG_GET_GOODS_LIST_BY_SHOP_SUC, which replaces both lists.
		mGoodClassListController.getGoodsListByShop(shopInfo.store_id);
	}

	/**
	 * Rows for the shop picker, one per entry of mShopList.
	 */
	class ShopSelectAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mShopList.size();
		}

		@Override
		public Object getItem(int position) {
			return mShopList.size() > 0 && position < mShopList.size() ? mShopList
					.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows reuse their ViewBinder from the tag. shopInfo is refreshed on every
			// bind, so the item click listener reads the shop currently shown in that row.
			ViewBinder binder = null;
			if (convertView != null) {
				binder = (ViewBinder) convertView.getTag();
			} else {
				convertView = View.inflate(getApplicationContext(),
						R.layout.shop_select_item, null);
				binder = new ViewBinder();
				binder.name = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(binder);
			}

			binder.shopInfo = mShopList.get(position);
			binder.name.setText(binder.shopInfo.store_name);
			return convertView;
		}

		class ViewBinder {
			public TextView name;
			public ShopInfo shopInfo;
		}

	}

	/**
	 * The cart dialog is built on the first cart tap with the cart current at that moment. Later
	 * shop switches update it through setShop.
	 */
	private void setupDialog() {
		mDownbarShoppingCart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (mShoppingCartDialog == null) {
					mShoppingCartDialog = new ShoppingCartDialog(
							GoodClassListActivity.this, mShoppingCart);
					mShoppingCartDialog
							.setOnCartClearListener(new ShoppingCartDialog.onCartClearListener() {

								@Override
								public void onCartClear() {
									onShoppingCartUpdate();
								}
							});
					mShoppingCartDialog
							.setOnCartSubmitListener(new ShoppingCartDialog.OnCartSubmitListener() {

								@Override
								public void onCartSubmit() {
									// Submits first and then dismisses the dialog.
									doSubmit();
									mShoppingCartDialog.dismiss();
								}
							});

					mShoppingCartDialog
							.setOnGoodsCountChangeListener(new ShoppingCartDialog.OnGoodsCountChangeListener() {

								@Override
								public void onGoodsCountUpdate(GoodInfo goodInfo,
										int count) {
									onShoppingCartUpdate();

								}
							});
				}

				mShoppingCartDialog.show();
			}
		});
	}

	private void addListener() {

		mGoodClassListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Only a tap on a childless group other than the current one loads goods; groups
				// with children load when a child is tapped. Returning false leaves expand and
				// collapse to ExpandableListView.
				if (groupPosition != mCurGoodClassGroupIndex) {

					GoodClass gc = mGoodsClassList.get(groupPosition);
					if (gc.children == null || gc.children.size() == 0) {
						mCurSelectClassId = gc.stc_id;
						// Clears the old goods so they vanish while the new class is loading.
						mGoodInfoList.clear();
						mGoodInfoAdapter.notifyDataSetChanged();
						mGoodClassListController
								.getGoodsListByShopIdAndClassId(
										mCurShopInfo.store_id, mCurSelectClassId);
						mGoodClassAdapter.setSelectPosition(groupPosition, 0);
						mCurGoodClassGroupIndex = groupPosition;
					}

				}
				return false;
			}
		});

		mGoodClassListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// A child in another group loads the chosen child's class, or the group's own id
				// if it has no children, and the reply then scrolls to that class's header.
				if (groupPosition != mCurGoodClassGroupIndex) {
					mCurGoodClassGroupIndex = groupPosition;
					GoodClass gc = mGoodsClassList.get(groupPosition);
					mGoodInfoList.clear();
					mGoodInfoAdapter.notifyDataSetChanged();

					mCurSelectClassId = gc.stc_id;
					if (gc.children != null && gc.children.size() > 0) {
						mCurSelectClassId = gc.children.get(childPosition).stc_id;
					}

					mGoodClassListController.getGoodsListByShopIdAndClassId(
							mCurShopInfo.store_id, mCurSelectClassId);
					
					
				} else {
					// same group: scroll to the header of the chosen sub class
					int selection = 0;
					GoodClass parentGC = mGoodsClassList.get(groupPosition);
					mCurSelectClassId = parentGC.children.get(childPosition).stc_id;
					for (int i = 0; i < mGoodInfoList.size(); i++) {
						if (mGoodInfoList.get(i) instanceof GoodClass) {
							if (mCurSelectClassId
									.equals(((GoodClass) mGoodInfoList.get(i)).stc_id)) {
								break;
							}
						}
						selection++;
					}
					mGoodInfoAdapter.notifyDataSetChanged();
					mGoodInfoListView.setSelection(selection);
				}

				mGoodClassAdapter.setSelectPosition(groupPosition,
						childPosition);
				// Returns true so the child click counts as handled.
				return true;
			}
		});

		mGoodInfoListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// A fling after a drag keeps the flag set, since only the idle state clears it.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					mComputeGoodsInfoListViewScroll = true;
				} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					mComputeGoodsInfoListViewScroll = false;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Moves the highlight to the sub class of the first visible row while the user
				// scrolls.
				if (mComputeGoodsInfoListViewScroll
						&& mGoodsClassList.size() > 0
						&& mGoodInfoList.size() > 0) {
					GoodClass curGoodClassGroup = mGoodsClassList
							.get(mCurGoodClassGroupIndex);
					// A group with one child or none has nothing to move the highlight between.
					if (curGoodClassGroup.children == null
							|| curGoodClassGroup.children.size() <= 1) {
						return;
					}

					// Both header rows and goods rows give a class id, so either kind can be at
					// the top.
					Object obj = mGoodInfoList.get(firstVisibleItem);
					String classId;
					if (obj instanceof GoodInfo) {
						GoodInfo info = (GoodInfo) obj;
						classId = info.stc_id;
					} else {
						GoodClass gc = (GoodClass) obj;
						classId = gc.stc_id;
					}

					for (int i = 0; i < curGoodClassGroup.children.size(); i++) {
						if (classId
								.equals(curGoodClassGroup.children.get(i).stc_id)) {
							mGoodClassAdapter.setSelectPosition(
									mCurGoodClassGroupIndex, i);
							break;
						}

					}
				}
			}
		});

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish(true);
			}
		});

		mDownBarSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doSubmit();
			}

		});

		mShopListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Reads the shop from the tapped row's binder rather than from mShopList.
				ShopSelectAdapter.ViewBinder binder = (ShopSelectAdapter.ViewBinder) view.getTag();
				selectShop(binder.shopInfo);
				mShopLayout.setVisibility(View.GONE);
			}
		});

		// Tapping the dimmed area around the picker closes it.
		mShopLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mShopLayout.setVisibility(View.GONE);
			}
		});

		// The top notice bar opens the full notice panel. A tap on the panel or its cancel button
		// closes it.
		mTopNoticeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mNoticeLayout.setVisibility(View.VISIBLE);
			}
		});
		mNoticeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mNoticeLayout.setVisibility(View.GONE);
			}
		});
		findViewById(R.id.notice_cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mNoticeLayout.setVisibility(View.GONE);
					}
				});

		mGoodInfoAdapter
				.setOnAddOrLoseClickListener(new GoodsInfoAdapter.OnAddOrLoseClickListener() {

					@Override
					public void onLoseClick(View v, GoodInfo gi, int num) {
						onShoppingCartUpdate();

					}

					@Override
					public void onAddClick(View v, GoodInfo gi, int num) {
						// Only a positive count starts the dot flight.
						if (num > 0) {
							final ImageView animView = new ImageView(
									getApplicationContext());
							animView.setImageResource(R.drawable.shoppage_icon_shopcart_dot);
							animView.setVisibility(View.GONE);
							mParentLayout.addView(animView,
									new FrameLayout.LayoutParams(
											FrameLayout.LayoutParams.WRAP_CONTENT,
											FrameLayout.LayoutParams.WRAP_CONTENT));

							// Positions are window coordinates made relative to mDataLayout. The
							// end point is moved by (width - 40) / 2 across and raised by half the
							// cart's height plus 40.
							int[] offset = new int[2];
							mDataLayout.getLocationInWindow(offset);
							int[] startPoint = new int[2];
							v.getLocationInWindow(startPoint);
							int[] endPoint = new int[2];
							mDownbarShoppingCart.getLocationInWindow(endPoint);
							endPoint[0] += (mDownbarShoppingCart.getWidth() - 40) / 2;
							endPoint[1] -= mDownbarShoppingCart.getHeight() / 2 + 40;

							// Horizontal speed in px per ms, chosen so x reaches the end exactly
							// at 570 ms. Example: start x 600, end x 60 gives about -0.947 px per
							// ms, and at fraction 1 x = 600 - 540 = 60.
							final float speedX = (float) (endPoint[0] - startPoint[0]) / 570;// 横向速度
							// Vertical acceleration taken from the vertical gap plus 160 px. It
							// drives both the rise and the fall.
							final float speedAcYtop = (float) (endPoint[1]
									+ 160 - startPoint[1])
									* 2 / 246500.0F;// 垂直向上加速度

							// Peak upward speed: the acceleration applied over the 80 ms rise.
							final float maxSpeedTopY = 80 * speedAcYtop;

							final float topDistance = maxSpeedTopY
									* 80 / 2;

							ValueAnimator va = new ValueAnimator();
							va.setObjectValues(new PointF(startPoint[0]
									- offset[0], startPoint[1] - offset[1]),
									new PointF(endPoint[0] - offset[0],
											endPoint[1] - offset[1])

							);
							va.setDuration(570);
							// For the first 80 ms the dot rises by (maxSpeedTopY + a·t) / 2 · t,
							// then falls by a·(t - 80)² / 2. Example: at t = 40 the rise is 2400a
							// and at t = 80 it is 6400a.
							va.setEvaluator(new TypeEvaluator<PointF>() {

								// Keeps the last rise value computed, so the fall phase starts
								// from the height the rise reached. It shadows the outer
								// topDistance.
								private float topDistance;

								@Override
								public PointF evaluate(float fraction,
										PointF startValue, PointF endValue) {
									final PointF p = new PointF();
									p.x = startValue.x + speedX * fraction * 570;
									float curTime = 570 * fraction;
									if (curTime < 80) {
										topDistance = (maxSpeedTopY + speedAcYtop
												* curTime) / 2 * curTime;
										p.y = startValue.y - topDistance;
									} else {
										float otherDistance = speedAcYtop * ((570 * fraction - 80) * (570 * fraction - 80)) / 2;
										p.y = startValue.y - topDistance + otherDistance;
									}
									return p;
								}
							});
							va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

								@Override
								public void onAnimationUpdate(
										ValueAnimator animation) {
									PointF p = (PointF) animation
											.getAnimatedValue();
									animView.setX(p.x);
									animView.setY(p.y);
								}
							});

							va.start();
							animView.setVisibility(View.VISIBLE);
							va.addListener(new Animator.AnimatorListener() {

								@Override
								public void onAnimationStart(Animator animation) {
									animView.setVisibility(View.VISIBLE);
								}

								@Override
								public void onAnimationRepeat(Animator animation) {

								}

								@Override
								public void onAnimationEnd(Animator animation) {
									// After the flight the dot view is removed, and the cart icon
									// pulses from scale 1 to 1.5 and back to 1 over 300 ms.
									animView.setVisibility(View.GONE);
									mParentLayout.removeView(animView);

									PropertyValuesHolder scaleX = PropertyValuesHolder
											.ofFloat("scaleX", 1f, 1.5f, 1f);
									PropertyValuesHolder scaleY = PropertyValuesHolder
											.ofFloat("scaleY", 1f, 1.5f, 1f);
									ObjectAnimator oa = ObjectAnimator
											.ofPropertyValuesHolder(
													mDownbarShoppingCart,
													scaleX, scaleY);
									oa.setInterpolator(new AccelerateDecelerateInterpolator());
									oa.setDuration(300);
									oa.start();
								}

								@Override
								public void onAnimationCancel(Animator animation) {

								}

							});

							onShoppingCartUpdate();
						}
					}
				});
	}

	/**
	 * Redraws the cart bar from the current cart and shop. Example: a minimum of 20 with a total
	 * of 12.5 disables submit and shows the formatted gap of 7.5.
	 */
	private void onShoppingCartUpdate() {
		float total = mShoppingCart.getTotal();
		if (total >= mCurShopInfo.order_min_price) {
			mDownBarSubmit.setEnabled(true);
			mDownBarSubmit.setText("选好了");
		} else {
			String diff = Utils.formatDecimal(mCurShopInfo.order_min_price - total);
			mDownBarSubmit.setEnabled(false);
			mDownBarSubmit.setText("差" + diff + "元起送");
		}

		String totalStr = Utils.formatDecimal(total);
		mDownBarTotal.setText(totalStr);
		mDownBarCartGoodsNumTip
				.setText(String.valueOf(mShoppingCart.getGoodsCount()));
		mGoodInfoAdapter.notifyDataSetChanged();
		// Either the cart summary or the empty-cart text is shown, never both.
		if (mShoppingCart.getGoodsCount() > 0) {
			mCartLayout.setVisibility(View.VISIBLE);
			mEmptyCartLayout.setVisibility(View.INVISIBLE);
		} else {
			mCartLayout.setVisibility(View.INVISIBLE);
			mEmptyCartLayout.setVisibility(View.VISIBLE);
		}

		// A resting shop hides submit and shows its state text. A pre-order shop shows submit only
		// when the cart holds goods, and otherwise shows its start time.
		if (ShopInfo.STATE_RESTING.equals(mShoppingCart.getShop().store_state)) {
			mEmptyCartLayout.setText(mShoppingCart.getShop().state_desc);
			mDownBarSubmit.setVisibility(View.INVISIBLE);
		} else if (ShopInfo.STATE_RESTING_PRE_ORDER.equals(mShoppingCart.getShop().store_state)) {
			if (mShoppingCart.getGoodsCount() > 0) {
				mDownBarSubmit.setVisibility(View.VISIBLE);
			} else {
				mEmptyCartLayout.setText(mShoppingCart.getShop().start_working);
				mDownBarSubmit.setVisibility(View.INVISIBLE);
			}
		} else {
			mDownBarSubmit.setVisibility(View.VISIBLE);
			mEmptyCartLayout.setText("购物车是空的");
		}
	}

	/**
	 * A logged-in user goes straight to the order screen with the cart. Otherwise login opens
	 * first.
	 */
	private void doSubmit() {
		if (!mProfileController.isLogin()) {
			Intent intent = new Intent(getApplicationContext(),
					LoginActivity.class);
			// The login screen reports back through this receiver. Only RESULT_OK opens the order
			// screen, with the cart as it is at that moment.
			ResultReceiver r = new ResultReceiver(null) {
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData) {
					if (resultCode == Activity.RESULT_OK) {
						Intent intent = new Intent(getApplicationContext(),
								SubmitOrderActivity.class);
						intent.putExtra("items", mShoppingCart);
						startActivity(intent);
					}
				}
			};
			intent.putExtra("result_receiver", r);
			intent.putExtra("title", "为方便配送员联系您，请验证手机");
			startActivity(intent);
		} else {
			Intent intent = new Intent(getApplicationContext(),
					SubmitOrderActivity.class);
			intent.putExtra("items", mShoppingCart);
			startActivity(intent);

		}
	}

}
