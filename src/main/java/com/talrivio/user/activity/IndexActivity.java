/*
 * Splash screen that starts some background setup and then opens MainActivity. onCreate starts the
 * push SDK and the online analytics config, and has ProfileController upload the device info and
 * refresh the token; both controllers are given mHandler. onResume queues a start message for two
 * seconds later. The handler reacts to that message, or to a go-to-page or error message, by
 * opening MainActivity and finishing this screen. MSG_START_MAIN removes the other two messages,
 * and each of those removes MSG_START_MAIN.
 */
package com.talrivio.user.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.igexin.sdk.PushManager;
import com.talrivio.user.JiajiaApplication;
import com.talrivio.user.MainActivity;
import com.talrivio.user.R;
import com.talrivio.user.model.LiveAreaInfo;
import com.talrivio.user.util.Utils;
import com.talrivio.user.view.IndexController;
import com.talrivio.user.view.ProfileController;
import com.umeng.analytics.MobclickAgent;

public class IndexActivity extends Activity {

    private ProfileController mProfileController;

    private IndexController mIndexController;

    private static final int MSG_START_MAIN = 101;

    private static final int MSG_GOTO_PAGE = 103;

    private static final int MSG_ERR = 104;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProfileController = new ProfileController(getApplicationContext(), mHandler);
        mIndexController = new IndexController(getApplicationContext(), mHandler);
        setContentView(R.layout.activity_index);
        PushManager.getInstance().initialize(getApplicationContext());
        MobclickAgent.updateOnlineConfig(getApplicationContext());
        mProfileController.uploadDeviceInfo();

        mProfileController.refreshToken();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Queued afresh on every resume, replacing one still pending, so MainActivity is started
        // once. Whichever message is handled first opens MainActivity and finishes this screen.
        this.mHandler.removeMessages(MSG_START_MAIN);
        this.mHandler.sendEmptyMessageDelayed(MSG_START_MAIN, 2000l);
        Utils.getDeviceInfo(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A splash left before its 2 s starts nothing; onResume queues the start again.
        this.mHandler.removeMessages(MSG_START_MAIN);
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_MAIN: {
                    gotoMainPage(null);
                    finish();
                    // Pending go-to-page and error messages are dropped, so a later one cannot
                    // open MainActivity a second time.
                    mHandler.removeMessages(MSG_GOTO_PAGE);
                    mHandler.removeMessages(MSG_ERR);
                }
                    break;
                case MSG_GOTO_PAGE: {
                    // The live area carried by the message goes straight to MainActivity.
                    LiveAreaInfo lai = (LiveAreaInfo) msg.obj;
                    gotoMainPage(lai);
                    mHandler.removeMessages(MSG_START_MAIN);
                    finish();
                }
                    break;
                case MSG_ERR: {
                    // After the toast, MainActivity still opens, using the live area
                    // IndexController holds.
                    Toast.makeText(getApplicationContext(), "获取小区信息失败", Toast.LENGTH_SHORT).show();
                    gotoMainPage(null);
                    mHandler.removeMessages(MSG_START_MAIN);
                    finish();
                }
                    break;
            }
        }
    };

    /**
     * Passes data as the live area when given. With null, it rebuilds the area from the values
     * IndexController returns, and an empty live_area_id puts null under liveareainfo instead, so
     * MainActivity gets no area.
     */
    private void gotoMainPage(LiveAreaInfo data) {
        Intent gotoMain = new Intent(JiajiaApplication.getInstance(), MainActivity.class);
        gotoMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (data != null) {
            gotoMain.putExtra("liveareainfo", data);
        } else {
            LiveAreaInfo lai = new LiveAreaInfo();
            lai.live_area_id = mIndexController.getLiveAreaId();
            lai.live_area_name = mIndexController.getLiveAreaName();
            lai.city_name = mIndexController.getLiveAreaCity();
            lai.region_id = mIndexController.getRegionId();
            lai.region_name = mIndexController.getRegionName();
            if (lai.live_area_id.length() == 0) {
                lai = null;
            }
            gotoMain.putExtra("liveareainfo", lai);
        }
        // Marks the launch as coming from this screen, using MainActivity's own key and value.
        gotoMain.putExtra(MainActivity.INTENT_KEY_FROM, MainActivity.INTENT_VALUE_FROM_INDEX);
        startActivity(gotoMain);
        // The new screen slides in from the right while this one stays in place.
        overridePendingTransition(R.anim.in_from_right, R.anim.out_staying);
    }
}
