package com.talrivio.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talrivio.server.StubServer;
import com.talrivio.user.activity.AddOrUpdateAddressActivity;
import com.talrivio.user.activity.AddressManagerActivity;
import com.talrivio.user.activity.LoginActivity;
import com.talrivio.user.activity.OrderCommentActivity;
import com.talrivio.user.activity.OrderDetailActivity;
import com.talrivio.user.activity.SubmitOrderActivity;
import com.talrivio.user.kvstorage.IKvStorage;
import com.talrivio.user.kvstorage.KvFactory;
import com.talrivio.user.logic.AddressManager;
import com.talrivio.user.logic.AddressManagerFactory;
import com.talrivio.user.logic.ManagerCallback;
import com.talrivio.user.logic.OrderManager;
import com.talrivio.user.logic.OrderManagerFactory;
import com.talrivio.user.logic.ShoppingCartManager;
import com.talrivio.user.model.GoodInfo;
import com.talrivio.user.model.OrderDetail;
import com.talrivio.user.model.ReceiverAddress;
import com.talrivio.user.model.ShopInfo;
import com.talrivio.user.model.ShoppingCart;
import com.talrivio.user.view.ProfileController;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrderTest {

    private static int counter;
    private StubServer server;
    private Activity app;

    @Before
    public void setUp() {
        server = TestServer.start();
    }

    private String login() {
        String mobile = "1381" + System.nanoTime() % 10000000 / 1 + (counter++ % 10);
        mobile = mobile.substring(0, 11);
        ProfileController pc = new ProfileController(RuntimeEnvironment.getApplication(), null);
        pc.requestAuthcode(mobile);
        String m = mobile;
        TestServer.waitFor(() -> server.captchaFor(m) != null);
        pc.login(mobile, server.captchaFor(mobile));
        TestServer.waitFor(pc::isLogin);
        return mobile;
    }

    private static GoodInfo good(String id, String price, float box) {
        GoodInfo g = GoodInfo.fromJson("{\"goods_id\":\"" + id + "\",\"store_id\":\"101\",\"goods_price\":\"" + price
                + "\",\"box_num\":" + box + ",\"box_price\":" + box + "}");
        return g;
    }

    /** The worked example's cart [10101x2, 10105x1, 10104x1] of shop 101. */
    private static ShoppingCart shopCart() {
        ShopInfo shop = ShopInfo.fromJson("{\"store_id\":\"101\",\"store_name\":\"鲜果园\",\"store_state\":\"10\"}");
        return ShoppingCartManager.getInstance().getShoppingCart(shop);
    }

    private static ShoppingCart cart() {
        ShoppingCart cart = shopCart();
        cart.clear();
        cart.addGoods(good("10101", "12.50", 0));
        cart.addGoods(good("10101", "12.50", 0));
        cart.addGoods(good("10105", "15.00", 1));
        cart.addGoods(good("10104", "59.00", 0));
        return cart;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private SubmitOrderActivity openSubmit() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubmitOrderActivity.class);
        intent.putExtra("items", cart());
        SubmitOrderActivity a = Robolectric.buildActivity(SubmitOrderActivity.class, intent).setup().get();
        TestServer.waitFor(() -> text(a, R.id.total).contains("¥"));
        return a;
    }

    private void addAddress(String name) {
        ReceiverAddress a = new ReceiverAddress();
        a.true_name = name;
        a.mob_phone = "13900000000";
        a.live_area_name = "鹭岛花园";
        a.address = "1号楼101";
        boolean[] done = {false};
        ((AddressManager) AddressManagerFactory.createInterface(RuntimeEnvironment.getApplication()))
                .addReceiverAddress(new ManagerCallback() {
                    public void onSucc(Object data) { done[0] = true; }
                    public void onFail(Exception e) { }
                }, a);
        TestServer.waitFor(() -> done[0]);
    }

    @Test
    public void submitOrder() {
        login();
        addAddress("张三");
        SubmitOrderActivity a = openSubmit();
        assertEquals("张三", text(a, R.id.recipient));
        assertEquals("总计  ¥95", text(a, R.id.total));
        // untick the preselected voucher: the subs count again
        a.findViewById(R.id.voucher_parent).performClick();
        ListView vouchers = (ListView) a.findViewById(R.id.voucher_list_view);
        vouchers.getAdapter().getView(0, null, vouchers).findViewById(R.id.voucher_check).performClick();
        assertEquals("总计  ¥88", text(a, R.id.total));

        // the address: the picker, where a new one is added and then picked
        a.findViewById(R.id.address_layout).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(AddressManagerActivity.class.getName(), pick.getComponent().getClassName());
        AddressManagerActivity picker = Robolectric.buildActivity(AddressManagerActivity.class, pick).setup().get();
        ViewGroup rows = (ViewGroup) picker.findViewById(R.id.address_layout);
        TestServer.waitFor(() -> rows.getChildCount() == 1);
        picker.findViewById(R.id.add_adderss).performClick();
        AddOrUpdateAddressActivity add = Robolectric.buildActivity(AddOrUpdateAddressActivity.class,
                shadowOf(picker).getNextStartedActivity()).setup().get();
        ((EditText) add.findViewById(R.id.edit_name)).setText("李四");
        ((EditText) add.findViewById(R.id.edit_phone)).setText("13900000001");
        ((EditText) add.findViewById(R.id.edit_community)).setText("鹭岛花园");
        ((EditText) add.findViewById(R.id.edit_address)).setText("2号楼202");
        add.findViewById(R.id.basic_right).performClick();
        TestServer.waitFor(() -> rows.getChildCount() == 3);
        rows.getChildAt(2).findViewById(R.id.address_content_layout).performClick();
        shadowOf(a).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("李四", text(a, R.id.recipient));

        // the expected time: the last slot of the last day
        a.findViewById(R.id.time_layout).performClick();
        ViewGroup win = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        NumberPicker day = (NumberPicker) ((ViewGroup) win.getChildAt(1)).getChildAt(0);
        NumberPicker slot = (NumberPicker) ((ViewGroup) win.getChildAt(1)).getChildAt(1);
        day.setValue(day.getMaxValue());
        slot.setValue(slot.getMaxValue());
        win.getChildAt(0).performClick();
        String time = day.getDisplayedValues()[day.getValue()] + " " + slot.getDisplayedValues()[slot.getValue()];
        assertEquals(time, text(a, R.id.time_select));

        ((EditText) a.findViewById(R.id.edit_remark)).setText("少放冰");
        a.findViewById(R.id.submit).performClick();
        TestServer.waitFor(a::isFinishing);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), next.getComponent().getClassName());
        OrderDetail d = (OrderDetail) next.getSerializableExtra("order_detail");
        assertEquals("88.00", d.order_amount);
        assertEquals("李四", d.receiver_address.true_name);
        assertEquals("少放冰", d.order_message);
        assertTrue(d.expect_time.endsWith(time.substring(time.indexOf(' '))));
        assertEquals(0, shopCart().size());
    }

    /** Places an order of one 10104 (59.00) straight through the program's OrderManager. */
    private static String placeOrder() {
        String[] sn = {null};
        ReceiverAddress a = new ReceiverAddress();
        a.true_name = "王五";
        a.mob_phone = "13900000002";
        a.live_area_name = "鹭岛花园";
        a.address = "3号楼303";
        ((OrderManager) OrderManagerFactory.createInterFace(RuntimeEnvironment.getApplication())).postSubmitOrder(
                new ManagerCallback() {
                    public void onSucc(Object data) { sn[0] = ((OrderDetail) data).order_sn; }
                    public void onFail(Exception e) { }
                }, "101", "明天 10:00-11:00", "", "", "[{\"goods_id\":\"10104\",\"num\":1}]", "", a);
        TestServer.waitFor(() -> sn[0] != null);
        return sn[0];
    }

    /** A user's pull on the list: down from the top or up from the end, a little, then far. */
    private static void pull(PullToRefreshListView v, boolean down) {
        int d = down ? 1 : -1;
        if (!down) {
            v.getRefreshableView().setSelection(v.getRefreshableView().getCount() - 2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        v.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 1000, 0));
        v.onInterceptTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 1000 + d * 60, 0));
        v.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 100, 1000 + d * 100, 0));
        v.onTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_MOVE, 100, 1000 + d * 900, 0));
        v.onTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 100, 1000 + d * 900, 0));
    }

    @Test
    public void orderList() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra(MainActivity.INTENT_KEY_STARTIDX, MainActivity.INTENT_VALUE_STARTIDX_ORDER);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity m = c.get();
        View page = (View) m.findViewById(R.id.order_list).getParent().getParent();
        assertEquals("木有订单，登录后就能查看订单啦", text(page, R.id.error_message));
        page.findViewById(R.id.error_btn).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());

        login();
        c.pause().resume();
        TestServer.waitFor(() -> text(page, R.id.error_message).equals("您还没有订单哦~"));

        String first = null;
        for (int i = 0; i < 6; i++) {
            first = placeOrder();
        }
        PullToRefreshListView ptr = (PullToRefreshListView) m.findViewById(R.id.order_list);
        ListView list = ptr.getRefreshableView();
        pull(ptr, true);
        TestServer.waitFor(() -> list.getAdapter().getCount() == 5 + 2);
        pull(ptr, false);
        TestServer.waitFor(() -> list.getAdapter().getCount() == 6 + 2);
        pull(ptr, false);
        TestServer.waitFor(() -> "已经是最后一页".equals(ShadowToast.getTextOfLatestToast()));

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent detail = shadowOf(m).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(first, detail.getStringExtra("order_sn"));
    }

    @Test
    public void orderDetail() {
        login();
        String sn = placeOrder();
        server.advanceOrder(sn);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class);
        intent.putExtra("order_sn", sn);
        ActivityController<OrderDetailActivity> c = Robolectric.buildActivity(OrderDetailActivity.class, intent).setup();
        OrderDetailActivity a = c.get();
        TestServer.waitFor(() -> sn.equals(text(a, R.id.order_num)));
        assertEquals("已确认", text(a, R.id.order_state_label));
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.goods_layout)).getChildCount());
        assertEquals("54.00", text(a, R.id.total));
        // the service: cancel goes through its phone
        a.findViewById(R.id.cancel_order).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tel:0592-5550101", shadowOf(a).getNextStartedActivity().getData().toString());

        server.advanceOrder(sn);
        c.pause().resume();
        TestServer.waitFor(() -> "配送中".equals(text(a, R.id.order_state_label)));
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.subs_layout)).getChildCount());
        a.findViewById(R.id.btn_other).performClick();
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800000001", dial.getData().toString());

        server.advanceOrder(sn);
        c.pause().resume();
        TestServer.waitFor(() -> "评价".equals(text(a, R.id.btn_other)));
        a.findViewById(R.id.btn_other).performClick();
        Intent rate = shadowOf(a).getNextStartedActivity();
        assertEquals(OrderCommentActivity.class.getName(), rate.getComponent().getClassName());
        assertEquals(sn, rate.getStringExtra("order_sn"));

        a.onBackPressed();
        Intent back = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(MainActivity.INTENT_VALUE_STARTIDX_ORDER, back.getIntExtra(MainActivity.INTENT_KEY_STARTIDX, -1));
        assertTrue(a.isFinishing());
    }
}
