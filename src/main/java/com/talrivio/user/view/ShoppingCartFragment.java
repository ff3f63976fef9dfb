/*
 * Shows the shopping cart in one of four page states: loading, empty, logged out, or a list with a
 * checkout bar. refreshCart checks login, collects the cart's goods ids and starts
 * CartGoodsLoader, which was created with CartHandler as its handler. loadCart copies
 * ShoppingCartManager's carts into the list shared with CartAdapter. Each path sets pageState and
 * ends in updateViewState, which toggles the error, list, loading and checkout views. Refreshes
 * run on resume, when the page becomes visible, and on login or logout.
 */
package com.talrivio.user.view;

import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrivio.user.R;
import com.talrivio.user.Widget.ErrorLayout;
import com.talrivio.user.Widget.LoadingLayout;
import com.talrivio.user.logic.ShoppingCartManager;
import com.talrivio.user.model.ShoppingCart;
import com.talrivio.user.model.ShoppingCartItem;

import java.util.ArrayList;
import java.util.List;

public class ShoppingCartFragment extends UMengFragment {

	LoadingLayout loadingLayout;
	private View contentView;
	private ErrorLayout errorLayout;
	private View listContainer;
	View deleteView;
	private View selectAllView;
	private View checkoutBar;
	View tipView;
	ImageView goodsImage;
	TextView goodsName;
	TextView goodsSpec;
	TextView goodsPrice;
	TextView originalPrice;
	TextView goodsCount;
	TextView totalPrice;
	ImageView addButton;
	ImageView minusButton;
	TextView quantityText;
	TextView totalText;

	/**
	 * refreshCart starts no new load while this is LOADING; it leaves LOADING only when loadCart
	 * or refreshCart sets DATA, EMPTY or LOGOUT.
	 */
	private PageState pageState;
	private ProfileController userInfoManager;
	/**
	 * Reused buffer for the comma-separated goods id list; it is cleared at the start of each
	 * load.
	 */
	private StringBuffer goodsIds;
	private CartGoodsLoader cartGoodsLoader;
	/**
	 * Handed to CartGoodsLoader in initViews.
	 */
	private Handler handler = new CartHandler(this);
	private ListView cartList;

