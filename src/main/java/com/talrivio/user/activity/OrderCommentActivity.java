/*
 * Rating and comment screen for one order, identified by the order_sn intent extra. The rating bar
 * drives a text label through OrderDetail.parseOrderEvaluation. The right title button first
 * checks that a rating and some text exist, then posts both through an OrderController whose
 * results arrive in mHandler.
 */
package com.talrivio.user.activity;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivio.user.R;
import com.talrivio.user.exception.ServerException;
import com.talrivio.user.model.OrderDetail;
import com.talrivio.user.view.OrderController;

/**
 * 订单评论页面
 *
 */
public class OrderCommentActivity extends BasicActivity {

    private TextView mSubmit;
    private EditText mEditComment;
    private RatingBar mRatingBar;
    private TextView mRatingBarLabel;
    /**
     * Read once in init. If the extra is absent it stays null and is passed to the controller as
     * it is.
     */
    private String orderSn;

    @Override
    public View onCreateView() {
        return View.inflate(getApplicationContext(), R.layout.activity_order_comment, null);
    }

    @Override
    protected void init() {
        showDataLayout();

        mSubmit = (TextView) findViewById(R.id.submit);
        mEditComment = (EditText) findViewById(R.id.editText);
        mRatingBar = (RatingBar) findViewById(R.id.rating_comments);
        mRatingBarLabel = (TextView) findViewById(R.id.rating_label);

        setBasicTitle("订单评价");

        orderSn = getIntent().getStringExtra("order_sn");

        mBasicRight.setVisibility(View.VISIBLE);
        // Fills the label for the bar's starting rating, because the listener below reacts only to
        // user changes.
        mRatingBarLabel.setText(OrderDetail.parseOrderEvaluation((int) mRatingBar.getRating()));
        setLisener();
    }

    private void setLisener() {
        mRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Programmatic rating changes leave the label as it was.
                if (fromUser) {
                    mRatingBarLabel.setText(OrderDetail.parseOrderEvaluation((int) rating));
                }
            }
        });

        setupBasicRight("提交", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The float rating is truncated, so 3.5 stars becomes 3. Anything under 1 becomes
                // 0 and is refused with a toast.
                int rating = (int) mRatingBar.getRating();
                if (rating <= 0) {
                    showToast("您还没评价哦~");
                } else {
                    String content = mEditComment.getText().toString();
                    if (TextUtils.isEmpty(content)) {
                        showToast("多些两句吧~");
                    } else {
                        // A new controller is built on every valid tap, each reporting to
                        // mHandler. Nothing here blocks a second tap while a post is pending.
                        OrderController controller = new OrderController(getApplicationContext(),
                                mHandler);
                        controller.postOrderComments(orderSn, String.valueOf(rating), content);
                    }
                }
            }
        });
    }

    /**
     * For MSG_POST_ORDER_COMMENTS_SUC, the page closes. For MSG_POST_ORDER_COMMENTS_FAIL, only a
     * ServerException with code below 2000 shows its message; any other failure is silent.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case OrderController.MSG_POST_ORDER_COMMENTS_SUC:
                    showToast("评价成功~");
                    finish();
                    break;
                case OrderController.MSG_POST_ORDER_COMMENTS_FAIL:
                    // A null obj or any other type falls through without a message.
                    if (msg.obj instanceof ServerException) {
                        ServerException exception = (ServerException) msg.obj;
                        if(exception.getCode() < 2000) {
                            Toast.makeText(getApplicationContext(), exception.getMsg(), Toast.LENGTH_SHORT).show();
                        }

                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onReload() {
        
    }
}
