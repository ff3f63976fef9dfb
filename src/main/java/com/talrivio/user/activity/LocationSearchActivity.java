/*
 * Lets the user choose a live area by typing a search, by tapping a saved history entry, or by
 * locating the device, then stores the choice and closes. Each edit of the search field sends a
 * query to SearchManager, scoped to the current city's id. The callbacks post their view updates
 * through the main-thread handler, and refreshUI shows the history list when the field is empty
 * and the result list otherwise. Every choice ends in finish(LiveAreaInfo), which writes the
 * area's fields to KvStorage, sends them to the ResultReceiver from the intent and closes the
 * activity. The city picker loads its list on first use and then only toggles an overlay.
 */
package com.talrivio.user.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivio.user.R;
import com.talrivio.user.kvstorage.KvFactory;
import com.talrivio.user.kvstorage.KvStorage;
import com.talrivio.user.logic.ManagerCallback;
import com.talrivio.user.logic.SearchManager;
import com.talrivio.user.logic.SearchManagerFactory;
import com.talrivio.user.model.CityInfo;
import com.talrivio.user.model.LiveAreaInfo;
import com.talrivio.user.util.Utils;
import com.talrivio.user.view.IndexController;
import com.talrivio.user.view.LocationHistoryAdapter;
import com.talrivio.user.view.LocationResultAdapter;

import java.util.ArrayList;
import java.util.List;

public class LocationSearchActivity extends BasicActivity implements TextWatcher, OnClickListener {
	private static final String Tag = "LocationSearchActivity";
	/**
	 * Handler tied to the thread that constructs the activity; network callbacks from search and
	 * city loading post their view work through it.
	 */
	private Handler handler = new Handler();
	private EditText mEditText;
	/**
	 * Stays null when the launching intent has no "result_receiver" extra; finish then only stores
	 * the choice and closes.
	 */
	private ResultReceiver mResultReceiver;
	private SearchManager mSearchManager;
	private LocationHistoryAdapter mHistoryAdapter;
	private LocationResultAdapter mResultAdapter;
	private ListView mResultListView,mHistoryListView;
	private KvStorage mKvStorage;
	private View mNoResultView, mHistoryHeader, mHistoryFooter,mCityLayoutView;
	private TextView mLocationText, mCityText;
	private IndexController mIndexController;
	private View mRootLayout;
	private ListView mCityListView;
	private CitysAdapter mCityAdapter;
	/**
	 * Restored from SearchManager at start and replaced when a city is picked; its city_id scopes
	 * every search, and an empty id is sent while it is null.
	 */
	private CityInfo mCurrentCity;
	@Override
	public View onCreateView() {
		mRootLayout = getLayoutInflater().inflate(R.layout.activity_location_search, null);
		initView();
		return mRootLayout;
	}

