/*
 * Exercises the profile side of the app under Robolectric: code login with its countdown and voice
 * code, the profile page's login, logout, dial and update items, vouchers loaded page by page,
 * adding, editing, deleting and picking addresses, and feedback. Most tests open MainActivity on
 * the profile tab, follow each started intent with next(), which also builds the new screen, and
 * wait on the StubServer's replies. Login goes through the real login page, reading the code the
 * server issued through captchaFor. LoginActivity pages are collected so that settle() can stop
 * their timers after each test, before the server is settled and the environment restarted.
 */
package com.talrivio.user;

import static com.talrivio.user.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talrivio.server.StubServer;
import com.talrivio.user.activity.AddOrUpdateAddressActivity;
import com.talrivio.user.activity.AddressManagerActivity;
import com.talrivio.user.activity.FeedBackActivity;
import com.talrivio.user.activity.LoginActivity;
import com.talrivio.user.activity.VoucherActivity;
import com.talrivio.user.kvstorage.IKvStorage;
import com.talrivio.user.kvstorage.KvFactory;
import com.talrivio.user.model.ReceiverAddress;
import com.talrivio.user.model.Voucher;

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

/** Login, profile page, vouchers, addresses, feedback. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Static, so the phone numbers stay distinct across tests in one run.
     */
    private static int counter;
    /**
     * Every login page opened in a test, kept so its countdown timers can be cancelled afterwards.
     */
    private final List<LoginActivity> logins = new ArrayList<>();
    private StubServer server;
    private Application app;

    /** Login countdowns tick on for 60 s: stop them, and let replies on their way land in this test. */
    @After
    public void settle() throws Exception {
        // The timers are private fields, read by reflection. A page whose countdown never started
        // has null there and is skipped.
        for (LoginActivity l : logins) {
            for (String timer : new String[] {"mTimer", "mVoiceTimer"}) {
                Field f = LoginActivity.class.getDeclaredField(timer);
                f.setAccessible(true);
                if (f.get(l) != null) {
                    ((Timer) f.get(l)).cancel();
                }
            }
        }
        // Runs only after the timers are stopped, so no tick or late reply reaches the next test.
        TestServer.settle();
        // Fetching the application and starting the server again after the test leaves fresh ones
        // in place for whatever runs next.
        resetSingletons();
    }

    /** The store and the profile manager are process singletons: drop those of other tests. */
    @Before
    public void resetSingletons() {
        app = RuntimeEnvironment.getApplication();
        // Every test runs against the server returned here, which captchaFor, baseUrl and
        // feedbackContents read from.
        server = TestServer.start();
    }

    private IKvStorage kv() {
        // Reads the same key-value storage that the app writes its token and uid to.
        return (IKvStorage) KvFactory.createInterface(app);
    }

    private static void idle() {
        // Runs everything queued on the main looper, such as work posted by dialog clicks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static boolean visible(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String phone() {
        // Pre-increment, so the first number ends in 0001. Four digits hold up to 9999 numbers
        // before the phone grows longer.
        return "1370900" + String.format("%04d", ++counter);
    }

    /** MainActivity opened on the profile page. */
    private ActivityController<MainActivity> profilePage() {
        // Index 2 of the startIdx extra opens the profile tab. The key and index are written as
        // literals here.
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("startIdx", 2)).setup();
    }

    /** The activity that a click on activity a started, built and shown. */
    private static <T extends Activity> T next(Activity a, Class<T> type) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Consumes the queued intent and builds the screen from it, so the same start cannot be
        // checked twice.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Logs in on the login page a click on activity a opened; returns the phone. */
    private String login(Activity a) {
        String phone = phone();
        LoginActivity l = next(a, LoginActivity.class);
        logins.add(l);
        type(l, R.id.phone, phone);
        click(l, R.id.authcode_btn);
        // The code is read only after the server has issued it for this phone, so the field is
        // never filled with null.
        waitFor(() -> server.captchaFor(phone) != null);
        type(l, R.id.authcode_edit, server.captchaFor(phone));
        click(l, R.id.authcode_commit);
        // The login page finishes only on success, so this wait also confirms the login.
        waitFor(l::isFinishing);
        return phone;
    }

    /** A receiver that keeps what it is sent in answer[i]. */
    private static ResultReceiver receiver(Bundle[] answer, int i) {
        // A null handler makes send() call onReceiveResult on the sending thread, so the answer is
        // stored before the page finishes.
        return new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                answer[i] = resultData;
            }
        };
    }

    @Test
    public void loginByCodeWithCountdownAndVoiceCode() {
        Bundle[] answer = new Bundle[2];
        // the page is open for an earlier caller, and reused for this one
        ActivityController<LoginActivity> page = Robolectric.buildActivity(LoginActivity.class,
                new Intent(app, LoginActivity.class).putExtra("result_receiver", receiver(answer, 1))).setup();
        // The second intent replaces the first page's receiver, so only answer[0] should get the
        // login result.
        page.newIntent(new Intent(app, LoginActivity.class).putExtra("title", "请验证手机")
                .putExtra("result_receiver", receiver(answer, 0)));
        LoginActivity a = page.get();
        logins.add(a);
        assertEquals("请验证手机", text(a, R.id.indicate_title));
        click(a, R.id.authcode_btn);
        // Asking for a code with no phone shows a validation toast without contacting the server.
        assertEquals("请填写正确的电话！", ShadowToast.getTextOfLatestToast());
        click(a, R.id.authcode_commit);
        assertEquals("请填写正确的电话后再提交！", ShadowToast.getTextOfLatestToast());

        String phone = phone();
        type(a, R.id.phone, phone);
        click(a, R.id.authcode_btn);
        waitFor(() -> ShadowToast.showedToast("发送成功！"));
        // The button counts down from 60, so showing 59 means at least one tick has run.
        waitFor(() -> text(a, R.id.waiting_btn).equals("重新获取(59)秒"));

        click(a, R.id.voice);
        assertTrue(visible(a, R.id.voice_wait));
        // The voice request first shows a wait view, then the number the call comes from once the
        // reply arrives.
        waitFor(() -> visible(a, R.id.auth_phone_layout));
        assertFalse(text(a, R.id.auth_phone).isEmpty());
        String code = server.captchaFor(phone);

        // Enters a code that is sure to differ from the real one: 1111 if the real code is 0000,
        // otherwise 0000.
        type(a, R.id.authcode_edit, code.equals("0000") ? "1111" : "0000");
        click(a, R.id.authcode_commit);
        waitFor(() -> ShadowToast.showedToast("登录失败，请重新尝试！"));
        assertFalse(a.isFinishing());

        type(a, R.id.authcode_edit, code);
        click(a, R.id.authcode_commit);
        waitFor(a::isFinishing);
        assertFalse(kv().getString("token", "").isEmpty());
        // The token and uid sent back match what was stored, so the caller and the storage agree.
        assertEquals(kv().getString("token", ""), answer[0].getString("token"));
        assertEquals(kv().getString("uid", ""), answer[0].getString("uid"));
        assertNull(answer[1]);
        // The login is announced by broadcast, for other screens to react to.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "user_login_action".equals(i.getAction())));
    }

    @Test
    public void profilePageLoginLogoutDialAndUpdate() {
        ActivityController<MainActivity> main = profilePage();
        MainActivity m = main.get();
        assertTrue(visible(m, R.id.login_btn));
        assertFalse(visible(m, R.id.section_label));
        // While logged out, tapping the profile header opens the login page, which login() then
        // completes.
        click(m, R.id.profile_layout);
        String phone = login(m);
        // The profile page reads the login state on resume.
        main.pause().resume();
        waitFor(() -> visible(m, R.id.section_label));
        assertEquals(phone, text(m, R.id.section_label));
        assertFalse(visible(m, R.id.login_btn));

        click(m, R.id.item_5);
        Intent dial = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:010-55500000", dial.getAction() + " " + dial.getDataString());

        click(m, R.id.item_4);
        waitFor(() -> ShadowToast.showedToast("已经是最新版本啦~"));

        // logout only after the confirmation
        click(m, R.id.profile_layout);
        // The negative button cancels, and the user stays logged in.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(visible(m, R.id.section_label));
        // The token is saved before logging out so the server can be asked about it afterwards.
        String token = kv().getString("token", "");
        click(m, R.id.profile_layout);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否退出登录", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(visible(m, R.id.login_btn));
        assertFalse(visible(m, R.id.section_label));
        // Logging out clears the stored token to an empty string.
        assertEquals("", kv().getString("token", ""));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "user_logout_action".equals(i.getAction())));
        // the server ended that session: the old token is refused
        waitFor(() -> {
            try (InputStream in = new URL(server.baseUrl() + "user/me?token=" + token).openStream()) {
                // Only the code is checked, found as text in the JSON body.
                return new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("\"code\":900");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /** A finger drag of dy pixels on the view (negative: upwards). */
    private static void drag(View v, int dy) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten move steps of dy/10, 10 ms apart, then the release at 120 ms. A drag of -300
            // moves in steps of 30 pixels.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, 400 + dy * i / 10f, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, 400 + dy, 0));
    }

    /** Scrolls to the end of the list if it is not there, then pulls up. */
    private static void pullUp(PullToRefreshListView list) {
        drag(list, -300);
        idle();
        // The first drag may only scroll the list to its end. If no refresh started, a second drag
        // from the end pulls up.
        if (!list.isRefreshing()) {
            drag(list, -300);
        }
    }

    @Test
    public void vouchersPageByPage() {
        MainActivity m = profilePage().get();
        // The first click on the item, while logged out, opens the login page. After login the
        // same item opens the vouchers.
        click(m, R.id.item_1);
        login(m);
        click(m, R.id.item_1);
        VoucherActivity v = next(m, VoucherActivity.class);
        PullToRefreshListView list = (PullToRefreshListView) v.findViewById(R.id.listview);
        // The list wraps its adapter with header and footer views, so the inner one is used to
        // count only the voucher rows.
        ListAdapter rows = ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter();
        waitFor(() -> rows.getCount() == 5);
        pullUp(list);
        waitFor(() -> rows.getCount() == 6);
        // The sixth voucher, on the second page, is the expired one.
        assertTrue(((Voucher) rows.getItem(5)).voucher_id.endsWith("-v6"));
        View expired = rows.getView(5, null, list.getRefreshableView());
        assertEquals("已过期", ((TextView) expired.findViewById(R.id.state)).getText().toString());
        pullUp(list);
        waitFor(() -> ShadowToast.showedToast("已经是最后一页"));
        // The last-page toast comes with no new rows, so the count stays at 6.
        assertEquals(6, rows.getCount());
    }

    /** Adds an address on the add page, picking the first live area suggested for the keyword. */
    private void addAddress(AddressManagerActivity list, String name, String keyword) {
        click(list, R.id.add_adderss);
        AddOrUpdateAddressActivity add = next(list, AddOrUpdateAddressActivity.class);
        type(add, R.id.edit_name, name);
        type(add, R.id.edit_phone, "13912345678");
        type(add, R.id.edit_community, keyword);
        // Suggestions arrive in a popup once the server answers the keyword.
        waitFor(() -> shadowOf(app).getLatestPopupWindow() != null && shadowOf(app).getLatestPopupWindow().isShowing());
        ListView suggestions = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        suggestions.getAdapter().getView(0, null, suggestions).performClick();
        // Checks that picking the first suggestion filled in a community containing the keyword.
        assertTrue(text(add, R.id.edit_community).contains(keyword));
        type(add, R.id.edit_address, "3号楼101");
        click(add, R.id.basic_right);
        waitFor(add::isFinishing);
    }

    private static View row(AddressManagerActivity list, int i) {
        // Entries alternate with divider views, so entry i is child 2i.
        return ((ViewGroup) list.findViewById(R.id.address_layout)).getChildAt(i * 2);
    }

    private static String name(AddressManagerActivity list, int i) {
        return ((TextView) row(list, i).findViewById(R.id.recipient)).getText().toString();
    }

    @Test
    public void addEditDeleteAndPickAddresses() {
        MainActivity m = profilePage().get();
        click(m, R.id.item_2);
        login(m);
        click(m, R.id.item_2);
        AddressManagerActivity list = next(m, AddressManagerActivity.class);
        waitFor(() -> visible(list, R.id.data_layout));
        addAddress(list, "张三", "软件园");
        addAddress(list, "李四", "观日路");
        // The second address is listed after the first, at entry 1.
        assertEquals("李四", name(list, 1));

        // the new entry is edited under the id the server gave it
        row(list, 1).findViewById(R.id.update_address).performClick();
        AddOrUpdateAddressActivity edit = next(list, AddOrUpdateAddressActivity.class);
        // The edit page opens filled with the community taken from the suggestion.
        assertEquals("观日路小区", text(edit, R.id.edit_community));
        type(edit, R.id.edit_name, "李四四");
        click(edit, R.id.basic_right);
        waitFor(edit::isFinishing);
        // The list shows the new name in place at entry 1, so the edit updated the entry with the
        // server's id rather than adding one.
        assertEquals("李四四", name(list, 1));

        // a community typed by hand is saved without the area picked before
        row(list, 0).findViewById(R.id.update_address).performClick();
        AddOrUpdateAddressActivity typed = next(list, AddOrUpdateAddressActivity.class);
        // Typing over the picked community leaves a name that no longer matches the picked area.
        type(typed, R.id.edit_community, "自建小区");
        click(typed, R.id.basic_right);
        waitFor(typed::isFinishing);

        // opened as the order page does: the current address is checked, a tap returns another
        row(list, 0).findViewById(R.id.update_address).performClick();
        // Only the address passed to the edit page is wanted here. That start is consumed and not
        // built.
        ReceiverAddress first = (ReceiverAddress) shadowOf(list).getNextStartedActivity().getSerializableExtra("address");
        AddressManagerActivity picker = Robolectric.buildActivity(AddressManagerActivity.class,
                new Intent(app, AddressManagerActivity.class).putExtra("from", 1).putExtra("select_address", first))
                .setup().get();
        // Three children are two entries and the divider between them.
        waitFor(() -> ((ViewGroup) picker.findViewById(R.id.address_layout)).getChildCount() == 3);
        assertEquals("选择送餐地址", text(picker, R.id.basic_title));
        // Each entry's edit button carries its ReceiverAddress as its tag.
        ReceiverAddress saved = (ReceiverAddress) row(picker, 0).findViewById(R.id.update_address).getTag();
        // The trailing space shows the hand-typed community was saved with an empty area id.
        assertEquals("自建小区 ", saved.live_area_name + " " + saved.live_area_id);
        assertTrue(((CheckBox) row(picker, 0).findViewById(R.id.address_check)).isChecked());
        row(picker, 1).findViewById(R.id.address_content_layout).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        ReceiverAddress chosen = (ReceiverAddress) shadowOf(picker).getResultIntent().getSerializableExtra("select_address");
        assertEquals("李四四", chosen.true_name);
        // The second entry still has the area id of the suggestion picked when it was added.
        assertEquals("1102", chosen.live_area_id);

        row(list, 0).findViewById(R.id.update_address).performClick();
        AddOrUpdateAddressActivity del = next(list, AddOrUpdateAddressActivity.class);
        // Deleting happens from the edit page. When its request succeeds, the page finishes and
        // the list shows one entry with no divider.
        click(del, R.id.delete_layout);
        waitFor(del::isFinishing);
        assertEquals(1, ((ViewGroup) list.findViewById(R.id.address_layout)).getChildCount());
        assertEquals("李四四", name(list, 0));
    }

    @Test
    public void feedbackSentAndFieldCleared() {
        MainActivity m = profilePage().get();
        click(m, R.id.item_3);
        FeedBackActivity f = next(m, FeedBackActivity.class);
        // empty text: nothing sent, nothing said
        int sent = server.feedbackContents().size(), toasts = ShadowToast.shownToastCount();
        click(f, R.id.submit);
        idle();
        // An empty submit shows no toast, and the sent count checked below shows it also sent
        // nothing.
        assertEquals(toasts, ShadowToast.shownToastCount());
        // The counter makes the text distinct, so contains() finds this submission and not an
        // earlier one.
        String text = "配送很快，希望多些水果 " + (++counter);
        type(f, R.id.feed_back_edit, text);
        click(f, R.id.submit);
        waitFor(() -> ShadowToast.showedToast("提交成功"));
        // A successful submit clears the text field.
        assertEquals("", text(f, R.id.feed_back_edit));
        assertEquals(sent + 1, server.feedbackContents().size());
        assertTrue(server.feedbackContents().contains(text));
    }
}
