package com.talrivio.user;

import static com.talrivio.user.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.talrivio.server.StubServer;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talrivio.user.activity.AddOrUpdateAddressActivity;
import com.talrivio.user.activity.AddressManagerActivity;
import com.talrivio.user.activity.FeedBackActivity;
import com.talrivio.user.activity.LoginActivity;
import com.talrivio.user.activity.VoucherActivity;
import com.talrivio.user.model.ReceiverAddress;
import com.talrivio.user.model.Voucher;
import com.talrivio.user.kvstorage.IKvStorage;
import com.talrivio.user.kvstorage.KvFactory;
import com.talrivio.user.logic.ProfileManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 15 to 19: login, profile, vouchers, addresses, feedback. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private static int counter;
    private StubServer server;
    private Application app;

    /** The store and the profile manager are process singletons: drop those of other tests. */
    @Before
    @After
    public void resetSingletons() {
        app = RuntimeEnvironment.getApplication();
        server = TestServer.start();
        KvFactory.createInterface(app).release();
        ProfileManagerFactory.createInterface(app).release();
    }

    private IKvStorage kv() {
        return (IKvStorage) KvFactory.createInterface(app);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Drives the login page as started by the intent: phone, SMS code, login; returns the phone. */
    private String login(Intent intent) {
        String phone = "1370900" + String.format("%04d", ++counter);
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        type(a, R.id.phone, phone);
        a.findViewById(R.id.authcode_btn).performClick();
        waitFor(() -> server.captchaFor(phone) != null);
        type(a, R.id.authcode_edit, server.captchaFor(phone));
        a.findViewById(R.id.authcode_commit).performClick();
        waitFor(a::isFinishing);
        return phone;
    }

    @Test
    public void job15_loginByCodeWithCountdownAndVoiceCode() {
        Bundle[] answer = new Bundle[1];
        Intent intent = new Intent(app, LoginActivity.class).putExtra("title", "请验证手机")
                .putExtra("result_receiver", new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        answer[0] = resultData;
                    }
                });
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        assertEquals("请验证手机", text(a, R.id.indicate_title));
        // empty phone: refused with a toast, nothing asked
        a.findViewById(R.id.authcode_btn).performClick();
        assertEquals("请填写正确的电话！", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.authcode_commit).performClick();
        assertEquals("请填写正确的电话后再提交！", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, a.findViewById(R.id.waiting_btn).getVisibility());

        String phone = "1370900" + String.format("%04d", ++counter);
        type(a, R.id.phone, phone);
        a.findViewById(R.id.authcode_btn).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.authcode_btn).getVisibility());
        waitFor(() -> "发送成功！".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> text(a, R.id.waiting_btn).equals("重新获取(59)秒"));
        String smsCode = server.captchaFor(phone);
        assertEquals(4, smsCode.length());

        a.findViewById(R.id.voice).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.voice_wait).getVisibility());
        waitFor(() -> a.findViewById(R.id.auth_phone_layout).getVisibility() == View.VISIBLE);
        assertFalse(text(a, R.id.auth_phone).isEmpty());
        String code = server.captchaFor(phone);

        type(a, R.id.authcode_edit, code.equals("0000") ? "1111" : "0000");
        a.findViewById(R.id.authcode_commit).performClick();
        waitFor(() -> "登录失败，请重新尝试！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
        assertEquals("", kv().getString("token", ""));

        type(a, R.id.authcode_edit, code);
        a.findViewById(R.id.authcode_commit).performClick();
        waitFor(a::isFinishing);
        String token = kv().getString("token", "");
        assertFalse(token.isEmpty());
        assertFalse(kv().getString("uid", "").isEmpty());
        assertEquals(token, answer[0].getString("token"));
        assertEquals(kv().getString("uid", ""), answer[0].getString("uid"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "user_login_action".equals(i.getAction())));
    }

    @Test
    public void job16_profilePageLoginLogoutDialAndUpdate() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("startIdx", 2)).setup();
        MainActivity m = main.get();
        assertEquals(View.VISIBLE, m.findViewById(R.id.login_btn).getVisibility());
        assertEquals(View.GONE, m.findViewById(R.id.section_label).getVisibility());
        m.findViewById(R.id.profile_layout).performClick();
        String phone = login(shadowOf(m).getNextStartedActivity());
        main.pause().resume();
        waitFor(() -> m.findViewById(R.id.section_label).getVisibility() == View.VISIBLE);
        assertEquals(phone, text(m, R.id.section_label));
        assertEquals(View.GONE, m.findViewById(R.id.login_btn).getVisibility());

        m.findViewById(R.id.item_5).performClick();
        Intent dial = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:010-55500000", dial.getDataString());

        m.findViewById(R.id.item_4).performClick();
        waitFor(() -> "已经是最新版本啦~".equals(ShadowToast.getTextOfLatestToast()));

        // logout only after the confirmation
        m.findViewById(R.id.profile_layout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, m.findViewById(R.id.section_label).getVisibility());
        m.findViewById(R.id.profile_layout).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否退出登录", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, m.findViewById(R.id.login_btn).getVisibility());
        assertEquals(View.GONE, m.findViewById(R.id.section_label).getVisibility());
        assertEquals("", kv().getString("token", ""));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "user_logout_action".equals(i.getAction())));
    }

    /** A finger drag of dy pixels on the view: negative pulls up, positive pulls down. */
    private static void drag(View v, int dy) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, 400 + dy * i / 10f, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, 400 + dy, 0));
    }

    /** Scrolls to the end of the list if it is not there, then pulls up. */
    private static void pullUp(PullToRefreshListView list) {
        drag(list, -300);
        shadowOf(Looper.getMainLooper()).idle();
        if (!list.isRefreshing()) {
            drag(list, -300);
        }
    }

    @Test
    public void job17_vouchersPageByPage() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("startIdx", 2)).setup().get();
        m.findViewById(R.id.item_1).performClick();
        login(shadowOf(m).getNextStartedActivity());
        m.findViewById(R.id.item_1).performClick();
        VoucherActivity v = Robolectric.buildActivity(VoucherActivity.class,
                shadowOf(m).getNextStartedActivity()).setup().get();
        PullToRefreshListView list = (PullToRefreshListView) v.findViewById(R.id.listview);
        ListAdapter rows = ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter();
        waitFor(() -> rows.getCount() == 5);
        pullUp(list);
        waitFor(() -> rows.getCount() == 6);
        assertTrue(((Voucher) rows.getItem(5)).voucher_id.endsWith("-v6"));
        pullUp(list);
        waitFor(() -> "已经是最后一页".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(6, rows.getCount());
    }

    /** The activity the last click on activity a started, built and shown. */
    private static <T extends Activity> T next(Activity a, Class<T> type) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Adds an address on the add page, picking the first live area suggested for the keyword. */
    private void addAddress(AddressManagerActivity list, String name, String keyword) {
        list.findViewById(R.id.add_adderss).performClick();
        AddOrUpdateAddressActivity add = next(list, AddOrUpdateAddressActivity.class);
        type(add, R.id.edit_name, name);
        type(add, R.id.edit_phone, "13912345678");
        type(add, R.id.edit_community, keyword);
        waitFor(() -> shadowOf(app).getLatestPopupWindow() != null
                && shadowOf(app).getLatestPopupWindow().isShowing());
        ListView suggestions = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        suggestions.getAdapter().getView(0, null, suggestions).performClick();
        assertTrue(text(add, R.id.edit_community).contains(keyword));
        type(add, R.id.edit_address, "3号楼101");
        add.findViewById(R.id.basic_right).performClick();
        waitFor(add::isFinishing);
    }

    private static View row(AddressManagerActivity list, int i) {
        return ((ViewGroup) list.findViewById(R.id.address_layout)).getChildAt(i * 2);
    }

    @Test
    public void job18_addEditDeleteAndPickAddresses() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("startIdx", 2)).setup().get();
        m.findViewById(R.id.item_2).performClick();
        login(shadowOf(m).getNextStartedActivity());
        m.findViewById(R.id.item_2).performClick();
        AddressManagerActivity list = next(m, AddressManagerActivity.class);
        waitFor(() -> list.findViewById(R.id.data_layout).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ViewGroup) list.findViewById(R.id.address_layout)).getChildCount());

        addAddress(list, "张三", "软件园");
        addAddress(list, "李四", "观日路");
        assertEquals("李四", ((TextView) row(list, 1).findViewById(R.id.recipient)).getText().toString());

        // edit the new entry (it carries the id the server gave it)
        row(list, 1).findViewById(R.id.update_address).performClick();
        AddOrUpdateAddressActivity edit = next(list, AddOrUpdateAddressActivity.class);
        assertEquals("观日路小区", text(edit, R.id.edit_community));
        type(edit, R.id.edit_name, "李四四");
        edit.findViewById(R.id.basic_right).performClick();
        waitFor(edit::isFinishing);
        assertEquals("李四四", ((TextView) row(list, 1).findViewById(R.id.recipient)).getText().toString());

        // as the order page's picker: the current address comes checked, a tap returns another
        row(list, 0).findViewById(R.id.update_address).performClick();
        ReceiverAddress first = (ReceiverAddress) shadowOf(list).getNextStartedActivity().getSerializableExtra("address");
        AddressManagerActivity picker = Robolectric.buildActivity(AddressManagerActivity.class,
                new Intent(app, AddressManagerActivity.class).putExtra("from", 1).putExtra("select_address", first))
                .setup().get();
        waitFor(() -> ((ViewGroup) picker.findViewById(R.id.address_layout)).getChildCount() == 3);
        assertEquals("选择送餐地址", text(picker, R.id.basic_title));
        assertTrue(((CheckBox) row(picker, 0).findViewById(R.id.address_check)).isChecked());
        row(picker, 1).findViewById(R.id.address_content_layout).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        ReceiverAddress chosen = (ReceiverAddress) shadowOf(picker).getResultIntent().getSerializableExtra("select_address");
        assertEquals("李四四", chosen.true_name);
        assertEquals("1102", chosen.live_area_id);

        // delete the first entry
        row(list, 0).findViewById(R.id.update_address).performClick();
        AddOrUpdateAddressActivity del = next(list, AddOrUpdateAddressActivity.class);
        del.findViewById(R.id.delete_layout).performClick();
        waitFor(del::isFinishing);
        assertEquals(1, ((ViewGroup) list.findViewById(R.id.address_layout)).getChildCount());
        assertEquals("李四四", ((TextView) row(list, 0).findViewById(R.id.recipient)).getText().toString());
    }

    @Test
    public void job19_feedbackSentAndFieldCleared() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("startIdx", 2)).setup().get();
        m.findViewById(R.id.item_3).performClick();
        FeedBackActivity f = next(m, FeedBackActivity.class);
        // empty text: nothing sent, nothing said
        int before = server.feedbackContents().size(), toasts = ShadowToast.shownToastCount();
        f.findViewById(R.id.submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toasts, ShadowToast.shownToastCount());
        String text = "配送很快，希望多些水果 " + (++counter);
        type(f, R.id.feed_back_edit, text);
        f.findViewById(R.id.submit).performClick();
        waitFor(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text(f, R.id.feed_back_edit));
        assertEquals(before + 1, server.feedbackContents().size());
        assertTrue(server.feedbackContents().contains(text));
    }
}