	/**
	 * Builds every view from mRootLayout, so it must run after the inflate in onCreateView.
	 */
	private void initView() {
		mKvStorage = (KvStorage) KvFactory.createInterface(getApplicationContext());
		setBasicTitle("选择地址");
		
		Parcelable objResultReceiver = getIntent().getParcelableExtra("result_receiver");
		if (objResultReceiver != null) {
			mResultReceiver = (ResultReceiver) objResultReceiver;
		}

		mSearchManager = (SearchManager) SearchManagerFactory.createInterFace(this);
		
		// mHandler is a field initializer, so it already exists here; the controller reports its
		// result back through it as MSG_GET_LIVEAREA_SUCC or MSG_GET_LIVEAREA_FAIL.
		mIndexController = new IndexController(getApplicationContext(), mHandler);
		
		mEditText = (EditText) mRootLayout.findViewById(R.id.edit_text);
		mEditText.addTextChangedListener(this);
		mResultListView = (ListView) mRootLayout.findViewById(R.id.search_result_list);
		mHistoryListView = (ListView) mRootLayout.findViewById(R.id.history_list);

		// The header and footer are added before setAdapter is called, because older platform
		// versions reject header views added after an adapter is set.
		mHistoryHeader = getLayoutInflater().inflate(R.layout.search_location_list_header, null);
		mLocationText = (TextView) mHistoryHeader.findViewById(R.id.location_text);
		mLocationText.setText("定位当前位置");
		mHistoryHeader.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mLocationText.setText("定位中...");
				// Clicks on the header stay disabled until mHandler gets MSG_GET_LIVEAREA_SUCC or
				// MSG_GET_LIVEAREA_FAIL, so only one location request runs at a time.
				mHistoryHeader.setClickable(false);
				mIndexController.getLocation();
			}
		});

		mHistoryFooter = getLayoutInflater().inflate(R.layout.search_location_list_footer, null);
		mHistoryFooter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clearHistory();
			}
		});
		mRootLayout.findViewById(R.id.shadow).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showOrHideCityLayoutView();
			}
		});
		mHistoryListView.addHeaderView(mHistoryHeader);

		mHistoryAdapter = new LocationHistoryAdapter(this);
		List<LiveAreaInfo> historys = mSearchManager.getLocationHistory(this);
		// The clear-history footer is added only when saved history exists; clearHistory removes
		// it again.
		if (historys != null && historys.size() > 0) {
			// The adapter keeps the manager's list itself, so later appends and clears change this
			// same list.
			mHistoryAdapter.mLiveAreaInfos = historys;
			mHistoryListView.addFooterView(mHistoryFooter);
		}
		mHistoryListView.setAdapter(mHistoryAdapter);

		mResultAdapter = new LocationResultAdapter(this);
		mResultListView.setAdapter(mResultAdapter);
		mResultListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				LiveAreaInfo liveAreaInfo = (LiveAreaInfo) mResultAdapter.getItem(position);
				onResultItemClicked(liveAreaInfo);
			}
		});
		mHistoryListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Position 0 is the location header, so history rows are shifted by one: position
				// 1 maps to history item 0.
				if (position > 0) {
					LiveAreaInfo liveAreaInfo = (LiveAreaInfo) mHistoryAdapter.getItem(position-1);
					finish(liveAreaInfo);
				}
			}
		});
		mNoResultView = mRootLayout.findViewById(R.id.search_empty_result);
		initCityLayoutView();
		showDataLayout();
	}
	/**
	 * Clears the stored history first and then the in-memory list, and removes the footer so the
	 * clear option is hidden once nothing is left.
	 */
	private void clearHistory() {
		mSearchManager.clearLocationHistory(this);
		mHistoryAdapter.mLiveAreaInfos.clear();
		mHistoryAdapter.notifyDataSetChanged();
		mHistoryListView.removeFooterView(mHistoryFooter);
	}
	
	/**
	 * History is kept free of duplicates by live_area_id. For example, if history holds ids "7"
	 * and "9", tapping "9" saves nothing, while tapping "12" appends it and saves the whole
	 * three-entry list.
	 */
	private void onResultItemClicked(LiveAreaInfo liveAreaInfo) {
		boolean saveToHistory = true;
		for(int i = 0 ; i < mHistoryAdapter.mLiveAreaInfos.size(); i++){
			LiveAreaInfo  item = mHistoryAdapter.mLiveAreaInfos.get(i);
			if(item.live_area_id.equals(liveAreaInfo.live_area_id)){
				saveToHistory = false;
				break;
			}
		}
		if(saveToHistory){
			mHistoryAdapter.mLiveAreaInfos.add(liveAreaInfo);
			mHistoryAdapter.notifyDataSetChanged();
			boolean result = mSearchManager.setLocationHistory(this, mHistoryAdapter.mLiveAreaInfos);
			Log.d(Tag, "save to  history "+result);
		}
		finish(liveAreaInfo);
	}

	/**
	 * A null area skips storage, but the receiver still gets a bundle holding null and the
	 * activity still closes.
	 */
	private void finish(LiveAreaInfo liveAreaInfo) {
		if (liveAreaInfo != null) {
			mKvStorage.putString("live_area_id_key", liveAreaInfo.live_area_id);
			mKvStorage.putString("live_area_name_key", liveAreaInfo.live_area_name);
			mKvStorage.putString("region_id_key", liveAreaInfo.region_id);
			mKvStorage.putString("region_name_key", liveAreaInfo.region_name);
			mKvStorage.putString("live_area_city_key", liveAreaInfo.city_name);
			// Commit comes after all five puts so they are written together.
			mKvStorage.commit();
		}
		if (mResultReceiver != null) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("liveareainfo", liveAreaInfo);
			mResultReceiver.send(Activity.RESULT_OK, bundle);
		}
		finish();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.city_choose:
			cityChoose();
			break;

		default:
			break;
		}
		
	}
	@Override
	public void onReload() {
		doSearch();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Every edit sends a new request; replies for older text are discarded when they arrive.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		doSearch();
		refreshUI();
	}

	/**
	 * Text that is empty or only whitespace after trimming sends no request, so the result adapter
	 * keeps its previous rows.
	 */
	private void doSearch() {
		showDataLayout();
		String strSearch = mEditText.getText().toString().trim();
		if (strSearch.length() > 0) {
			mSearchManager.getLiveAreaList(new ManagerCallback() {
				@Override
				public void onSucc(final Object data) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// A reply to an earlier text is dropped, so the list matches the field.
							if (!strSearch.equals(mEditText.getText().toString().trim())) {
								return;
							}
							onSearchedFromWeb((ArrayList<LiveAreaInfo>) data);
							refreshUI();
							// The empty-result view appears only when the adapter has no rows and
							// the result list is the one on screen.
							mNoResultView.setVisibility(mResultAdapter.getCount() == 0 && mResultListView.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
						}
					});
				}

				@Override
				public void onFail(final Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							mNoResultView.setVisibility(mResultAdapter.getCount() == 0 && mResultListView.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
							// The toast is shown only when the base class's handleFilter reports
							// it did not handle the exception.
							boolean handle = handleFilter(e);
							if(!handle){
								Toast.makeText(LocationSearchActivity.this, "网络连接不可用,请稍后重试", Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}, strSearch,mCurrentCity!=null?mCurrentCity.city_id:"");
		}
	}
	private void refreshUI() {
		// Only a truly empty field shows history; a field holding just spaces shows the result
		// list.
		boolean showHistoryList = TextUtils.isEmpty(mEditText.getText().toString());
		mHistoryListView.setVisibility(showHistoryList ? View.VISIBLE : View.GONE);
		mResultListView.setVisibility(showHistoryList ? View.GONE : View.VISIBLE);
		// Hiding the result list also hides its empty-result view, so that view never appears over
		// the history.
		if(mResultListView.getVisibility() == View.GONE){
			mNoResultView.setVisibility(View.GONE);
		}
	}

	/**
	 * Replaces the previous results outright rather than appending to them.
	 */
	private void onSearchedFromWeb(ArrayList<LiveAreaInfo> data) {
		mResultAdapter.mLiveAreaInfos.clear();
		mResultAdapter.mLiveAreaInfos.addAll(data);
		mResultAdapter.notifyDataSetChanged();
	} 
	/**
	 * Receives location results from IndexController on the main thread, so it may touch views
	 * directly.
	 */
	private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
        	switch (msg.what) {
			// location succeeded
			case IndexController.MSG_GET_LIVEAREA_SUCC:
				// Both branches re-enable the header so a new location request can be made.
				mHistoryHeader.setClickable(true);
				LiveAreaInfo liveArea = (LiveAreaInfo)msg.obj;
				// A located area closes the activity the same way a tapped row does, but it is not
				// added to history.
				finish(liveArea);
				break;
			// location failed
			case IndexController.MSG_GET_LIVEAREA_FAIL:
				mHistoryHeader.setClickable(true);
				// The header text changes to a retry prompt, and the header stays clickable for
				// another attempt.
				mLocationText.setText("定位失败,点击重新定位");
				Toast.makeText(LocationSearchActivity.this, "定位失败", Toast.LENGTH_SHORT).show();
				break;	
			default:
				break;
			}
        };
    };
	/**
	 * Wires the city overlay and shows the saved city's name if one was stored earlier.
	 */
	private void initCityLayoutView(){
    	mRootLayout.findViewById(R.id.city_choose).setOnClickListener(this);
    	mCityLayoutView = mRootLayout.findViewById(R.id.city_layout);
    	mCityListView = (ListView) mRootLayout.findViewById(R.id.city_list);
		mCityText = (TextView) mRootLayout.findViewById(R.id.city_txt);
    	mCityListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// A picked city is saved at once, so it applies to later searches and to the next
				// launch.
				mCurrentCity = mCityAdapter.getItem(position);
				mSearchManager.saveCityInfo(LocationSearchActivity.this, mCurrentCity);
				mCityText.setText(mCurrentCity.city_name);
				showOrHideCityLayoutView();
			}
		});
    	mCurrentCity = mSearchManager.getCityInfo(this);
    	if(mCurrentCity != null){
    		mCityText.setText(mCurrentCity.city_name);
    	}
    }
    /**
     * Flips the overlay between shown and hidden; the shadow tap, a city pick and cityChoose all
     * use it.
     */
    private void showOrHideCityLayoutView(){
    	mCityLayoutView.setVisibility(mCityLayoutView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }
    /**
     * Hides the keyboard first. The first call fetches the city list behind a progress dialog, and
     * later calls only toggle the overlay.
     */
    private void cityChoose(){
    	Utils.hideInputMethod(LocationSearchActivity.this);
    	if(mCityAdapter != null){
    		showOrHideCityLayoutView();
    	}else{
    		//加载数据
    		final ProgressDialog dialog = new ProgressDialog(this);
    		dialog.show();
        	mSearchManager.getCityList(new ManagerCallback() {
    			@Override
    			public void onSucc(final Object data) {
    				handler.post(new Runnable() {
						@Override
						public void run() {
			    			dialog.dismiss();
			    			ArrayList<CityInfo> cityInfos = (ArrayList<CityInfo>) data;
			    			// Setting mCityAdapter here makes later taps only toggle the overlay.
			    			// On failure it stays null, so the next tap fetches the list again.
			    			mCityAdapter = new CitysAdapter(LocationSearchActivity.this, cityInfos);
			    			mCityListView.setAdapter(mCityAdapter);
			    			showOrHideCityLayoutView();
						}
					});
    			}
    			@Override
    			public void onFail(final Exception e) {
    				handler.post(new Runnable() {
						@Override
						public void run() {
			    			boolean handle = handleFilter(e);
			    			if(!handle){
			    				Toast.makeText(LocationSearchActivity.this, "加载数据失败", Toast.LENGTH_SHORT).show();
			    			}
			    			dialog.dismiss();
						}
					});
    			}
    		});
    	}
    }
    /**
     * The resource id passed to super is 0 because getView inflates its own row layout.
     */
    class CitysAdapter extends ArrayAdapter<CityInfo> {
        public CitysAdapter(Context context, List<CityInfo> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their holder in the view tag, so findViewById runs once for each
            // new row rather than for each bind.
            if (convertView == null) {
            	convertView = getLayoutInflater().inflate(R.layout.search_location_city_item, null);
            	CityViewHolder cityViewHolder = new CityViewHolder(convertView);
                convertView.setTag(cityViewHolder);
            }
            final CityViewHolder cityViewHolder = (CityViewHolder)convertView.getTag();
            cityViewHolder.bindView(getItem(position));
            
            return convertView;
        }
        class CityViewHolder {
			private final TextView tvCity;
			public CityViewHolder(View view) {
				tvCity = (TextView) view.findViewById(R.id.city_name);
			}
			public void bindView(CityInfo item) {
				tvCity.setText(item.city_name);
			}
		}
    }
    
}
