/*
 * Shows a screen with one text field and a submit button, sends the typed text through a profile
 * manager and reports the result in a toast. onCreateView inflates the layout and calls initView,
 * which wires the button, focuses the field and, half a second later, asks the input method
 * service to show the keyboard. A flag blocks new submissions from the moment a request starts. It
 * is cleared only when the manager's callback, reposted onto the main thread through the handler,
 * runs.
 */
package com.talrivio.user.activity;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.talrivio.user.R;
import com.talrivio.user.logic.ManagerCallback;
import com.talrivio.user.logic.ProfileManager;
import com.talrivio.user.logic.ProfileManagerFactory;

import java.util.Timer;
import java.util.TimerTask;

public class FeedBackActivity extends BasicActivity {

    private ProfileManager mProFileManager;

    private EditText mEditText;
    private View mRootLayout;

    /**
     * Set before feedback is called and cleared only inside the posted success or failure
     * runnables, so repeated taps while a request is pending send it once.
     */
    private boolean isSubmitting = false;
    /**
     * The no-argument constructor binds it to the looper of the thread creating the activity, so
     * callback results touch views and the flag on that thread.
     */
    private Handler mHandler = new Handler();

    @Override
    public View onCreateView() {
        // Inflated without a parent; initView looks up child views through this root, so it must
        // run after this assignment.
        mRootLayout = getLayoutInflater().inflate(R.layout.activity_feed_back, null);
        initView();
        return mRootLayout;
    }

    private void initView() {
        setBasicTitle("意见反馈");
        mProFileManager = (ProfileManager) ProfileManagerFactory.createInterface(this);
        showDataLayout();
        mEditText = (EditText) mRootLayout.findViewById(R.id.feed_back_edit);
        mRootLayout.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSubmit();
            }
        });
        // The 500 ms timer delay lets the field be focused and attached before the keyboard is
        // requested for it.
        mEditText.requestFocus();
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputManager =
                        (InputMethodManager) mEditText.getContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(mEditText, 0);
            }
        }, 500);
    }

    private void doSubmit() {
        // Empty text sends nothing and shows no message.
        String content = mEditText.getText().toString();
        if (!isSubmitting && !TextUtils.isEmpty(content)) {
            isSubmitting = true;
            mProFileManager.feedback(new ManagerCallback() {
                @Override
                public void onSucc(Object object) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            isSubmitting = false;
                            Toast.makeText(FeedBackActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
                            // Clearing the field after success means an immediate second tap finds
                            // empty content and sends nothing.
                            mEditText.setText("");
                        }
                    });
                }

                @Override
                public void onFail(final Exception e) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            isSubmitting = false;
                            // The generic network-failure toast appears only when handleFilter
                            // returns false for the exception.
                            if (!handleFilter(e)) {
                                Toast.makeText(FeedBackActivity.this, "提交失败,请检测网络", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }, content);
        }
    }

    /**
     * Retries with whatever text is in the field now, under the same guard.
     */
    @Override
    public void onReload() {
        doSubmit();
    }
}
