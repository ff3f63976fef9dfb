/*
 * Edits a single delivery address. With no "address" extra it collects the fields for a new
 * address; otherwise it pre-fills them from the passed address and offers both save and delete.
 * Typing in the community field asks IndexController for matching live areas, and mUIHandler shows
 * them in a popup; picking one fills the field and sets live_area_id. Save and delete call
 * AddressManager asynchronously and post the outcome back through mHandler. On success the screen
 * sends the address and a delete flag to the caller's ResultReceiver, then closes. isRequesting
 * allows only one request at a time.
 */
package com.talrivio.user.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.talrivio.user.R;
import com.talrivio.user.Widget.LiveAreaSuggestPopuWindow;
import com.talrivio.user.logic.AddressManager;
import com.talrivio.user.logic.AddressManagerFactory;
import com.talrivio.user.logic.ManagerCallback;
import com.talrivio.user.model.LiveAreaInfo;
import com.talrivio.user.model.ReceiverAddress;
import com.talrivio.user.view.IndexController;
import com.talrivio.user.view.MainController;

import java.util.List;

public class AddOrUpdateAddressActivity extends BasicActivity {

    private EditText mEditName;
    private EditText mEditPhone;
    private EditText mEditCommunity;
    private EditText mEditAddress;
    private View mDeleteLayout;
    
