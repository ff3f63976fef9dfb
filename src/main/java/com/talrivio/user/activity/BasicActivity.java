/*
 * Gives subclasses one screen frame with a title bar and four stacked layers: data, error, loading
 * and empty. onCreate inflates the frame, binds the shared views by id and puts the subclass's
 * onCreateView result into the data layer. It then wires the error button to onReload and the back
 * button to finish(true). It calls init last, so subclasses can use every bound view. The show
 * methods switch which layers are visible and fill in default texts.
 */
package com.talrivio.user.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivio.user.R;

/**
 * Base activity providing a title bar and data, error, loading and empty layouts.
 */
public abstract class BasicActivity extends UMengActivity {
    /**
     * Error kinds for showErrorLayout. Any value other than ERROR_TYPE_SERVER gets the network
     * texts.
     */
    public static final int ERROR_TYPE_WIFI = 1001;
    public static final int ERROR_TYPE_SERVER = 1002;
    protected LinearLayout mDataLayout;
    protected View mErrorLayout;
    protected TextView mErrorMsg;
    protected TextView mErrorBtn;
    protected ImageView mErrorImg;
    
    protected ImageView mBasicBack;
    protected TextView mBasicTitle;
    protected TextView mBasicRight;
    protected View mLoadingLayout;
    protected TextView mLoadingMsg;
    protected ImageView mLoadingImage;
    
    private Animation loadingAnimation;
    
    private View mEmptyLayout;
    protected TextView mEmptyMsg;
    protected ImageView mEmptyImage;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain every id looked up below, because the error and back buttons get
        // listeners without null checks.
        setContentView(getInflateLayout());
        mDataLayout = (LinearLayout) findViewById(R.id.data_layout);
        mErrorLayout = findViewById(R.id.error_layout);
        mErrorMsg = (TextView) findViewById(R.id.error_message);
        mErrorBtn = (TextView) findViewById(R.id.error_btn);
        mErrorImg = (ImageView) findViewById(R.id.error_image);
        
        mBasicBack = (ImageView) findViewById(R.id.basic_back);
        mBasicTitle = (TextView) findViewById(R.id.basic_title);
        mBasicRight = (TextView) findViewById(R.id.basic_right);
        
        mLoadingLayout = findViewById(R.id.loading_layout);
        mLoadingMsg = (TextView) findViewById(R.id.loading_msg);
        mLoadingImage = (ImageView) findViewById(R.id.loading_image);
        
        mEmptyLayout = findViewById(R.id.empty_layout);
        mEmptyMsg = (TextView) findViewById(R.id.empty_message);
        mEmptyImage = (ImageView) findViewById(R.id.empty_image);
        
        // add view
        View dataView = onCreateView();
        // A null view leaves the data layer empty.
        if (dataView != null) {
            mDataLayout.addView(dataView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        
        // add listener
        mErrorBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onReload();
            }
        });
        
        mBasicBack.setOnClickListener(new View.OnClickListener() {       
            @Override
            public void onClick(View v) {
            	finish(true);
            }
        });
        
        loadingAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.loading_rotate);
        // Linear interpolation keeps the loading rotation at a steady speed.
        loadingAnimation.setInterpolator(new LinearInterpolator());
        
        // call init
        init();
    }
    
    /**
     * Override to use another frame; it needs the same view ids that onCreate looks up.
     */
    protected int getInflateLayout() {
        return R.layout.activity_basic;
    }
    
    /**
     * Runs at the end of onCreate, after every shared view is bound and the content view is added.
     */
    protected void init() {
        
    }
    
    protected void setBasicTitle(String title) {
        // A null title keeps the current one.
        if (title != null) {
            mBasicTitle.setText(title);
        }
    }
    
    protected void setupBasicRight(String text, View.OnClickListener listener) {
        // The button is shown even when text is null; it then keeps its current text.
        mBasicRight.setVisibility(View.VISIBLE);
        if (text != null) {
            mBasicRight.setText(text);
        }
        mBasicRight.setOnClickListener(listener);
    }
    
    protected void showDataLayout() {
        mDataLayout.setVisibility(View.VISIBLE);
        // The error layer is made invisible rather than gone, so it still takes up its space in
        // the frame.
        mErrorLayout.setVisibility(View.INVISIBLE);
        mLoadingLayout.setVisibility(View.GONE);
        mEmptyLayout.setVisibility(View.GONE);
    }
    
    protected void showErrorLayout(int errorType, String msg, String btnMsg) {
        mDataLayout.setVisibility(View.INVISIBLE);
        mErrorLayout.setVisibility(View.VISIBLE);
        mLoadingLayout.setVisibility(View.INVISIBLE);
        mEmptyLayout.setVisibility(View.GONE);
        
        switch (errorType) {
        case ERROR_TYPE_SERVER:
            mErrorImg.setImageResource(R.drawable.emptypage_icon_wifi);
            // A blank message or button text falls back to string resources.
            // showErrorLayout(ERROR_TYPE_SERVER) shows the server message with the retry label.
            // showErrorLayout(ERROR_TYPE_WIFI) shows the network message with the refresh label.
            if (TextUtils.isEmpty(msg)) {
                msg = getString(R.string.error_page_message_server);
            }
            if (TextUtils.isEmpty(btnMsg)) {
                btnMsg = getString(R.string.error_page_btn_retry);
            }
            break;
        default:
            mErrorImg.setImageResource(R.drawable.emptypage_icon_wifi);
            if (TextUtils.isEmpty(msg)) {
                msg = getString(R.string.error_page_message_wifi);
            }
            if (TextUtils.isEmpty(btnMsg)) {
                btnMsg = getString(R.string.error_page_btn_refresh);
            }
            break;
        }
        
        mErrorBtn.setText(btnMsg);
        mErrorMsg.setText(msg);
    }
    
    protected void showErrorLayout(int errorType, String msg) {
        showErrorLayout(errorType, msg, null);
    }
    
    protected void showErrorLayout(int errorType) {
        showErrorLayout(errorType, null);
    }
    
    protected void showLoadingLayout() {
        showLoadingLayout(null);
    }
    
    protected void showLoadingLayout(String msg) {
        // A blank message uses the built-in default loading text.
        if (TextUtils.isEmpty(msg)) {
            msg = "玩命加载中...";
        }
        mLoadingMsg.setText(msg);
        // Only the loading and empty layers change; the data and error layers keep their
        // visibility.
        mLoadingLayout.setVisibility(View.VISIBLE);
        mEmptyLayout.setVisibility(View.GONE);
        
        // Deferred through the view's message queue, so the animation is set and started after the
        // current call returns.
        mLoadingImage.post(new Runnable() {
            
            @Override
            public void run() {
                mLoadingImage.setAnimation(loadingAnimation);
                loadingAnimation.start();
            }
        });
    }
    
    protected void showEmptyLayout(String msg) {
        if (TextUtils.isEmpty(msg)) {
            // Null becomes an empty string. Other layers are not hidden.
            msg = "";
        }
        mEmptyLayout.setVisibility(View.VISIBLE);
        mEmptyMsg.setText(msg);
    }
    
    protected void showToast(String msg) {      
        // A null or empty message shows nothing.
        if (!TextUtils.isEmpty(msg)) {
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }
    
    
    /**
     * create your view
     * 
     * @return the content view added to the data layout, or null
     */
    public abstract View onCreateView();
    
    /**
     * Called when the error button is clicked to reload data.
     */
    public abstract void onReload();
    
}
