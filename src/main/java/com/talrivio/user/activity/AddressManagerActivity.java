/*
 * Shows the user's delivery addresses as rows built from AddressManager data. When started with a
 * current "select_address", it lets the user choose one and returns it as the activity result.
 * Each row can open AddOrUpdateAddressActivity to edit that address, and the add item opens it
 * empty. Each launch passes a ResultReceiver that patches mAddressList with the returned address
 * and rebuilds all rows. mAddressList, mCurAddress and mCurCheckBox are the state shared by
 * fetching, rendering and selection.
 */
package com.talrivio.user.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrivio.user.R;
import com.talrivio.user.exception.ServerException;
import com.talrivio.user.logic.AddressManager;
import com.talrivio.user.logic.AddressManagerFactory;
import com.talrivio.user.logic.ManagerCallback;
import com.talrivio.user.model.ReceiverAddress;
import com.talrivio.user.view.SettingItemView;

import java.util.ArrayList;
import java.util.List;

public class AddressManagerActivity extends BasicActivity implements View.OnClickListener {
    
    /**
     * Source for the rows. Each successful fetch replaces it, and the result receivers edit it in
     * place.
     */
    private List<ReceiverAddress> mAddressList = new ArrayList<ReceiverAddress>();
    private LinearLayout mAddressLayout;
    private SettingItemView addAddressItem;
    /**
     * The address chosen on entry. Null turns selection off and hides every row's checkbox.
     */
    private ReceiverAddress mCurAddress;
    /**
     * Checkbox of the row matching mCurAddress, unchecked when another row is picked. It stays
     * null until such a row is rendered.
     */
    private CheckBox mCurCheckBox;
    private AddressManager mAddressManager;
    private Handler mHandler = new Handler();
    /**
     * Keeps a reload from starting while a fetch is pending.
     */
    private boolean isFetchingData = false;
    
    @Override
    public View onCreateView() {
        return View.inflate(getApplicationContext(), R.layout.activity_address_manager, null);
    }
    
    @Override
    protected void init() {
    	mAddressManager = (AddressManager) AddressManagerFactory.createInterface(this);
        mAddressLayout = (LinearLayout) findViewById(R.id.address_layout);
        addAddressItem = (SettingItemView) findViewById(R.id.add_adderss);
        addAddressItem.imageIcon.setImageResource(R.drawable.icon_addaddress);
        addAddressItem.tvText.setText("添加一个收货地址");
        addAddressItem.setOnClickListener(this);
        mCurAddress = (ReceiverAddress) getIntent().getSerializableExtra("select_address");
        fetchData();
        updateTitle();
    }
    
    private void updateTitle(){
    	// from == 1 picks the selection title. A missing extra defaults to 0, which gives the list
    	// title.
    	if(getIntent().getIntExtra("from", 0) == 1) {
    		setBasicTitle("选择送餐地址");
    	} else {
    		setBasicTitle("我的收货地址");
    	}
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so updateTitle and selectAddress read the new extras.
        // mCurAddress and the list are not re-read.
        setIntent(intent);
        updateTitle();
    }
    
