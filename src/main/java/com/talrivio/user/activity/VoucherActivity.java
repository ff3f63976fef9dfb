/*
 * The activity keeps curPage and hasNextPage across requests. init and onReload show the loading
 * layout and fetch curPage, pull-down resets it to page 1 first, and pull-up fetches only while
 * hasNextPage holds. Each reply is applied on the UI thread. Success fills the adapter's
 * mVoucherList and advances curPage. Failure leaves curPage as it was, so the next pull-up asks
 * for the same page again.
 */
package com.talrivio.user.activity;

import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talrivio.user.R;
import com.talrivio.user.exception.ServerException;
import com.talrivio.user.logic.ManagerCallback;
import com.talrivio.user.logic.ProfileManager;
import com.talrivio.user.logic.ProfileManagerFactory;
import com.talrivio.user.logic.SearchObjResult;
import com.talrivio.user.model.Voucher;
import com.talrivio.user.view.VoucherAdapter;

import java.util.List;

/**
 * The user's vouchers, page by page: pull down reloads the first page, pull up asks for the next.
 */
public class VoucherActivity extends BasicActivity {

	private ProfileManager mProfileManager;
	private PullToRefreshListView mListView;
	private VoucherAdapter mAdapter;
	private int curPage = 1;
	private boolean hasNextPage = true;

	@Override
	public View onCreateView() {
		return getLayoutInflater().inflate(R.layout.activity_voucher, null);
	}

	@Override
	protected void init() {
		setBasicTitle("我的优惠券");
		mProfileManager = (ProfileManager) ProfileManagerFactory.createInterface(getApplicationContext());
		mListView = (PullToRefreshListView) findViewById(R.id.listview);
		mAdapter = new VoucherAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				curPage = 1;
				requestData();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if (hasNextPage) {
					requestData();
				} else {
					mListView.post(new Runnable() {
						@Override
						public void run() {
							mListView.onRefreshComplete();
							showToast("已经是最后一页");
						}
					});
				}
			}
		});
		showLoadingLayout();
		requestData();
	}

	@Override
	public void onReload() {
		showLoadingLayout();
		requestData();
	}

	private void requestData() {
		// The page is captured when the request is sent, so a reply is applied to the page it
		// asked for, even if a pull-down resets curPage in the meantime.
		final int page = curPage;
		mProfileManager.getVouchersList(new ManagerCallback() {

			@Override
			public void onSucc(final Object obj) {
				runOnUiThread(new Runnable() {
					@SuppressWarnings("unchecked")
					@Override
					public void run() {
						SearchObjResult result = (SearchObjResult) obj;
						mListView.onRefreshComplete();
						showDataLayout();
						// Page 1 replaces the list; later pages append.
						if (page == 1) {
							mAdapter.mVoucherList.clear();
						}
						mAdapter.mVoucherList.addAll((List<Voucher>) result.object);
						mAdapter.notifyDataSetChanged();
						// This is checked after adding, so the empty layout replaces the data
						// layout only when the list holds nothing at all.
						if (mAdapter.getCount() == 0) {
							showEmptyLayout("暂无优惠券");
						}
						hasNextPage = !result.isEnd;
						// For example, page 2 answered with isEnd false makes curPage 3 and keeps
						// pull-up allowed.
						curPage = page + 1;
					}
				});
			}

			@Override
			public void onFail(final Exception e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mListView.onRefreshComplete();
						// When handleFilter returns true, nothing else is shown for this error.
						if (handleFilter(e)) {
							return;
						}
						// A failed later page keeps the vouchers already shown instead of
						// switching to the error layout.
						if (page == 1) {
							showErrorLayout(e instanceof ServerException ? ERROR_TYPE_SERVER : ERROR_TYPE_WIFI);
						}
						// Only server codes below 2000 are toasted, including code 0 from
						// ServerException's message-only constructor.
						if (e instanceof ServerException && ((ServerException) e).getCode() < 2000) {
							showToast(((ServerException) e).getMsg());
						}
					}
				});
			}
		}, page);
	}
}
