/*
 * Searches goods by keyword and shows the results a page at a time, either across shops or inside
 * one shop, where a cart bar is also shown at the bottom. init reads the launch extras before
 * building the views, because the cart bar, the adapter mode and the search arguments all depend
 * on them. Each search creates a Tab that asks SearchManager for one page at a time, and scrolling
 * down to the footer asks for the next page. Every reply is posted to the main thread, added to
 * the adapter, and turned into layout and footer states by Tab.refreshUI. Inside a shop, the row
 * buttons, the cart dialog and onResume all recompute the bottom bar from the same ShoppingCart.
 */
package com.talrivio.user.activity;

import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivio.user.R;
import com.talrivio.user.Widget.ShoppingCartDialog;
import com.talrivio.user.logic.ManagerCallback;
import com.talrivio.user.logic.SearchManager;
import com.talrivio.user.logic.SearchManagerFactory;
import com.talrivio.user.logic.SearchObjResult;
import com.talrivio.user.logic.ShopManager;
import com.talrivio.user.logic.ShopManagerFactory;
import com.talrivio.user.logic.ShoppingCartManager;
import com.talrivio.user.model.GoodInfo;
import com.talrivio.user.model.ShopInfo;
import com.talrivio.user.model.ShoppingCart;
import com.talrivio.user.util.Utils;
import com.talrivio.user.view.FooterLoadingView;

import java.io.Serializable;
import java.util.List;

public class GoodsSearchActivity extends BasicActivity implements TextWatcher, View.OnClickListener, TextView.OnEditorActionListener {
    private SearchManager mSearchManager;
    private EditText mEditText;
    private View mDeleteBtn;
    private ListView mGoodsList;
    private Tab mTab;
    private FooterLoadingView mFootLoadingView;
    private GoodClassListController mGoodClassListController;
    /**
     * Created with the activity on the main thread, so search callbacks posted here run on that
     * thread, where the adapter list and the views may be changed.
     */
    private Handler handler = new Handler();
    private Handler mHandler = new Handler();
    
    /**
     * Tab edits this adapter's mGoodInfoList directly, so each change must be followed by
     * notifyDataSetChanged.
     */
    private GoodsSearchInfoAdapter mGoodsInfoAdapter;
    private ShopInfo mCurShopInfo;
    /**
     * Null unless a shop_info extra was given; it is then taken from the ShoppingCartManager
     * singleton for that shop.
     */
    public ShoppingCart mShoppingCart;
    
    // Variables for ShoppingCart
    private boolean mInStore;
    private TextView mDownBarCartGoodsNumTip;
    private TextView mDownBarTotal;
    private TextView mDownBarSubmit;
    private View mDownbarShoppingCart;
    private View mCartLayout, mCarLayout;
    private TextView mEmptyCartLayout;
    
    // Shopping cart detail Widget
    private ShoppingCartDialog mShoppingCartDialog;
    /**
     * Sent with every search request; mStoreId stays null without a shop_info extra, and the
     * search then spans shops.
     */
    private String mRegionId, mliveAreaId, mStoreId;
    private ShopManager mShopManager;

    @Override
    protected int getInflateLayout() {
        return R.layout.activity_goods_search;
    }

