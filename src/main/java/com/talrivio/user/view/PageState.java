package com.talrivio.user.view;

/**
 * ShoppingCartFragment.updateViewState maps each state to the error, list or loading view; only
 * DATA shows the checkout bar.
 */
public enum PageState {
	LOADING /* 加载中 */, EMPTY /* 无数据 */, LOGOUT /* 未登录 */, DATA /* 有数据 */
}
