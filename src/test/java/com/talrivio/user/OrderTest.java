/*
 * Drives the order screens of the app end to end under Robolectric: submitting a cart, listing
 * orders, following one order through its states, rating it and paying for it, all against a
 * StubServer started for each test. Each test first logs in a fresh user through TestServer, so
 * orders and addresses do not carry over between tests. Requests made through the managers go
 * through call(), which blocks until the callback fires. Screens are built with Robolectric. The
 * next screen is taken from the started intent and checked with next(), and results are handed
 * back by hand, since nothing delivers them between screens here. Asynchronous replies are awaited
 * with TestServer.waitFor rather than assumed.
 */
package com.talrivio.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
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
import com.talrivio.user.model.Order;
import com.talrivio.user.model.OrderDetail;
import com.talrivio.user.model.ReceiverAddress;
import com.talrivio.user.model.ShopInfo;
import com.talrivio.user.model.ShoppingCart;
import com.talrivio.user.view.OrderListAdapter;
import com.talrivio.user.view.ProfileController;
import com.talrivio.user.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Consumer;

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

    /**
     * Static, so it keeps counting across tests in the same JVM and keeps the generated phone
     * numbers apart.
     */
    private static int counter;
    private final StubServer server = TestServer.start();

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new user logs in. */
    private void login() {
        // The phone is 138 plus eight digits taken from (millis × 10 + counter) mod 10^8. For
        // example, millis 1700000000123 gives 17000000001230, which yields 00001230 and the phone
        // 13800001230. The factor of ten leaves a digit for the counter, so two logins in the same
        // millisecond still differ.
        TestServer.login(String.format("138%08d", (System.currentTimeMillis() * 10 + counter++) % 100000000));
    }

    /** A request through one of the program's managers; answers its data. */
    private static Object call(Consumer<ManagerCallback> request) {
        // A one-slot array lets the anonymous callback write a result that the lambda-captured
        // local cannot.
        Object[] out = {null};
        request.accept(new ManagerCallback() {
            public void onSucc(Object data) { out[0] = data; }
            // A failure is returned as the Exception object itself, so a caller that casts the
            // answer to a model type fails with a ClassCastException instead of hanging.
            public void onFail(Exception e) { out[0] = e; }
        });
        // The wait ends only on a non-null value, so a success that carries null data never
        // satisfies it.
        TestServer.waitFor(() -> out[0] != null);
        return out[0];
    }

    private static ReceiverAddress address(String name) {
        ReceiverAddress a = new ReceiverAddress();
        a.true_name = name;
        a.mob_phone = "13900000000";
        a.live_area_name = "鹭岛花园";
        a.address = "1号楼101";
        return a;
    }

    /** An order of one 10104 (59.00, so 54.00 after the subs) placed through OrderManager. */
    private static String placeOrder() {
        // The cast relies on the factory handing back an OrderManager.
        OrderManager orders = (OrderManager) OrderManagerFactory.createInterFace(app());
        // The goods are sent as a JSON array of one 10104 at quantity 1, so the server prices the
        // order from its own catalogue, not from a cart.
        return ((OrderDetail) call(cb -> orders.postSubmitOrder(cb, "101", "明天 10:00-11:00", "", "",
                "[{\"goods_id\":\"10104\",\"num\":1}]", "", address("王五")))).order_sn;
    }

    private static ShoppingCart shopCart() {
        // Always returns the cart for store 101, the same store placeOrder orders from. The cart
        // outlives a single call, so it must be cleared before reuse.
        return ShoppingCartManager.getInstance().getShoppingCart(ShopInfo.fromJson("{\"store_id\":\"101\",\"store_state\":\"10\"}"));
    }

    private static GoodInfo good(String id, String price, int box) {
        // box_num and box_price are both set to box, so a box of 1 adds 1 × 1 = 1 to the box fee,
        // and 0 adds nothing.
        return GoodInfo.fromJson("{\"goods_id\":\"" + id + "\",\"goods_price\":\"" + price + "\",\"box_num\":" + box
                + ",\"box_price\":" + box + "}");
    }

    /** The worked example: [10101x2, 10105x1, 10104x1], goods 99 + box 1 + shipping 5. */
    private static ShoppingCart cart() {
        ShoppingCart cart = shopCart();
        // Clearing first makes the cart hold exactly these four items, whatever an earlier test
        // left in the shared cart.
        cart.clear();
        cart.addGoods(good("10101", "12.50", 0));
        cart.addGoods(good("10101", "12.50", 0));
        cart.addGoods(good("10105", "15.00", 1));
        // Goods 12.50 × 2 + 15.00 + 59.00 = 99, plus box 1 and shipping 5, gives 105 before any
        // reduction.
        cart.addGoods(good("10104", "59.00", 0));
        return cart;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        // Searches from the decor view, so the lookup also reaches views outside the content
        // layout.
        return text(a.getWindow().getDecorView(), id);
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static Intent next(Activity a, Class<?> cls) {
        // getNextStartedActivity removes the intent from the queue, so each started screen can be
        // checked only once. If nothing was started, the null intent fails on getComponent.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    private static SubmitOrderActivity openSubmit(ShoppingCart cart) {
        Intent intent = new Intent(app(), SubmitOrderActivity.class).putExtra("items", cart);
        SubmitOrderActivity a = Robolectric.buildActivity(SubmitOrderActivity.class, intent).setup().get();
        // The total gets its currency sign only once the price reply has been shown, so later
        // assertions do not see a placeholder.
        TestServer.waitFor(() -> text(a, R.id.total).contains("¥"));
        return a;
    }

    private static void fillAddress(Activity a) {
        type(a, R.id.edit_name, "赵六");
        type(a, R.id.edit_phone, "13900000003");
        type(a, R.id.edit_community, "鹭岛花园");
        type(a, R.id.edit_address, "4号楼404");
    }

    @Test
    public void submitOrder() {
        login();
        AddressManager addresses = (AddressManager) AddressManagerFactory.createInterface(app());
        call(cb -> addresses.addReceiverAddress(cb, address("张三")));
        SubmitOrderActivity a = openSubmit(cart());
        assertEquals("张三", text(a, R.id.recipient));
        // 105 minus the preselected voucher shows 95, so the voucher takes 10.
        assertEquals("总计  ¥95", text(a, R.id.total));
        // unticking the preselected voucher brings the subs back
        a.findViewById(R.id.voucher_parent).performClick();
        ListView vouchers = (ListView) a.findViewById(R.id.voucher_list_view);
        vouchers.getAdapter().getView(0, null, vouchers).findViewById(R.id.voucher_check).performClick();
        // With the voucher off, the subs cut 105 to 88, that is 17, so the page applies one or the
        // other, not both.
        assertEquals("总计  ¥88", text(a, R.id.total));

        // the address picker, where a new address is added and then picked
        a.findViewById(R.id.address_layout).performClick();
        Intent pick = next(a, AddressManagerActivity.class);
        AddressManagerActivity picker = Robolectric.buildActivity(AddressManagerActivity.class, pick).setup().get();
        ViewGroup rows = (ViewGroup) picker.findViewById(R.id.address_layout);
        // One child means one entry, the address added above. Rows alternate with dividers, so two
        // entries make three children.
        TestServer.waitFor(() -> rows.getChildCount() == 1);
        picker.findViewById(R.id.add_adderss).performClick();
        AddOrUpdateAddressActivity add = Robolectric.buildActivity(AddOrUpdateAddressActivity.class,
                next(picker, AddOrUpdateAddressActivity.class)).setup().get();
        fillAddress(add);
        add.findViewById(R.id.basic_right).performClick();
        TestServer.waitFor(() -> rows.getChildCount() == 3);
        // Child 2 is the second entry, the one just added, picked from the list.
        rows.getChildAt(2).findViewById(R.id.address_content_layout).performClick();
        // Robolectric does not pass the picker's result back on its own, so its result code and
        // intent are delivered to the order page by hand.
        shadowOf(a).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("赵六", text(a, R.id.recipient));

        // the expected time: the last slot of the last day
        a.findViewById(R.id.time_layout).performClick();
        // Child 0 of the popup is the confirm button and child 1 holds the day picker and the slot
        // picker, in that order.
        ViewGroup win = (ViewGroup) shadowOf(app()).getLatestPopupWindow().getContentView();
        NumberPicker day = (NumberPicker) ((ViewGroup) win.getChildAt(1)).getChildAt(0);
        NumberPicker slot = (NumberPicker) ((ViewGroup) win.getChildAt(1)).getChildAt(1);
        day.setValue(day.getMaxValue());
        slot.setValue(slot.getMaxValue());
        win.getChildAt(0).performClick();
        // Indexing the displayed values by getValue assumes the pickers' minimum value is 0.
        String time = slot.getDisplayedValues()[slot.getValue()];
        assertEquals(day.getDisplayedValues()[day.getValue()] + " " + time, text(a, R.id.time_select));

        type(a, R.id.edit_remark, "少放冰");
        a.findViewById(R.id.submit).performClick();
        TestServer.waitFor(a::isFinishing);
        OrderDetail d = (OrderDetail) next(a, OrderDetailActivity.class).getSerializableExtra("order_detail");
        assertEquals("88.00", d.order_amount);
        assertEquals("赵六", d.receiver_address.true_name);
        assertEquals("少放冰", d.order_message);
        // Only the slot is compared exactly, because the stored day part may not read like the
        // picker's day label.
        assertTrue(d.expect_time.endsWith(" " + time));
        // A successful submit empties the store's cart.
        assertEquals(0, shopCart().size());
    }

    /** The voucher total is what is charged; a server notice closes the page; code 900 opens login. */
    @Test
    public void submitRules() {
        // Checks three things: the amount the server charges matches the total shown with the
        // preselected voucher, a notice from the server closes the page, and a submit after logout
        // sends the user to login.
        login();
        SubmitOrderActivity a = openSubmit(cart());
        assertEquals("总计  ¥95", text(a, R.id.total));
        // a live area picked, then another name typed over it: the name goes without the picked id
        type(a, R.id.edit_community, "软件园");
        // Typing a community opens a suggestion popup once the reply arrives, so the wait is on
        // the popup being shown.
        TestServer.waitFor(() -> shadowOf(app()).getLatestPopupWindow() != null && shadowOf(app()).getLatestPopupWindow().isShowing());
        ListView suggestions = (ListView) shadowOf(app()).getLatestPopupWindow().getContentView();
        suggestions.getAdapter().getView(0, null, suggestions).performClick();
        // fillAddress types a different community over the picked one, which is what drops the
        // picked area id.
        fillAddress(a);
        a.findViewById(R.id.submit).performClick();
        TestServer.waitFor(a::isFinishing);
        OrderDetail d = (OrderDetail) next(a, OrderDetailActivity.class).getSerializableExtra("order_detail");
        assertEquals("95.00", d.order_amount);
        // The string ends in a space because live_area_id comes back empty once the name no longer
        // matches the picked area.
        assertEquals("赵六 鹭岛花园 ", d.receiver_address.true_name + " " + d.receiver_address.live_area_name + " "
                + d.receiver_address.live_area_id);

        // The cart was emptied by the submit above, so it now holds just one 12.50 item, under the
        // 20.00 minimum.
        shopCart().addGoods(good("10101", "12.50", 0));
        SubmitOrderActivity b = openSubmit(shopCart());
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("未满起送价¥20.00", shadowOf(notice).getMessage().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the dialog's click handler finish the page before
        // isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(b.isFinishing());

        SubmitOrderActivity c = openSubmit(cart());
        // Logging out after the page has loaded makes the submit itself meet the server's
        // not-logged-in answer.
        new ProfileController(app(), null).logout();
        fillAddress(c);
        c.findViewById(R.id.submit).performClick();
        TestServer.waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        next(c, LoginActivity.class);
    }

    private static MotionEvent touch(int action, float x, float y) {
        // Down time and event time are both 0, and only the action and coordinates matter to the
        // list.
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    /** A user's pull on the list: down from the top or up from the end, a little, then far. */
    private static void pull(PullToRefreshListView v, boolean down) {
        int d = down ? 1 : -1;
        if (!down) {
            // For an upward pull, the list is first put near its end, because pulling up starts
            // only from the bottom. The 100 ms of looper time let the new selection lay out.
            v.getRefreshableView().setSelection(v.getRefreshableView().getCount() - 2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        v.onInterceptTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 1000));
        // The 60-pixel move goes through onInterceptTouchEvent so the list claims the gesture. The
        // later moves and the release go straight to onTouchEvent.
        v.onInterceptTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 1000 + d * 60));
        v.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 1000 + d * 100));
        // 900 pixels from the start is far enough to count as a pull that refreshes on release.
        v.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 1000 + d * 900));
        v.onTouchEvent(touch(MotionEvent.ACTION_UP, 100, 1000 + d * 900));
    }

    @Test
    public void orderList() {
        IKvStorage kv = (IKvStorage) KvFactory.createInterface(app());
        // An empty uid makes the order page behave as logged out, even if an earlier test logged
        // someone in.
        kv.putString("uid", "");  // nobody logged in (the storage outlives a test)
        Intent intent = new Intent(app(), MainActivity.class)
                .putExtra(MainActivity.INTENT_KEY_STARTIDX, MainActivity.INTENT_VALUE_STARTIDX_ORDER);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity m = c.get();
        PullToRefreshListView ptr = (PullToRefreshListView) m.findViewById(R.id.order_list);
        // The error views sit two levels above the list, in the page that holds both.
        View page = (View) ptr.getParent().getParent();
        assertEquals("木有订单，登录后就能查看订单啦", text(page, R.id.error_message));
        page.findViewById(R.id.error_btn).performClick();
        next(m, LoginActivity.class);

        login();
        // Pausing and resuming makes the page reload the list for the user now logged in.
        c.pause().resume();
        TestServer.waitFor(() -> text(page, R.id.error_message).equals("您还没有订单哦~"));

        String newest = null;
        for (int i = 0; i < 6; i++) {
            newest = placeOrder();
        }
        ListView list = ptr.getRefreshableView();
        pull(ptr, true);
        // The first page holds 5 orders. The adapter counts two more, the list's header and footer
        // views.
        TestServer.waitFor(() -> list.getAdapter().getCount() == 5 + 2);
        pull(ptr, false);
        TestServer.waitFor(() -> list.getAdapter().getCount() == 6 + 2);
        pull(ptr, false);
        // With all 6 orders shown, another pull fetches nothing more and shows a toast instead.
        TestServer.waitFor(() -> "已经是最后一页".equals(ShadowToast.getTextOfLatestToast()));

        // Position 1 is the first order after the header. Its order number equals the last one
        // placed, so the list is newest first.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(newest, next(m, OrderDetailActivity.class).getStringExtra("order_sn"));

        // a row that offered rating, reused for an order in another state, offers none
        Order rated = new Order(), unpaid = new Order();
        rated.order_state = 40;
        unpaid.order_state = 10;
        // Both orders share one empty goods list, so the rows have no goods to draw and only the
        // state decides the buttons.
        rated.goods_list = unpaid.goods_list = new ArrayList<>();
        OrderListAdapter rows = new OrderListAdapter(m, Arrays.asList(rated, unpaid));
        View row = rows.getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.btn_layout).getVisibility());
        // Row 0's view is passed back in as convertView for order 1, so the adapter must hide the
        // button bar on reuse rather than only show it.
        assertEquals(View.GONE, rows.getView(1, row, list).findViewById(R.id.btn_layout).getVisibility());
    }

    @Test
    public void orderDetail() {
        login();
        String sn = placeOrder();
        // Each advanceOrder moves the order one state on. After one step the page shows the
        // confirmed label.
        server.advanceOrder(sn);
        Intent intent = new Intent(app(), OrderDetailActivity.class).putExtra("order_sn", sn);
        ActivityController<OrderDetailActivity> c = Robolectric.buildActivity(OrderDetailActivity.class, intent).setup();
        OrderDetailActivity a = c.get();
        TestServer.waitFor(() -> sn.equals(text(a, R.id.order_num)));
        assertEquals("已确认", text(a, R.id.order_state_label));
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.goods_layout)).getChildCount());
        // The 59.00 item less 5.00 of subs gives the 54.00 total.
        assertEquals("54.00", text(a, R.id.total));
        // cancelling goes through the service's phone
        a.findViewById(R.id.cancel_order).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's positive click posts its work to the main looper, which must run before the
        // dial intent exists.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tel:0592-5550101", shadowOf(a).getNextStartedActivity().getData().toString());

        server.advanceOrder(sn);
        // The detail page refetches on resume, which is how it picks up the state advanced on the
        // server.
        c.pause().resume();
        TestServer.waitFor(() -> "配送中".equals(text(a, R.id.order_state_label)));
        // In the delivering state the page lists two subs rows.
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.subs_layout)).getChildCount());
        a.findViewById(R.id.btn_other).performClick();
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // In the delivering state btn_other dials the courier's number.
        assertEquals("tel:13800000001", dial.getData().toString());

        server.advanceOrder(sn);
        c.pause().resume();
        // Once delivered, btn_other turns into the rate button and opens the comment page.
        TestServer.waitFor(() -> "评价".equals(text(a, R.id.btn_other)));
        a.findViewById(R.id.btn_other).performClick();
        assertEquals(sn, next(a, OrderCommentActivity.class).getStringExtra("order_sn"));

        a.onBackPressed();
        // Going back from the detail page reopens MainActivity on the order tab. The default of -1
        // makes a missing extra fail the check.
        assertEquals(MainActivity.INTENT_VALUE_STARTIDX_ORDER,
                next(a, MainActivity.class).getIntExtra(MainActivity.INTENT_KEY_STARTIDX, -1));
        assertTrue(a.isFinishing());
    }

    /** Four stars by touch, a text, and the title bar's send. */
    private static OrderCommentActivity rate(String sn) {
        // Given an order number only, the comment page loads the rest itself.
        Intent intent = new Intent(app(), OrderCommentActivity.class).putExtra("order_sn", sn);
        OrderCommentActivity a = Robolectric.buildActivity(OrderCommentActivity.class, intent).setup().get();
        View bar = a.findViewById(R.id.rating_comments);
        // The touch lands at 70% of the bar's width, which setup() has laid out. The same x on
        // down and up makes a tap, not a drag.
        bar.onTouchEvent(touch(MotionEvent.ACTION_DOWN, bar.getWidth() * 0.7f, 5));
        bar.onTouchEvent(touch(MotionEvent.ACTION_UP, bar.getWidth() * 0.7f, 5));
        type(a, R.id.editText, "很新鲜");
        // basic_right is the title bar's right button, which sends the rating.
        a.findViewById(R.id.basic_right).performClick();
        return a;
    }

    @Test
    public void rateOrder() {
        login();
        String sn = placeOrder();
        OrderCommentActivity early = rate(sn);
        // A newly placed order is not yet delivered, so the server refuses the rating with a toast
        // and the page stays open.
        TestServer.waitFor(() -> "订单送达后才能评价".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(early.isFinishing());

        // Three steps take the order from placed through confirmed and delivering to delivered, so
        // rating is allowed.
        for (int i = 0; i < 3; i++) {
            server.advanceOrder(sn);
        }
        OrderCommentActivity a = rate(sn);
        // The label follows the stars at once, before the send's reply.
        assertEquals("好", text(a, R.id.rating_label));
        TestServer.waitFor(a::isFinishing);
        assertEquals("评价成功~", ShadowToast.getTextOfLatestToast());
    }

    private static ActivityController<WXPayEntryActivity> payPage(String sn, String payable, String tip) {
        Intent intent = new Intent(app(), WXPayEntryActivity.class).putExtra("order_sn", sn).putExtra("order_payable", payable)
                .putExtra("order_amount", "54.00").putExtra("pay_tip", tip).putExtra("go_detail", true);
        return Robolectric.buildActivity(WXPayEntryActivity.class, intent).setup();
    }

    /** Pays by WeChat (the stand-in answers unpaid, or a cancel) and from the seed's 100.00 balance. */
    @Test
    public void payOrder() {
        // This fixed account, unlike the fresh users of login(), starts with a balance, so balance
        // payment can succeed and then run out.
        TestServer.login("13600000001");
        String sn = placeOrder();
        ActivityController<WXPayEntryActivity> c = payPage(sn, "54.00", null);
        WXPayEntryActivity a = c.get();
        assertEquals("¥54.00", text(a, R.id.pay_stay_real_amount));
        // When the payable equals the amount, the crossed-out amount is hidden but keeps its space
        // (INVISIBLE), and with no tip the tip group is removed (GONE).
        assertEquals(View.INVISIBLE, a.findViewById(R.id.pay_stay_amount).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pay_tip_group).getVisibility());
        RadioButton balance = (RadioButton) a.findViewById(R.id.pay_radio_bianance);
        RadioButton wx = (RadioButton) a.findViewById(R.id.pay_radio_wx);
        balance.performClick();
        // The two radio buttons exclude each other even though they are checked by separate
        // clicks.
        assertFalse(wx.isChecked());
        wx.performClick();
        assertFalse(balance.isChecked());
        a.findViewById(R.id.pay_stay_checkout).performClick();
        // Peek rather than get, so the intent stays queued for next() below.
        TestServer.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        // The WeChat answer comes back as a new intent to the same pay page, so it is delivered
        // through newIntent.
        c.newIntent(next(a, WXPayEntryActivity.class));
        Intent detail = next(a, OrderDetailActivity.class);
        assertTrue(detail.getBooleanExtra("pay_return", false));
        // An answer of -1 still returns to the detail page with pay_return true, and the code is
        // passed through as a string.
        assertEquals("-1", detail.getStringExtra("pay_code"));
        assertTrue(a.isFinishing());

        ActivityController<WXPayEntryActivity> c2 = payPage(sn, "50.00", "满50减4");
        WXPayEntryActivity b = c2.get();
        // A payable of 50.00 below the 54.00 amount shows the full amount beside the payable one,
        // and the tip text.
        assertEquals("¥54.00", text(b, R.id.pay_stay_amount));
        assertEquals("满50减4", text(b, R.id.pay_tip_text));
        // The answer is set to -2 before checkout and reset to -1 right after. The cancel toast
        // still shows, so the answer was taken when the payment started.
        WXAPIFactory.setPayAnswer(-2);
        b.findViewById(R.id.pay_stay_checkout).performClick();
        TestServer.waitFor(() -> shadowOf(b).peekNextStartedActivity() != null);
        WXAPIFactory.setPayAnswer(-1);
        c2.newIntent(next(b, WXPayEntryActivity.class));
        assertEquals("您已取消支付~", ShadowToast.getTextOfLatestToast());
        // A cancelled payment keeps the page open for another method.
        assertFalse(b.isFinishing());
        b.findViewById(R.id.pay_radio_bianance).performClick();
        b.findViewById(R.id.pay_stay_checkout).performClick();
        // Paying from the balance needs no newIntent round trip and finishes the page once the
        // server replies.
        TestServer.waitFor(b::isFinishing);
        assertTrue(next(b, OrderDetailActivity.class).getBooleanExtra("pay_return", false));

        // Whether 50.00 or 54.00 was taken from the 100.00, less than 54.00 is left, so paying
        // this second order from the balance fails.
        WXPayEntryActivity poor = payPage(placeOrder(), "54.00", null).get();
        poor.findViewById(R.id.pay_radio_bianance).performClick();
        poor.findViewById(R.id.pay_stay_checkout).performClick();
        TestServer.waitFor(() -> "余额不足".equals(text(poor, R.id.pay_status_text)));
        // On the failure screen the method choice is hidden until pay_stay_choose brings it back.
        assertEquals(View.GONE, poor.findViewById(R.id.pay_choose_layout).getVisibility());
        poor.findViewById(R.id.pay_stay_choose).performClick();
        assertEquals(View.VISIBLE, poor.findViewById(R.id.pay_choose_layout).getVisibility());
        poor.onBackPressed();
        // Leaving without paying still goes to the detail page, with pay_return false. The default
        // of true makes a missing extra fail.
        assertFalse(next(poor, OrderDetailActivity.class).getBooleanExtra("pay_return", true));
        assertTrue(poor.isFinishing());
    }
}