    private void fetchData() {
        if (isFetchingData) {
            return;
        }
        isFetchingData = true;
        showLoadingLayout();
        
        mAddressManager.getAllReceiverAddress(new ManagerCallback() {
            
            @Override
            public void onSucc(final Object data) {
                mHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        // The success data must be a List of ReceiverAddress; the cast is
                        // unchecked.
                        mAddressList = (List<ReceiverAddress>) data;
                        setupAddress();
                        showDataLayout();
                        isFetchingData = false;
                    }
                });
                
            }
            @Override
            public void onFail(final Exception e) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // The error layout is shown whatever handleFilter returns. A
                        // ServerException gets the server text, and anything else gets the network
                        // text.
                        handleFilter(e);
                        showErrorLayout(e instanceof ServerException ? ERROR_TYPE_SERVER : ERROR_TYPE_WIFI);
                        isFetchingData = false;
                    }
                });
            }
        });
    }
    
    /**
     * Rebuilds every row from mAddressList each time, so callers only change the list and then
     * call this.
     */
    private void setupAddress() {
        mAddressLayout.removeAllViews();
        for (int i = 0; i < mAddressList.size(); i++) {
            ReceiverAddress address = mAddressList.get(i);
            View item = View.inflate(getApplicationContext(), R.layout.activity_address_manager_item, null);
            ((TextView) item.findViewById(R.id.recipient)).setText(address.true_name);
            ((TextView) item.findViewById(R.id.recipient_phone)).setText(address.mob_phone);
            ((TextView) item.findViewById(R.id.recipient_address)).setText(address.address);
            CheckBox cb = (CheckBox) item.findViewById(R.id.address_check);
            cb.setOnClickListener(this);
            if (mCurAddress == null) {
                cb.setVisibility(View.GONE);
            } else {
                cb.setVisibility(View.VISIBLE);
                // Matching relies on ReceiverAddress.equals. The matching row's box becomes
                // mCurCheckBox.
                if (mCurAddress.equals(address)) {
                    cb.setChecked(true);
                    mCurCheckBox = cb;
                } else {
                    cb.setChecked(false);
                }
                // Tags let the shared click handler find each row's data. The checkbox carries its
                // address, and the content area carries the checkbox under the address_check key,
                // so a row tap acts like a box tap.
                cb.setTag(address);
                View contentLayout = item.findViewById(R.id.address_content_layout);
                contentLayout.setTag(R.id.address_check, cb);
                contentLayout.setOnClickListener(this);
            }
            View updateAddress = item.findViewById(R.id.update_address);
            updateAddress.setOnClickListener(this);
            // The edit button carries its own address because every row's button shares one id.
            updateAddress.setTag(address);
            mAddressLayout.addView(item);
            // Dividers go only between rows: three addresses give three rows and two one-pixel
            // dividers.
            if (i != mAddressList.size() - 1) {
                View divider = new View(getApplicationContext());
                divider.setBackgroundColor(Color.parseColor("#E5E5E5"));
                mAddressLayout.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
            }
        }
    }
    
    @Override
    public void onReload() {
        fetchData();
    }
    
    @Override
    public void onClick(View v) {
        // Every row reuses the same view ids, so the id picks the action and the tag picks the
        // address.
        if (v.getId() ==  R.id.address_check) {
            selectAddress((CheckBox) v);
        } else if (v.getId() == R.id.update_address) {
            goUpdateAddress((ReceiverAddress) v.getTag());
        } else if (v.getId() == R.id.add_adderss) {
            goAddAddress();
        } else if (v.getId() == R.id.address_content_layout) {
            selectAddress((CheckBox) v.getTag(R.id.address_check));
        }
    }
    
    /**
     * Marks the tapped address, puts it into the launching intent as "select_address", sets that
     * intent as an OK result and closes.
     */
    private void selectAddress(CheckBox cb) {
        ReceiverAddress address = (ReceiverAddress) cb.getTag();
        // Tapping the already selected address keeps it checked, and the screen stays open.
        if (!address.equals(mCurAddress)) {
            if (mCurCheckBox != null) {
                mCurCheckBox.setChecked(false);
            }
            cb.setChecked(true);
            mCurCheckBox = cb;
            mCurAddress = address;
            Intent intent = getIntent();
            intent.putExtra("select_address", mCurAddress);
            setResult(Activity.RESULT_OK, intent);
            finish(true);
        } else {
            // Clicking a CheckBox has already toggled it off, so it is checked again here.
            cb.setChecked(true);
        }
    }
    
    private void goUpdateAddress(ReceiverAddress address){
    	Intent intent = new Intent(getApplicationContext(), AddOrUpdateAddressActivity.class);
    	intent.putExtra("address", address);
    	// The receiver gets "delete" and "address" back from the edit screen and finds the entry
    	// by address_id. It either removes that entry or puts the returned copy at the same index.
    	// With no match the list is unchanged but still rebuilt.
    	ResultReceiver resultReceiver = new ResultReceiver(null) {
    		
    		@Override
    		protected void onReceiveResult(int resultCode, Bundle resultData) {
    			if (resultCode == Activity.RESULT_OK) {
    				boolean isDelete = resultData.getBoolean("delete", false);
    				ReceiverAddress address = (ReceiverAddress) resultData.getSerializable("address");
    				for (int i = 0; i < mAddressList.size(); i++) {
    					ReceiverAddress item = mAddressList.get(i);
    					if (item.address_id.equals(address.address_id)) {
    						if (isDelete) {
    							mAddressList.remove(item);
    						} else {
    							mAddressList.set(i, address);
    						}
    						break;
    					}
    				}
    				setupAddress();
    			}
    		}
    	};
    	intent.putExtra("result_receiver", resultReceiver);
    	startActivity(intent);
    }
    
    private void goAddAddress(){
    	Intent intent = new Intent(getApplicationContext(), AddOrUpdateAddressActivity.class);
    	// A successful add returns the new address, carrying the id from the server, and it is
    	// appended as the last row.
    	ResultReceiver resultReceiver = new ResultReceiver(null) {
    		
    		@Override
    		protected void onReceiveResult(int resultCode, Bundle resultData) {
    			if (resultCode == Activity.RESULT_OK) {
    				ReceiverAddress address = (ReceiverAddress) resultData.getSerializable("address");
    				mAddressList.add(address);
    				setupAddress();
    			}
    		}
    	};
    	intent.putExtra("result_receiver", resultReceiver);
    	startActivity(intent);
    }
}
