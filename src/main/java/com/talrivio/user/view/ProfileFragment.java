/*
 * Renders the profile tab. Logged-in users see their mobile number, and others see a login button.
 * Below sit five setting rows: vouchers, addresses, feedback, an update check and a phone dialer.
 * The fragment owns a ProfileController wired to mHandler, so profile refreshes started in
 * onResume come back as messages that redraw the header. Tapping the header either confirms a
 * logout, which also broadcasts "user_logout_action", or opens the login screen. The voucher and
 * address rows take that same path when the user is not logged in.
 */
package com.talrivio.user.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivio.user.JiajiaApplication;
import com.talrivio.user.R;
import com.talrivio.user.activity.AddressManagerActivity;
import com.talrivio.user.activity.FeedBackActivity;
import com.talrivio.user.activity.LoginActivity;
import com.talrivio.user.activity.VoucherActivity;
import com.talrivio.user.kvstorage.KvFactory;
import com.talrivio.user.kvstorage.KvStorage;
import com.talrivio.user.model.ProfileInfo;
import com.talrivio.user.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class ProfileFragment extends UMengFragment implements View.OnClickListener {

    private static final String Tag = ProfileFragment.class.getSimpleName();

    private View mRootView;

    private ProfileController mProfileController;

    private KvStorage mKvStorage;

    private TextView tvUserName;

    private Button loginButton;

    private SettingItemView item1, item2, item3, item4, item5;

    private ImageView imgViewIcon;

    private Context mContext;

    /**
     * Created with the no-argument constructor, so the Handler binds to the looper of the thread
     * that constructs the fragment. Only three codes redraw: a profile refresh success uses the
     * ProfileInfo in msg.obj, while feedback failure and logout success re-read the controller's
     * cached info.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ProfileController.MSG_REFRESH_INFO_SUCC: {
                    ProfileInfo info = (ProfileInfo) msg.obj;
                    refreshUI(info);
                }
                    break;
                case ProfileController.MSG_FEEDBACK_FAIL:
                    refreshUI(mProfileController.getProfileInfo());
                    break;
                case ProfileController.MSG_LOGOUT_SUCC:
                    refreshUI(mProfileController.getProfileInfo());
                    break;
                default:
                    break;
            }

        }
    };

    /**
     * Portrait image options: the default portrait is shown while loading and for an empty URI,
     * images are cached in memory and on disk, and they are scaled exactly to the view.
     */
    private DisplayImageOptions mImageLoaderOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.mypage_icon_portrait)
            .showImageForEmptyUri(R.drawable.mypage_icon_portrait).cacheInMemory(true)
            .cacheOnDisk(true).displayer(new SimpleBitmapDisplayer())
            .imageScaleType(ImageScaleType.EXACTLY).build();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means layout params on the layout's root are not resolved
        // against the container.
        View v = inflater.inflate(R.layout.fragment_profile, null);

        initView(v);
        return v;
    }

    private void initView(View rootView) {

        // The application context keeps the controller from holding a reference to the hosting
        // activity.
        mProfileController = new ProfileController(getActivity().getApplicationContext(), mHandler);

        mKvStorage = (KvStorage) KvFactory.createInterface(getActivity().getApplicationContext());

        mRootView = rootView;

        tvUserName = (TextView) mRootView.findViewById(R.id.section_label);

        loginButton = (Button) mRootView.findViewById(R.id.login_btn);

        imgViewIcon = (ImageView) mRootView.findViewById(R.id.portrait);

        mRootView.findViewById(R.id.profile_layout).setOnClickListener(this);


        initItemUI();

        // The first draw uses cached profile data; fresh data arrives later through the refresh
        // that onResume starts.
        ProfileInfo info = mProfileController.getProfileInfo();
        refreshUI(info);
    }

    private void refreshUI(ProfileInfo profileInfo) {

        // When the user is logged in but profileInfo is null, the views are left untouched. This
        // covers the refreshUI(null) call right after a logout request while the manager still
        // reports logged in; the header then changes on MSG_LOGOUT_SUCC.
        if (mProfileController.isLogin()) {
            if (profileInfo != null) {
                tvUserName.setVisibility(View.VISIBLE);
                loginButton.setVisibility(View.GONE);
                tvUserName.setText(profileInfo.mobile);
            }
        } else {
            tvUserName.setVisibility(View.GONE);
            loginButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only logged-in users trigger a network refresh, and its result comes back as
        // MSG_REFRESH_INFO_SUCC to mHandler.
        if (mProfileController.isLogin()) {
            refreshProfileInfo();
        }
    }

    private void refreshProfileInfo() {
        mProfileController.refreshProfileInfo();
    }

    /**
     * This relies on mRootView already being set; initView assigns it before calling here.
     */
    private void initItemUI() {
        item1 = (SettingItemView) mRootView.findViewById(R.id.item_1);
        item2 = (SettingItemView) mRootView.findViewById(R.id.item_2);
        item3 = (SettingItemView) mRootView.findViewById(R.id.item_3);
        item4 = (SettingItemView) mRootView.findViewById(R.id.item_4);
        item5 = (SettingItemView) mRootView.findViewById(R.id.item_5);

        item1.tvText.setText("我的优惠券");
        item2.tvText.setText("我的收货地址");
        item3.tvText.setText("意见反馈");
        item4.tvText.setText("检查更新");
        item5.tvText.setText("客服： 010-55500000");

        item1.imageIcon.setImageResource(R.drawable.mypage_icon_ticket);
        item2.imageIcon.setImageResource(R.drawable.mypage_icon_address);
        item3.imageIcon.setImageResource(R.drawable.mypage_icon_opinion);
        item4.imageIcon.setImageResource(R.drawable.mypage_icon_refresh);
        item5.imageIcon.setImageResource(R.drawable.mypage_icon_iphone);

        item1.setOnClickListener(this);
        item2.setOnClickListener(this);
        item3.setOnClickListener(this);
        item4.setOnClickListener(this);
        item5.setOnClickListener(this);

        // Only the update row shows a subtitle, which is the version name followed by the version
        // code in parentheses, e.g. name 1.2 and code 12 give "1.2(12)" after the label.
        item4.tvSubText.setVisibility(View.VISIBLE);
        String versionText = "版本号:" + Utils.getVersionName(getActivity()) + "("
                + Utils.getVersionCode(getActivity()) + ")";
        item4.tvSubText.setText(versionText);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.profile_layout:
                logInOrOut();
                break;
            case R.id.item_1:
                gotoVoucherActivity();
                break;
            case R.id.item_2:
                goAddressActivity();
                break;
            case R.id.item_3:
                goFeedBackActivity();
                break;
            case R.id.item_4:
                // Restores the update agent's default settings, forces a check and registers a
                // listener that shows a toast only when the response reports no update.
                UmengUpdateAgent.setDefault();
                UmengUpdateAgent.forceUpdate(getActivity());
                UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
                    @Override
                    public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                        if (!updateInfo.hasUpdate) {
                            Toast.makeText(JiajiaApplication.getInstance(), "已经是最新版本啦~",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;
            case R.id.item_5:
                phoneCall();
                break;
        }
    }

    private void phoneCall() {
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call. The
        // NEW_TASK flag lets it start as its own task.
        Intent phoneIntent = new Intent("android.intent.action.DIAL", Uri.parse("tel:010-55500000"));
        phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(phoneIntent);
    }

    private void logInOrOut() {
        if (mProfileController.isLogin()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("是否退出登录");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Logout is asynchronous, so the broadcast below goes out as soon as the
                    // request is sent, not after the server confirms it.
                    mProfileController.logout();
                    refreshUI(null);
                    dialog.dismiss();
                    // getActivity() returns null once the fragment is detached, and the broadcast
                    // is skipped in that case.
                    if (ProfileFragment.this.getActivity() != null) {
                        ProfileFragment.this.getActivity().sendBroadcast(
                                new Intent("user_logout_action"));
                    }
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).show();
        } else {
            goLoginActivity();
        }
    }

    private void goLoginActivity() {
        Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
        // The login screen receives this receiver and a title extra; nothing is done with any
        // result it reports.
        ResultReceiver resultReceiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
            }
        };
        loginIntent.putExtra("result_receiver", resultReceiver);
        loginIntent.putExtra("title", "为方便您查看个人信息，请验证手机");
        startActivity(loginIntent);
    }

    private void goFeedBackActivity() {
        Intent feedbackIntent = new Intent(getActivity(), FeedBackActivity.class);
        startActivity(feedbackIntent);
    }

    private void gotoVoucherActivity() {

        // A logged-out user is sent through logInOrOut, which opens the login screen, instead of
        // reaching the voucher list.
        if (!mProfileController.isLogin()) {
            logInOrOut();
            return;
        }


        Intent intent = new Intent(getActivity(), VoucherActivity.class);

        startActivity(intent);

    }

    private void goAddressActivity() {
        // Same guard as the voucher row: logged-out users are redirected to login.
        if (!mProfileController.isLogin()) {
            logInOrOut();
            return;
        }


        Intent intent = new Intent(getActivity(), AddressManagerActivity.class);
        // The "from" extra is set to 0 for the address manager when it is opened from this screen.
        intent.putExtra("from", 0);
        startActivity(intent);

    }

}