	/**
	 * The same list instance is given to CartAdapter, so loadCart edits it in place and notifies
	 * the adapter instead of replacing it.
	 */
	List<ShoppingCart> carts;
	CartAdapter cartAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated and wired only once and kept across view recreations. A kept view
		// may still sit in the previous container, so that parent's children are cleared before
		// returning, because a view can have only one parent.
		if (contentView == null) {
			contentView = getActivity().getLayoutInflater().inflate(R.layout.fragment_shopping_cart, null);
			initViews(contentView);
		}
		ViewGroup parent = (ViewGroup) contentView.getParent();
		if (parent != null) {
			parent.removeAllViewsInLayout();
		}
		return contentView;
	}

	private void initViews(View root) {
		// This is created here, and refreshCart reads login state from it, so refreshes can only
		// run after the view exists; hence the contentView checks in onResume and
		// setUserVisibleHint.
		this.userInfoManager = new ProfileController(getActivity().getApplicationContext(), new Handler());
		this.cartGoodsLoader = new CartGoodsLoader(getActivity().getApplicationContext(), handler);
		goodsIds = new StringBuffer();
		listContainer = root.findViewById(R.id.shopping_cart_list_container);
		errorLayout = (ErrorLayout) root.findViewById(R.id.shopping_cart_error);
		loadingLayout = (LoadingLayout) root.findViewById(R.id.shopping_cart_loading);
		errorLayout.setErrorImg(R.drawable.shoppingcart_img);
		checkoutBar = root.findViewById(R.id.shopping_cart_checkout);
		// Hidden until a DATA state shows it.
		checkoutBar.setVisibility(View.INVISIBLE);

		// init tip
		tipView = root.findViewById(R.id.list_tip);
		goodsImage = (ImageView) root.findViewById(R.id.cart_goods_image);
		goodsName = (TextView) root.findViewById(R.id.cart_goods_name);
		goodsSpec = (TextView) root.findViewById(R.id.cart_goods_spec);
		goodsPrice = (TextView) root.findViewById(R.id.cart_goods_price);
		originalPrice = (TextView) root.findViewById(R.id.cart_goods_original_price);
		// Strike-through marks the original price.
		originalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		goodsCount = (TextView) root.findViewById(R.id.cart_goods_count);
		totalPrice = (TextView) root.findViewById(R.id.cart_goods_total_price);

		addButton = (ImageView) root.findViewById(R.id.list_item_add);
		minusButton = (ImageView) root.findViewById(R.id.list_item_minus);
		quantityText = (TextView) root.findViewById(R.id.list_item_quantity);

		totalText = (TextView) root.findViewById(R.id.cart_checkout_total);
		deleteView = root.findViewById(R.id.cart_item_delete);
		selectAllView = root.findViewById(R.id.cart_goods_select_all);
		tipView.setVisibility(View.INVISIBLE);

		cartList = (ListView) root.findViewById(R.id.shopping_cart_list);
		carts = new ArrayList<ShoppingCart>();
		cartAdapter = new CartAdapter(getActivity(), carts);
		cartList.setAdapter(cartAdapter);

		bindListeners();
	}

	private void updateViewState() {
		// The checkout bar is hidden first so that only the DATA case shows it.
		checkoutBar.setVisibility(View.INVISIBLE);
		switch (pageState) {
		case DATA:
			errorLayout.setVisibility(View.GONE);
			listContainer.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.GONE);
			checkoutBar.setVisibility(View.VISIBLE);
			break;
		case EMPTY:
			// The error layout serves as both the empty and the logged-out screen. Its message,
			// button title and action are swapped per state, so EmptyCartAction and LogoutAction
			// replace each other.
			errorLayout.setErrorMsg("购物车空空如也，快去逛逛吧~");
			errorLayout.setFixActionTitle("去逛逛");
			errorLayout.setFixActionLisener(new EmptyCartAction(this));
			errorLayout.setVisibility(View.VISIBLE);
			listContainer.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.GONE);
			break;
		case LOGOUT:
			errorLayout.setErrorMsg("登陆后再来买买买");
			errorLayout.setFixActionTitle("登录/注册");
			errorLayout.setFixActionLisener(new LogoutAction(this));
			errorLayout.setVisibility(View.VISIBLE);
			listContainer.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.GONE);
			break;
		case LOADING:
			errorLayout.setVisibility(View.GONE);
			listContainer.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.VISIBLE);
			loadingLayout.startLoading();
			break;
		default:
			break;
		}
	}

	private void bindListeners() {
		checkoutBar.setOnClickListener(new CheckoutClickListener(this));
		cartAdapter.setItemChangeListener(new CartItemChangeListener(this));
		cartAdapter.setSelectListener(new CartSelectListener(this));
		deleteView.setOnClickListener(new DeleteClickListener(this));
		tipView.setOnClickListener(new CartCheckoutListener(this));
	}

	/**
	 * 隐藏下单提示
	 */
	final void hideTip() {
		if (this.tipView != null) {
			if (this.tipView.getVisibility() == View.VISIBLE) {
				this.tipView.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * 加载购物车
	 */
	final void loadCart() {
		hideTip();
		// The manager's carts are copied into the adapter list only when there are any. With none,
		// the list is left untouched and the empty screen covers it.
		List<ShoppingCart> carts = ShoppingCartManager.getInstance().getCarts();
		if (carts.size() > 0) {
			this.carts.clear();
			this.carts.addAll(carts);
			this.cartAdapter.notifyDataSetChanged();
			this.pageState = PageState.DATA;
		} else {
			this.pageState = PageState.EMPTY;
		}
		this.updateViewState();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refresh only when this page is the visible one and its views exist.
		if (getUserVisibleHint() && contentView != null) {
			this.refreshCart();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// This hint can arrive before onCreateView, while userInfoManager is still null, so
		// contentView guards the refresh.
		if (isVisibleToUser && contentView != null) {
			this.refreshCart();
		}
	}

	@Override
	protected void onUserLogin() {
		this.refreshCart();
	}

	@Override
	protected void onUserLogout() {
		refreshCart();
	}

	final void refreshCart() {
		// A logged-out user gets the login screen without the cart being read. A logged-in user
		// with no carts gets the empty screen.
		if (userInfoManager.isLogin()) {
			List<ShoppingCart> carts = ShoppingCartManager.getInstance().getCarts();
			if (carts.size() > 0) {
				if (this.pageState != PageState.LOADING) {
					// 按购物车中的商品 id 加载数据
					goodsIds.setLength(0);
					// Collects every item's goods id followed by a comma, then strips the last
					// comma. For example, ids 12 and 7 give "12,7," and then "12,7"; with no items
					// the string stays empty.
					for (ShoppingCart cart : carts) {
						for (ShoppingCartItem item : cart.items) {
							goodsIds.append(item.goodInfo.goods_id).append(",");
						}
					}
					String goodsIdStr = goodsIds.toString();
					if (!TextUtils.isEmpty(goodsIdStr) && goodsIdStr.length() > 0) {
						goodsIdStr = goodsIdStr.substring(0, goodsIdStr.length() - 1);
					} else {
						goodsIdStr = "";
					}
					// The load is started before the state becomes LOADING. A repeat call while
					// LOADING sends no second request but still reruns updateViewState.
					cartGoodsLoader.load(goodsIdStr);
					this.pageState = PageState.LOADING;
				}
			} else {
				this.pageState = PageState.EMPTY;
			}
		} else {
			this.pageState = PageState.LOGOUT;
		}
		this.updateViewState();
	}
}