    private AddressManager mAddressManager;
    /**
     * The address being edited, read from the intent. Null means add mode, and modify and delete
     * return early while it is null.
     */
    private ReceiverAddress address;
    /**
     * The caller's callback for the outcome. It may stay null, and then finishing only closes the
     * screen.
     */
    private ResultReceiver mResultReceiver;
    /**
     * Created while the activity is constructed on the main thread, so manager callbacks posted
     * here update the views on that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Set before each add, modify or delete request and cleared when its callback runs, so
     * repeated taps on save or delete are ignored while one is pending.
     */
    private boolean isRequesting = false;
    private LiveAreaSuggestPopuWindow mPopWin;
    private IndexController mIndexController;
    private MainController mMainController;
    /**
     * Set by a popup pick just before the field text is replaced, so the text change that follows
     * skips the lookup and keeps live_area_id. It is reset after each change.
     */
    private boolean isCommitLiveArea;
    private String live_area_id;
    /**
     * Receives the controllers' results; only the live-area list message is acted on.
     */
    private Handler mUIHandler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            // Set in onDestroy, so suggestion results that arrive after the screen is gone leave
            // the popup alone.
            if (mContextCancel) {
                return;
            }
            switch (msg.what) {
                // live area suggestions for the typed keyword
                case IndexController.MSG_GET_LIVEAREA_LIST_SUCC:
                    @SuppressWarnings("unchecked")
                    List<LiveAreaInfo> liveAreaInfos = (List<LiveAreaInfo>) msg.obj;
                    // A null or empty list hides the popup rather than showing an empty one.
                    if (liveAreaInfos != null && liveAreaInfos.size() > 0) {
                        mPopWin.show(mEditCommunity, liveAreaInfos);
                    } else {
                        mPopWin.dismiss();
                    }
                    break;
            }
        }
    };

    @Override
    public View onCreateView() {
        return View.inflate(getApplicationContext(), R.layout.activity_add_or_update_address, null);
    }
    
    @Override
    protected void init() {
    	mIndexController = new IndexController(getApplicationContext(), mUIHandler);
    	mMainController = new MainController(getApplicationContext(), mUIHandler);
    	mAddressManager = (AddressManager) AddressManagerFactory.createInterface(this);
        address = (ReceiverAddress) getIntent().getSerializableExtra("address");
        mDeleteLayout = findViewById(R.id.delete_layout);
        mEditName = (EditText) findViewById(R.id.edit_name);
        mEditPhone = (EditText) findViewById(R.id.edit_phone);
        mEditCommunity = (EditText) findViewById(R.id.edit_community);
        mEditAddress = (EditText) findViewById(R.id.edit_address);
        Parcelable objResultReceiver = getIntent().getParcelableExtra("result_receiver");
        if (objResultReceiver != null) {
            mResultReceiver = (ResultReceiver) objResultReceiver;
        }
        if (address == null) {
            // 添加送餐地址
            setBasicTitle("添加送餐地址");
            mDeleteLayout.setVisibility(View.GONE);
            setupBasicRight("保存", new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    addAddress();
                }
            });
        } else {
            // 编辑送餐地址
            setBasicTitle("编辑送餐地址");
            mDeleteLayout.setVisibility(View.VISIBLE);
            mDeleteLayout.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    deleteAddress();
                }
            });
            
            setupBasicRight("保存", new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    modifyAddress();
                }
            });
            // The fields are filled before the text watcher is attached below, so these setText
            // calls trigger no lookup and do not clear live_area_id.
            mEditName.setText(address.true_name);
            mEditPhone.setText(address.mob_phone);
            mEditCommunity.setText(address.live_area_name);
            mEditAddress.setText(address.address);
            // live_area_id is set when a suggestion is picked, and typing in the community field
            // clears it, so a typed name is never sent with another area's id. When adding, it
            // stays null until a pick.
            live_area_id = address.live_area_id;
        }
        // Neither mode loads anything first, so the data layout is shown straight away.
        showDataLayout();
        
        mEditCommunity.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The popup is built at the first edit, when the field has been laid out and its
                // width can size the popup.
                setupPopWin();
                // Trace: typing "A" clears live_area_id and requests areas for "A" in the current
                // region. Erasing the text clears the id and hides the popup. A pick passes
                // through untouched because isCommitLiveArea is true.
                if (!isCommitLiveArea) {
                    live_area_id = null;
                    String keyword = s.toString();
                    if (!TextUtils.isEmpty(keyword)) {
                        mIndexController.getLiveAreaListByKeyword(keyword, mMainController.getRegionId());
                    } else {
                        mPopWin.dismiss();
                    }
                }
                // Reset on every change, so only the single change caused by a pick is skipped.
                isCommitLiveArea = false;
            }
        });
    }
    
    /**
     * Creates the popup once and keeps it; later calls do nothing.
     */
    private void setupPopWin() {
        if (mPopWin == null) {
            mPopWin = new LiveAreaSuggestPopuWindow(this, mEditCommunity.getWidth());
            mPopWin.setOnSelectListener(new LiveAreaSuggestPopuWindow.OnSelectListener() {
                
                @Override
                public void onSelect(LiveAreaInfo info) {
                    // Order matters here. The flag must be set before setText, whose synchronous
                    // text-change callback would otherwise clear the id. The id is assigned after
                    // setText so that callback cannot undo it.
                    isCommitLiveArea = true;
                    mEditCommunity.setText(info.live_area_name);
                    // Puts the cursor at the end of the chosen name.
                    mEditCommunity.setSelection(info.live_area_name.length());
                    live_area_id = info.live_area_id;
                }
            });
        }
    }
    
    /**
     * Sends a new ReceiverAddress built from the trimmed field values plus the original
     * address_id. The original object is left unchanged, and the new one is what the caller
     * receives on success.
     */
    private void modifyAddress() {
        if (address == null || isRequesting) {
            return;
        }
        isRequesting = true;
        final ReceiverAddress receiverAddress = new ReceiverAddress();
        String true_name = mEditName.getText().toString().trim();
        String mob_phone = mEditPhone.getText().toString().trim();
        String live_area_name = mEditCommunity.getText().toString().trim();
        String addressName = mEditAddress.getText().toString().trim();
        
        receiverAddress.address_id = address.address_id;
        receiverAddress.true_name = true_name;
        receiverAddress.mob_phone = mob_phone;
        // This may be null when the user typed a name without picking a suggestion.
        receiverAddress.live_area_id = live_area_id;
        receiverAddress.live_area_name = live_area_name;
        receiverAddress.address = addressName;
        
        mAddressManager.modifyReceiverAddress(new ManagerCallback() {
            
            @Override
            public void onSucc(final Object data) {
                mHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        isRequesting = false;
                        // delete=false tells the caller to replace the entry that has the same
                        // address_id.
                        finish(receiverAddress, false);
                    }
                });
                
            }
            
            @Override
            public void onFail(final Exception e) {
                mHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        // handleFilter returning false means it did not deal with the error, so
                        // the message is shown. After the string concatenation a null message
                        // appears as the text "null".
                        if (!handleFilter(e)) {
                            Toast.makeText(AddOrUpdateAddressActivity.this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                        // Cleared so save can be tapped again; the screen stays open on failure.
                        isRequesting = false;
                    }
                });
            }
        }, receiverAddress);
    }
    
    /**
     * Removes by the original address_id and returns the original object with delete=true, so the
     * caller can find and drop the matching entry.
     */
    private void deleteAddress() {
        if (address == null || isRequesting) {
            return;
        }
        isRequesting = true;
        mAddressManager.removeReceiverAddress(new ManagerCallback() {
            
            @Override
            public void onSucc(Object data) {
                mHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        isRequesting = false;
                        finish(address, true);
                    }
                });
                
                
            }
            
            @Override
            public void onFail(final Exception e) {
                mHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        if (!handleFilter(e)) {
                            Toast.makeText(AddOrUpdateAddressActivity.this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                        isRequesting = false;
                    }
                });
            }
        }, address.address_id);
        
    }
    
    /**
     * This works in either mode but is only wired to the save button when no address was passed.
     * The local address string hides the field of the same name.
     */
    private void addAddress() {
        if (isRequesting) {
            return;
        }
        final ReceiverAddress receiverAddress = new ReceiverAddress();
        String true_name = mEditName.getText().toString().trim();
        String mob_phone = mEditPhone.getText().toString().trim();
        String live_area_name = mEditCommunity.getText().toString().trim();
        String address = mEditAddress.getText().toString().trim();
        
        receiverAddress.true_name = true_name;
        receiverAddress.mob_phone = mob_phone;
        receiverAddress.live_area_id = live_area_id;
        receiverAddress.live_area_name = live_area_name;
        receiverAddress.address = address;
        // Set only after the fields are read. The check above still blocks a second tap until the
        // callback runs.
        isRequesting = true;
        mAddressManager.addReceiverAddress(new ManagerCallback() {
            
            @Override
            public void onSucc(final Object data) {
                mHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        isRequesting = false;
                        // The manager's success data is cast to String and used as the new
                        // address_id. The caller later matches this entry by that id when it is
                        // edited.
                        receiverAddress.address_id = (String) data;
                        finish(receiverAddress, false);
                    }
                });
                
                
            }
            
            @Override
            public void onFail(final Exception e) {
                mHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        if (!handleFilter(e)) {
                            Toast.makeText(AddOrUpdateAddressActivity.this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                        isRequesting = false;
                    }
                });
            }
        }, receiverAddress);
    }
    
    /**
     * Reports the outcome before closing. It sends Activity.RESULT_OK with the bundle keys
     * "address" and "delete", which are the keys AddressManagerActivity reads. With no receiver it
     * just closes.
     */
    private void finish(ReceiverAddress address, boolean delete) {
        if (mResultReceiver != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("address", address);
            bundle.putBoolean("delete", delete);
            mResultReceiver.send(Activity.RESULT_OK, bundle);
        }
        isRequesting = false;
        finish();
    }
    
    /**
     * Read by mUIHandler. In this class it is only ever set to true, in onDestroy.
     */
    private boolean mContextCancel;
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	mContextCancel = true;
    }
    
    /**
     * Left empty because nothing in this screen loads data that could be retried.
     */
    @Override
    public void onReload() {
        
    }

}
