/*
 * Shows the signed-in user's orders in a pull-to-refresh list with paging, and swaps in an error
 * panel when the user is logged out, has no orders or a load fails. On each resume it checks login
 * state and, if logged in, requests page 1 through OrderController, whose replies arrive as
 * Messages on mHandler. The handler replaces or appends rows in mOrderList, which the adapter
 * shares, and advances curPage when the reply reports another page. curPage, hasNextPage and the
 * error button's click action are shared by the refresh listeners, the handler and the panel
 * setup, so whichever path ran last decides what the button does.
 */
package com.talrivio.user.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talrivio.user.MainActivity;
import com.talrivio.user.R;
import com.talrivio.user.activity.LoginActivity;
import com.talrivio.user.activity.OrderDetailActivity;
import com.talrivio.user.exception.ServerException;
import com.talrivio.user.logic.ProfileManager;
import com.talrivio.user.logic.ProfileManagerFactory;
import com.talrivio.user.model.Order;

import java.util.ArrayList;
import java.util.List;

public class OrderFragment extends UMengFragment {
    private View mRootView;
    private View mDataLayout;
    private View mErrorLayout;
    private TextView mErrorMsg;
    private TextView mErrorBtn;
    private ImageView mErrorImg;
    private OrderController mOrderController;
    private ProfileManager mProfileManager;

    /**
     * Same list instance the adapter reads; it is only changed inside the handler, and each change
     * is followed by notifyDataSetChanged.
     */
    private List<Order> mOrderList = new ArrayList<Order>();
    private OrderListAdapter mOrderAdapter;
    private boolean hasNextPage;
    /**
     * Next page to request: starts at 1, is reset to 1 on pull-down or login, and is incremented
     * only after a successful load reports a further page. Example: page 1 returns rows with the
     * flag true, so curPage becomes 2 and the next pull-up asks for page 2.
     */
    private int curPage = 1;

    private PullToRefreshListView mOrderListView;

