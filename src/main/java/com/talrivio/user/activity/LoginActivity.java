/*
 * Phone-number login screen that uses SMS or voice verification codes. Each request click checks
 * the typed number, asks ProfileController for a code and starts a one-second Timer. The Timer's
 * ticks are posted to mHandler, which updates the countdown label and restores the request control
 * at zero. The same handler receives the controller's results. On login success it passes token
 * and uid to the ResultReceiver from the launching intent, broadcasts user_login_action and
 * closes. init binds the views and listeners, and processIntent, run from onCreate and
 * onNewIntent, relies on those views to set the title and focus the phone field.
 */
package com.talrivio.user.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivio.user.R;
import com.talrivio.user.view.ProfileController;

import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends BasicActivity {
    private TextView mTitleTextView;
    private EditText mPhoneEdit;
    private EditText mAuthCodeEdit;
    private TextView mAuthPhoneTextview;
    private View mAuthPhoneLayout;
    private Button mGetAuthCodeBtn;
    private Button mWatingBtn;
    private View mCommitAuthCodeBtn;
    private TextView mVoiceHeadTextview;
    private TextView mVoiceAuthTextview;
    private ProfileController mProfileController;
    /**
     * A new Timer is created on each SMS or voice request click. The field holds the latest one,
     * which is what the handler and onDestroy cancel.
     */
    private Timer mTimer;
    private Timer mVoiceTimer;
    /**
     * Seconds left in the SMS countdown. It is set to 60 per request and decremented only inside
     * mHandler.
     */
    private int mCountDown;
    private int mVoiceCountDown;
    private TextView mVoiceWatingTextView;
    private ResultReceiver mResultReceiver;

    private static final int MSG_COUNT = 1001;
    private static final int MSG_VOICE_COUNT = 1002;

    /**
     * The no-argument Handler is bound to the looper of the thread that builds the activity. Timer
     * threads therefore post MSG_COUNT and MSG_VOICE_COUNT here instead of touching views from
     * their own thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_COUNT:
                    // Worked example: starting at 60, the first tick after one second shows 59.
                    // The 60th tick, at about 60 s, reaches 0, swaps the waiting button back for
                    // the request button and stops the timer.
                    mCountDown--;
                    mWatingBtn.setText("重新获取(" + mCountDown + ")秒");
                    if (mCountDown == 0) {
                        mWatingBtn.setVisibility(View.GONE);
                        mGetAuthCodeBtn.setVisibility(View.VISIBLE);
                        mTimer.cancel();
                    }
                    break;
                case MSG_VOICE_COUNT:
                    // This is the same cycle for the voice code. At 0 the voice link reappears and
                    // the header goes back to its prompt text.
                    mVoiceCountDown--;
                    mVoiceWatingTextView.setText("重新获取(" + mVoiceCountDown + ")秒");
                    if (mVoiceCountDown == 0) {
                        mVoiceWatingTextView.setVisibility(View.GONE);
                        mVoiceAuthTextview.setVisibility(View.VISIBLE);
                        mVoiceHeadTextview.setText("收不到短信？试试");
                        mVoiceTimer.cancel();
                    }
                    break;
                // For MSG_REQUEST_AUTHCODE_SUCC, focus moves to the code field so the user can type
                // the code that was just sent.
                case ProfileController.MSG_REQUEST_AUTHCODE_SUCC:
                    mAuthCodeEdit.requestFocus();
                    Toast.makeText(getApplicationContext(), "发送成功！", Toast.LENGTH_SHORT).show();
                    break;
                case ProfileController.MSG_REQUEST_AUTHCODE_FAIL:
                    Toast.makeText(getApplicationContext(), "发送失败，请重新尝试！", Toast.LENGTH_SHORT)
                            .show();
                    break;
                case ProfileController.MSG_LOGIN_SUCC:
                    Toast.makeText(getApplicationContext(), "登录成功！", Toast.LENGTH_SHORT).show();
                    // msg.obj is a Pair holding token first and uid second.
                    Pair<String, String> userInfo = (Pair<String, String>) msg.obj;
                    // The receiver is optional. Without one, the login is still broadcast and the
                    // page still closes.
                    if (mResultReceiver != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("token", userInfo.first);
                        bundle.putString("uid", userInfo.second);
                        mResultReceiver.send(RESULT_OK, bundle);
                    }
                    sendBroadcast(new Intent("user_login_action"));
                    finish();
                    break;
                case ProfileController.MSG_LOGIN_FAIL:
                    Toast.makeText(getApplicationContext(), "登录失败，请重新尝试！", Toast.LENGTH_SHORT)
                            .show();
                    break;
                case ProfileController.MSG_LOGOUT_SUCC:
                    Toast.makeText(getApplicationContext(), "退出成功！", Toast.LENGTH_SHORT).show();
                    break;
                case ProfileController.MSG_REQUEST_VOICEAUTHCODE_SUCC:
                    // Here msg.obj is expected to be a String. A non-empty value is shown in the
                    // auth phone row, while null or empty hides that row.
                    String voiceNum = (String) msg.obj;
                    if (voiceNum != null && voiceNum.length() > 0) {
                        mAuthPhoneLayout.setVisibility(View.VISIBLE);
                        mAuthPhoneTextview.setText(voiceNum);
                    } else {
                        mAuthPhoneLayout.setVisibility(View.GONE);
                    }
                    mAuthCodeEdit.requestFocus();
                    Toast.makeText(getApplicationContext(), "发送成功！", Toast.LENGTH_SHORT).show();
                    break;
                case ProfileController.MSG_REQUEST_VOICEAUTHCODE_FAIL:
                    Toast.makeText(getApplicationContext(), "发送失败，请重新尝试！", Toast.LENGTH_SHORT)
                            .show();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The controller is handed mHandler, which is where the ProfileController results handled
        // above are received.
        mProfileController = new ProfileController(getApplicationContext(), mHandler);
        processIntent(getIntent());
    }

    @Override
    public View onCreateView() {
        return getLayoutInflater().inflate(R.layout.activity_login, null);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent() calls return this newer intent, and the result goes to
        // the receiver it carries.
        setIntent(intent);
        // Unlike init, which keeps the field unchanged when the extra is missing, this always
        // overwrites it. A new intent without result_receiver leaves mResultReceiver null, and the
        // token and uid are then not sent.
        mResultReceiver = (ResultReceiver) intent.getParcelableExtra("result_receiver");
        processIntent(intent);
    }

    /**
     * Reads mTitleTextView and mPhoneEdit, which are assigned in init, so init must have run
     * before this is called.
     */
    private void processIntent(Intent intent) {
        String title = intent.getStringExtra("title");
        mTitleTextView.setText(title);
        mPhoneEdit.requestFocus();
        // The keyboard is requested 500 ms after the phone field takes focus, and the timer's
        // thread then ends.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            public void run() {
                InputMethodManager inputManager = (InputMethodManager) mPhoneEdit.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(mPhoneEdit, 0);
                timer.cancel();
            }

        }, 500);
    }

    @Override
    protected void init() {
        // Only a non-null extra is stored, so the field stays null when the launcher passes no
        // receiver.
        Parcelable objResultReceiver = getIntent().getParcelableExtra("result_receiver");
        if (objResultReceiver != null) {
            mResultReceiver = (ResultReceiver) objResultReceiver;
        }
        super.setBasicTitle("手机验证登录");
        mGetAuthCodeBtn = (Button) findViewById(R.id.authcode_btn);
        mCommitAuthCodeBtn = findViewById(R.id.authcode_commit);
        mTitleTextView = (TextView) findViewById(R.id.indicate_title);
        mPhoneEdit = (EditText) findViewById(R.id.phone);
        mAuthCodeEdit = (EditText) findViewById(R.id.authcode_edit);
        mWatingBtn = (Button) findViewById(R.id.waiting_btn);
        mVoiceHeadTextview = (TextView) findViewById(R.id.voice_head);
        mVoiceAuthTextview = (TextView) findViewById(R.id.voice);
        mVoiceAuthTextview.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String phoneNum = mPhoneEdit.getText().toString();
                // Only the length is checked. Any input of 11 or more characters passes, and
                // anything shorter shows a toast and sends no request.
                if (phoneNum.length() < 11) {
                    Toast.makeText(getApplicationContext(), "请填写正确的的电话！", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The voice link is hidden while its countdown runs, so it cannot be tapped again
                // until MSG_VOICE_COUNT brings the count to 0.
                mVoiceWatingTextView.setVisibility(View.VISIBLE);
                mVoiceAuthTextview.setVisibility(View.GONE);
                mVoiceHeadTextview.setText("收不到短信？");
                mProfileController.requestVoiceAuthcode(phoneNum);
                
                mVoiceTimer = new Timer();
                TimerTask countTask = new TimerTask() {

                    @Override
                    public void run() {
                        Message message = new Message();
                        message.what = MSG_VOICE_COUNT;
                        mHandler.sendMessage(message);
                    }
                };
                // The first tick comes 1000 ms after scheduling. Assigning 60 on the next line
                // therefore still happens before the handler's first decrement.
                mVoiceTimer.schedule(countTask, 1000, 1000);
                mVoiceCountDown = 60;
            }
        });
        // This view is looked up after the voice listener is attached. That works because the
        // listener reads it only when clicked.
        mVoiceWatingTextView = (TextView) findViewById(R.id.voice_wait);

        // These two controls are null-checked before wiring, unlike the voice views above, which
        // are used directly.
        if (mGetAuthCodeBtn != null) {
            mGetAuthCodeBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String phoneNum = mPhoneEdit.getText().toString();
                    if (phoneNum.length() < 11) {
                        Toast.makeText(getApplicationContext(), "请填写正确的电话！", Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                    mWatingBtn.setVisibility(View.VISIBLE);
                    mGetAuthCodeBtn.setVisibility(View.GONE);
                    mProfileController.requestAuthcode(phoneNum);

                    // Same countdown setup as the voice path, but driving mWatingBtn and
                    // MSG_COUNT.
                    mTimer = new Timer();
                    TimerTask countTask = new TimerTask() {

                        @Override
                        public void run() {
                            Message message = new Message();
                            message.what = MSG_COUNT;
                            mHandler.sendMessage(message);
                        }
                    };
                    mTimer.schedule(countTask, 1000, 1000);
                    mCountDown = 60;
                }
            });
        }

        if (mCommitAuthCodeBtn != null) {
            mCommitAuthCodeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String inputPhone = mPhoneEdit.getText().toString();
                    String authcode = mAuthCodeEdit.getText().toString();
                    if (inputPhone.length() < 11) {
                        Toast.makeText(getApplicationContext(), "请填写正确的电话后再提交！",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Codes shorter than 4 characters are rejected, and longer ones are passed on
                    // unchanged.
                    if (authcode.length() < 4) {
                        Toast.makeText(getApplicationContext(), "请填写4位验证码后再提交！",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    mProfileController.login(inputPhone, authcode);
                }
            });
        }
        mAuthPhoneTextview = (TextView) findViewById(R.id.auth_phone);
        mAuthPhoneLayout = findViewById(R.id.auth_phone_layout);
        showDataLayout();
    }

    /**
     * The countdowns stop with the page.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Either timer is null when that code was never requested, because timers are created only
        // in the click listeners.
        if (mTimer != null) {
            mTimer.cancel();
        }
        if (mVoiceTimer != null) {
            mVoiceTimer.cancel();
        }
    }

    @Override
    public void onReload() {
    }
}