    /* (non-Javadoc)
     * @see com.talrivio.user.activity.BasicActivity#init()
     */
    @Override
    protected void init() {
    	mSearchManager = (SearchManager) SearchManagerFactory.createInterFace(this);
    	mShopManager = (ShopManager) ShopManagerFactory.createInterface(this);
    	mGoodClassListController = new GoodClassListController(getApplicationContext(),
                mHandler);
        // The extras are read before initView because the cart bar, the adapter's in-store mode
        // and the search arguments all depend on them.
        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to false, which hides the cart bar and skips every cart update.
            mInStore = intent.getBooleanExtra("in_store", false);
            mRegionId = intent.getStringExtra("region_id");
            mliveAreaId =intent.getStringExtra("live_area_id");
            Serializable seril = intent.getSerializableExtra("shop_info");
            if (seril != null) {
                mCurShopInfo = (ShopInfo) seril;
                mShoppingCart = ShoppingCartManager.getInstance()
                        .getShoppingCart(mCurShopInfo);
                mStoreId = mCurShopInfo.store_id;
            }
        }
        initView();
    }

    /* (non-Javadoc)
     * @see com.talrivio.user.activity.BasicActivity#onCreateView()
     */
    @Override
    public View onCreateView() {
        return null;
    }
    /* (non-Javadoc)
     * @see com.talrivio.user.activity.BasicActivity#onReload()
     */
    @Override
    public void onReload() {
        
    }
    
    private void initView(){
    	findViewById(R.id.title_layout).setVisibility(View.GONE);
        mSearchManager = (SearchManager) SearchManagerFactory.createInterFace(this);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mEditText = (EditText)findViewById(R.id.edit_text);
        mEditText.addTextChangedListener(this);
        mEditText.setOnEditorActionListener(this);
        findViewById(R.id.search_btn).setOnClickListener(this);
        mDeleteBtn = findViewById(R.id.delete_btn);
        mTab = new Tab();
        mDeleteBtn.setOnClickListener(this);
        mGoodsList = (ListView)findViewById(R.id.goods_list);
        mFootLoadingView = (FooterLoadingView)getLayoutInflater().inflate(R.layout.view_footer_loading, null);
        mFootLoadingView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // A footer tap only retries after a later page has failed; in every other state it
                // does nothing.
                if (mTab.status == TabStatus.error_retry)
                    doReload();
            }
        });
        mGoodsList.setOnScrollListener(mScrollListener);
        // The footer is added before setAdapter, which ListView requires on older Android
        // versions.
        mGoodsList.addFooterView(mFootLoadingView);
        mGoodsInfoAdapter = new GoodsSearchInfoAdapter(this, mInStore);
        // Every row + or - tap recomputes the bottom bar, whichever item it was.
        mGoodsInfoAdapter.setOnAddOrLoseClickListener(new GoodsInfoAdapter.OnAddOrLoseClickListener() {
            
            @Override
            public void onLoseClick(View add, GoodInfo gi,int oldnum) {
                onShoppingCartUpdate();
            }
            @Override
            public void onAddClick(View add, GoodInfo gi,int oldnum) {
                onShoppingCartUpdate();
                
            }
        });
        mGoodsList.setAdapter(mGoodsInfoAdapter);
        // Opens GoodClassListActivity in goods mode for the tapped row, passing its goods, class
        // and store ids.
        mGoodsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GoodInfo item = (GoodInfo) mGoodsInfoAdapter.getItem(position);
                Intent intent = new Intent(view.getContext(), GoodClassListActivity.class);
                intent.putExtra("type", GoodClassListActivity.DATA_TYPE_GOODS);
                intent.putExtra("goods_id", item.goods_id);
                intent.putExtra("class_id", item.stc_id);
                intent.putExtra("shop_id", item.store_id);
                startActivity(intent);
            }

        });
        initShopCart();
        showDataLayout();
    }
    
    /**
     * mCurrentPage is kept, so the page that failed is asked for again; the status is set to idle
     * first because loadData only runs from idle.
     */
    private void doReload() {
        mTab.status = TabStatus.idle;
        mTab.loadData();
    }
    
	/**
	 * The cart views are looked up only inside a shop, and onShoppingCartUpdate checks mInStore so
	 * that it never touches them otherwise. setupDialog can run before the dialog exists because
	 * the click reads the field only when tapped. The final update runs after every view has been
	 * found.
	 */
	private void initShopCart() {
        findViewById(R.id.bottom_cart_layout).setVisibility(
                mInStore ? View.VISIBLE : View.GONE);
        if (mInStore) {
            mCarLayout = findViewById(R.id.cart_layout);
            mDownBarCartGoodsNumTip = (TextView)findViewById(R.id.count);
            mDownBarTotal = (TextView)findViewById(R.id.total);
            mDownBarSubmit = (TextView)findViewById(R.id.submit);
            mDownBarSubmit.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    doSubmit();
                    
                }
            });
            mDownbarShoppingCart = findViewById(R.id.cart);
            mCartLayout = findViewById(R.id.cart_layout);
            mEmptyCartLayout = (TextView)findViewById(R.id.empty_cart_layout);
            setupDialog();
            initShopingCartDialog();
            onShoppingCartUpdate();
        }
    }
    /**
     * The dialog works on the same cart as the list, so clearing it or changing a count refreshes
     * the bar here, and its submit goes through doSubmit.
     */
    private void initShopingCartDialog() {
        mShoppingCartDialog =new ShoppingCartDialog(this, mShoppingCart);
        mShoppingCartDialog.setOnCartClearListener(new ShoppingCartDialog.onCartClearListener() {
            
            @Override
             public void onCartClear() {
                onShoppingCartUpdate();                
            }
        });
        mShoppingCartDialog.setOnCartSubmitListener(new ShoppingCartDialog.OnCartSubmitListener() {

            @Override
            public void onCartSubmit() {
                doSubmit();
            }
        });
        mShoppingCartDialog
                .setOnGoodsCountChangeListener(new ShoppingCartDialog.OnGoodsCountChangeListener() {

                    @Override
                    public void onGoodsCountUpdate(GoodInfo goodInfo, int count) {
                        onShoppingCartUpdate();
                    }
                });
        mShoppingCartDialog.setShoppingCart(mShoppingCart);
       
        mShoppingCartDialog.update();
    }
    private void setupDialog() {
        mDownbarShoppingCart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mShoppingCartDialog.show();
            }
        });
    }

    /**
     * The submit button is enabled only once the cart total reaches the shop's order_min_price.
     * For example, a minimum of 20 and a total of 12.5 give a difference formatted from 7.5, shown
     * on a disabled button.
     */
    public void onShoppingCartUpdate() {
        if (mInStore) {
            float total = mShoppingCart.getTotal();
            if (total >= mCurShopInfo.order_min_price) {
                mDownBarSubmit.setEnabled(true);
                mDownBarSubmit.setText("选好了");
            } else {
                String diff = Utils.formatDecimal(mCurShopInfo.order_min_price
                        - total);
                mDownBarSubmit.setEnabled(false);
                mDownBarSubmit.setText(String.format("差%s元起送", diff));
            }
            String sTotal = Utils.formatDecimal(total);
            mDownBarTotal.setText(sTotal);
            mDownBarCartGoodsNumTip.setText(String.valueOf(mShoppingCart
                    .getGoodsCount()));
            // The cart layout is shown when the cart holds goods, and the empty-cart text when it
            // holds none.
            if (mShoppingCart.getGoodsCount() > 0) {
                mCartLayout.setVisibility(View.VISIBLE);
                mEmptyCartLayout.setVisibility(View.INVISIBLE);
            } else {
                mCartLayout.setVisibility(View.INVISIBLE);
                mEmptyCartLayout.setVisibility(View.VISIBLE);
            }
            // With store_state "3", the empty text becomes state_desc and submit is hidden
            // whatever the cart holds. With "15", submit stays for a filled cart, and an empty
            // cart shows start_working instead. Any other state shows submit and the default empty
            // text.
            if ("3".equals(mShoppingCart.getShop().store_state)) {
                mEmptyCartLayout.setText(mShoppingCart.getShop().state_desc);
                mDownBarSubmit.setVisibility(View.INVISIBLE);
            } else if ("15".equals(mShoppingCart.getShop().store_state)) {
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
    }
    
    /**
     * Hands the whole cart to SubmitOrderActivity under the items extra; both the bottom bar and
     * the dialog call this.
     */
    private void doSubmit() {
        Intent submitIntent = new Intent(getApplicationContext(),
                SubmitOrderActivity.class);
        submitIntent.putExtra("items", mShoppingCart);
        startActivity(submitIntent);
    }
    
    private AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            // Runs on every scroll callback once the last row is visible, and the footer counts as
            // a row. For example, 20 results plus the footer make 21, so 6 rows visible from row
            // 15 trigger a load. loadData ignores the call unless the tab is idle, so nothing
            // repeats while a page is loading, after finished or after error_retry. Before the
            // first search the tab's status is null, and nothing loads.
            if (firstVisibleItem + visibleItemCount == totalItemCount) {
                mTab.loadData();
                
            }
        }
    };

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        doSearch();
        return true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
    
    private void refreshUI() {
        boolean isEmpty = TextUtils.isEmpty(mEditText.getText().toString());
        mGoodsList.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        mDeleteBtn.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        mGoodsInfoAdapter.mGoodInfoList.clear();
        mGoodsInfoAdapter.notifyDataSetChanged();
        showDataLayout();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.search_btn:
            doSearch();
            break;
        // Only the query text is cleared here.
        case R.id.delete_btn:
            mEditText.setText("");
            break;
        }
    }

    /**
     * The query is trimmed, and a blank one shows a toast and keeps the current results. Each search
     * gets a new tab, and reset() puts it at page 1 and idle, so loadData runs even after finished or
     * error_retry. Page 1 also makes the response replace the old list. Replies to an earlier
     * search's tab are dropped.
     */
    private void doSearch(){
        String searchWords = mEditText.getText().toString().trim();
        if(TextUtils.isEmpty(searchWords)){
            Toast.makeText(this, "木有输入内容~", Toast.LENGTH_SHORT).show();
            return;
        }
        mTab = new Tab();
        mTab.reset();
        mTab.searchWords = searchWords;
        mTab.loadData();
        Utils.hideInputMethod(this);
    }
    
    /**
     * idle means the next page may be loaded, loading means a request is in flight, finished means
     * the last page has arrived, and error_retry waits for a footer tap.
     */
    enum TabStatus {
        idle,
        error_retry, loading, finished
    }
    
    /**
     * Holds one search's paging state: mCurrentPage is the next page to ask for, and status
     * decides whether loadData may run. The callbacks compare themselves with mTab before touching
     * the list.
     */
    class Tab {
        String searchWords = "";
        public int mCurrentPage = 1;
        public TabStatus status;

        public void reset() {
            mCurrentPage = 1;
            status = TabStatus.idle;
        }

        /**
         * Only from idle: it switches to loading and updates the UI first, then asks for page
         * mCurrentPage of searchWords with the region, live area and store ids.
         */
        public void loadData() {
            if (status == TabStatus.idle) {
                status = TabStatus.loading;
                // This calls Tab's own refreshUI, which shadows the activity method of the same
                // name.
                refreshUI();
                mSearchManager.getSearchGoodsList(new ManagerCallback(){

                    @Override
                    public void onSucc(final Object data) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (mTab != Tab.this) {
                                    return;
                                }
                                // Page 1 replaces the list and later pages are appended. For
                                // example, page 1 with isEnd false leaves the tab idle at page 2,
                                // so the next scroll fetches page 2. isEnd true stops paging and
                                // leaves the page number unchanged.
                                SearchObjResult result=(SearchObjResult) data;
                                List<GoodInfo> goodinfo = (List<GoodInfo>)result.object;
                                if (mCurrentPage == 1) {
                                    mGoodsInfoAdapter.mGoodInfoList.clear();
                                }
                                mGoodsInfoAdapter.mGoodInfoList
                                        .addAll(goodinfo);
                                mGoodsInfoAdapter.notifyDataSetChanged();
                                status = result.isEnd ? TabStatus.finished
                                        : TabStatus.idle;
                                if (!result.isEnd) {
                                    mCurrentPage++;
                                }
                                refreshUI();
                            }
                        });
                    }

                    @Override
                    public void onFail(final Exception e) {
                            handler.post(new Runnable() {
                                
                                @Override
                                public void run() {
                                    if (mTab != Tab.this) {
                                        return;
                                    }
                                    // The error goes to handleFilter, and then the tab enters
                                    // error_retry, which only a footer tap through doReload
                                    // leaves.
                                    handleFilter(e);
                                    status = TabStatus.error_retry;
                                    refreshUI();
                                   
                                }
                            });
                    }
                    
                    
                }, searchWords, mRegionId, mliveAreaId,mStoreId,mCurrentPage);
            }
        }
        
        /**
         * Maps the status onto the main layout and the footer's two views: the spinner is shown
         * only while a later page loads, and the reload view only after a later page fails.
         */
        public void refreshUI() {
            switch (status) {
            case idle: {
                showDataLayout();
                mFootLoadingView.mReloadView.setVisibility(View.GONE);
                mFootLoadingView.mLoadingLayout.setVisibility(View.GONE);
            }
                break;
            case loading: {
                // A first page shows the full-screen loading layout, while later pages keep the
                // list visible and show the footer spinner.
                if (mCurrentPage == 1) {
                    showLoadingLayout();
                    mFootLoadingView.mReloadView.setVisibility(View.GONE);
                    mFootLoadingView.mLoadingLayout.setVisibility(View.GONE);
                } else {
                    showDataLayout();
                    mFootLoadingView.mReloadView.setVisibility(View.GONE);
                    mFootLoadingView.mLoadingLayout.setVisibility(View.VISIBLE);
                }
            }
                break;
            case finished: {
                showDataLayout();
                // mCurrentPage is still 1 here only when the first page was also the last one, so
                // an empty list then shows the empty layout with a message.
                if (mCurrentPage == 1) {
                    if (mGoodsInfoAdapter.mGoodInfoList.size() > 0) {
                        showDataLayout();
                    } else {
                        showEmptyLayout("没有找到相关的餐厅和菜品");
                    }
                }
                mFootLoadingView.mReloadView.setVisibility(View.GONE);
                mFootLoadingView.mLoadingLayout.setVisibility(View.GONE);
            }
                break;
            case error_retry: {
                showDataLayout();
                // A failed first page shows a toast only; a failed later page also shows the
                // footer's reload view.
                if (mCurrentPage == 1) {
                    Toast.makeText(GoodsSearchActivity.this, "网络连接不可用,请稍后重试", Toast.LENGTH_SHORT).show();
                    mFootLoadingView.mReloadView.setVisibility(View.GONE);
                    mFootLoadingView.mLoadingLayout.setVisibility(View.GONE);
                } else {
                    Toast.makeText(GoodsSearchActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
                    mFootLoadingView.mReloadView.setVisibility(View.VISIBLE);
                    mFootLoadingView.mLoadingLayout.setVisibility(View.GONE);
                }
            }
                break;
            }
        }
    }
    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The bar and the rows are redrawn on return, since the cart may have changed while
        // another screen was in front.
        onShoppingCartUpdate();
        mGoodsInfoAdapter.notifyDataSetChanged();
    }

}