    private static final int ERROR_STATE_LOAD_FAIL = 1;
    private static final int ERROR_STATE_WIFI = 2;
    private static final int ERROR_STATE_NO_LOGIN = 3;
    private int mErrorState;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across onCreateView calls, so init and its listeners run only
        // the first time.
        if (mRootView == null) {
            mRootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_order, null);
            init(mRootView);
        }
        // A reused view may still be attached to its previous container, and adding a view that
        // has a parent throws, so it is detached first; removeAllViewsInLayout clears every child
        // of that parent, not only this view.
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            parent.removeAllViewsInLayout();
        }
        return mRootView;
    }

    @SuppressWarnings({
            "unchecked", "deprecation" })
    private void init(View v) {
        mProfileManager = (ProfileManager) ProfileManagerFactory.createInterface(getActivity().getApplicationContext());

        //init status views for data layout
        mDataLayout = v.findViewById(R.id.data_layout);
        mErrorLayout = v.findViewById(R.id.error_layout);
        mErrorMsg = (TextView) v.findViewById(R.id.error_message);
        mErrorBtn = (TextView) v.findViewById(R.id.error_btn);
        mErrorImg = (ImageView) v.findViewById(R.id.error_image);

        //init list data
        mOrderListView = (PullToRefreshListView) v.findViewById(R.id.order_list);
        mOrderAdapter = new OrderListAdapter(getActivity(), mOrderList);
        mOrderListView.setAdapter(mOrderAdapter);
        // The controller is built once with the application context and posts its results to
        // mHandler.
        if (mOrderController == null) {
            mOrderController = new OrderController(getActivity().getApplicationContext(), mHandler);
        }
        setListener();
    }

    /**
     * Hides the list and turns the error panel into a login prompt, replacing any earlier click
     * action on the error button.
     */
    private void noLoginUi() {
        mDataLayout.setVisibility(View.INVISIBLE);
        mErrorLayout.setVisibility(View.VISIBLE);
        mErrorImg.setImageResource(R.drawable.emptypage_icon_login);
        mErrorMsg.setText("木有订单，登录后就能查看订单啦");
        mErrorBtn.setText("登录/注册");
        mErrorBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                // The receiver ignores every result; the list reloads instead because onResume
                // re-checks login when this fragment resumes.
                ResultReceiver resultReceiver = new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                    }
                };
                intent.putExtra("result_receiver", resultReceiver);
                intent.putExtra("title", "为方便查看订单，请验证手机");
                startActivity(intent);
            }
        });
    }

    private void setListener() {
        // Default error-button action retries the current page; noLoginUi and the handler later
        // replace it with other actions.
        mErrorBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOrderController.getOrderList(curPage);
            }
        });
        mOrderListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Reset before the request so the success handler treats the reply as page 1 and
                // clears the old rows.
                curPage = 1;
                mOrderController.getOrderList(curPage);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // hasNextPage comes from the last successful reply; when false, nothing more is
                // requested.
                if (hasNextPage) {
                    mOrderController.getOrderList(curPage);
                } else {
                    // Posted so that onRefreshComplete runs after this refresh callback returns,
                    // ending the indicator the pull started.
                    mOrderListView.post(new Runnable() {
                        @Override
                        public void run() {
                            mOrderListView.onRefreshComplete();
                            showToast("已经是最后一页");
                        }
                    });
                }

            }
        });
        mOrderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The Order comes from the keyed tag that OrderListAdapter.getView sets on each
                // row view, so it matches the row even after recycling.
                Order order = (Order) view.getTag(R.id.order_item);
                Intent intent = new Intent(getActivity(), OrderDetailActivity.class);
                intent.putExtra("order_sn", order.order_sn);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onUserLogin() {
        // Runs on every resume through onResume, so a login made elsewhere reloads the list from
        // page 1 here.
        if (!mProfileManager.isLogIn()) {
            noLoginUi();
        } else {
            curPage = 1;
            requestData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        onUserLogin();
    }

    private void requestData() {
        // Shows the list area again before loading, hiding any error panel left from an earlier
        // state.
        mErrorLayout.setVisibility(View.INVISIBLE);
        mDataLayout.setVisibility(View.VISIBLE);
        mOrderController.getOrderList(curPage);
    }

    @Override
    protected void onUserLogout() {
        noLoginUi();
    }

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * creates the fragment; the controller's callbacks reach the views only through this handler.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case OrderController.MSG_GET_ORDER_LIST_SUC:
                    mOrderListView.onRefreshComplete();

                    // The manager's data is an Object[] whose index 0 holds the page's List<Order>
                    // and index 1 a Boolean telling whether another page exists.
                    @SuppressWarnings("unchecked")
                    List<Order> data = ((List<Order>) ((Object[]) msg.obj)[0]);
                    if (data != null && data.size() > 0) {
                        mErrorLayout.setVisibility(View.GONE);
                        mDataLayout.setVisibility(View.VISIBLE);
                        // Page 1 replaces the list; later pages append to it.
                        if (curPage == 1) {
                            mOrderList.clear();
                        }
                        mOrderList.addAll(data);
                        mOrderAdapter.notifyDataSetChanged();

                    } else {
                        if (getActivity() != null) {
                            // An empty first page means the user has no orders, so the empty panel
                            // is shown; an empty later page only gets a toast.
                            if (curPage == 1) {
                                mErrorLayout.setVisibility(View.VISIBLE);
                                mDataLayout.setVisibility(View.GONE);

                                mErrorImg.setImageResource(R.drawable.emptypage_icon_order);
                                mErrorMsg.setText(R.string.error_page_message_no_order);
                                mErrorBtn.setText(R.string.error_page_btn_go_to_shop);
                                // Replaces the retry action with one that opens MainActivity with
                                // its start-index and from extras set.
                                mErrorBtn.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        Intent intent = new Intent(getActivity().getApplicationContext(),
                                                MainActivity.class);
                                        intent.putExtra(MainActivity.INTENT_KEY_STARTIDX,
                                                MainActivity.INTENT_VALUE_STARTIDX_MAIN);
                                        intent.putExtra(MainActivity.INTENT_KEY_FROM,
                                                MainActivity.INTENT_VALUE_FROM_ORDERDETAIL);
                                        startActivity(intent);

                                    }
                                });
                            } else {
                                showToast("已经是最后一页");
                            }
                        }
                    }
                    // Read on empty pages too, and curPage advances only when the flag is true.
                    // Example: page 2 loads with the flag false, curPage stays 2, and a later
                    // pull-up only shows a toast.
                    hasNextPage = (Boolean) ((Object[]) msg.obj)[1];
                    if (hasNextPage) {
                        curPage++;
                    }
                    break;

                case OrderController.MSG_GET_ORDER_LIST_FAIL:
                    mOrderListView.onRefreshComplete();
                    if (getActivity() != null) {
                        // Only a failed first page replaces the list with the error panel; a
                        // failed later page keeps the loaded rows, and curPage still names the
                        // failed page, so a retry asks for it again.
                        if (curPage == 1) {
                            mErrorLayout.setVisibility(View.VISIBLE);
                            mDataLayout.setVisibility(View.GONE);
                            mErrorImg.setImageResource(R.drawable.emptypage_icon_wifi);
                            mErrorMsg.setText(R.string.error_page_message_server);
                            mErrorBtn.setText(R.string.error_page_btn_retry);
                            // the button may still carry the login or go-to-shop action
                            mErrorBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mOrderController.getOrderList(curPage);
                                }
                            });
                        }
                        if (msg.obj instanceof ServerException) {
                            ServerException excep = (ServerException) msg.obj;
                            // Server errors with a code of 2000 or more show no toast; lower codes
                            // show the server's message, which showToast skips when it is empty.
                            if (excep.getCode() < 2000) {
                                showToast(excep.getMsg());
                            }
                        } else {
                            showToast("加载失败");
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Empty or null messages are dropped without a toast.
     */
    private void showToast(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            Toast.makeText(getActivity().getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }
}
