/*
 * Exercises the shop screen in its two modes (one shop, or one goods class across shops), the
 * cart's totals, limits and persistence, checkout through login, and goods search with paging.
 * Every test begins in freshProcess, which nulls ShoppingCartManager's static fields, calls init
 * and starts the stub server. The static helpers row, tap, text and tapClass wait for
 * server-loaded rows to be laid out before they touch them. The tall screen qualifier keeps enough
 * rows on screen for row to find them without scrolling.
 */
package com.talrivio.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrivio.user.activity.GoodClassListActivity;
import com.talrivio.user.activity.GoodsSearchActivity;
import com.talrivio.user.activity.LoginActivity;
import com.talrivio.user.activity.SubmitOrderActivity;
import com.talrivio.user.logic.ShoppingCartManager;
import com.talrivio.user.model.GoodInfo;
import com.talrivio.user.model.ShopInfo;
import com.talrivio.user.model.ShoppingCart;
import com.talrivio.user.view.SearchGoodsAdapter;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A shop's goods, a class across shops, the cart, goods search. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ShopTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A new process: the cart manager's static state gone, then made as JiajiaApplication does. */
    @Before
    public void freshProcess() throws Exception {
        // Both statics are nulled by reflection, so whatever init produces afterwards cannot come
        // from the earlier instance in memory. The cart test calls this in mid-test to simulate a
        // restart.
        for (String name : new String[]{"ourInstance", "mShoppingCartMap"}) {
            Field f = ShoppingCartManager.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        ShoppingCartManager.init(app);
        TestServer.start();
    }

    /** The shown row of the list whose R.id.name reads name, once it is there. */
    static View row(ListView list, String name) {
        // A one-slot array lets the lambda record its match, because a captured local variable
        // must be effectively final.
        View[] found = new View[1];
        TestServer.waitFor(() -> {
            // Only children currently laid out are scanned, so a row scrolled out of view is never
            // found. If two rows share a name, the last one scanned wins.
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView t = list.getChildAt(i).findViewById(R.id.name);
                // isShown also rejects a name view that is hidden by itself or by an ancestor.
                if (t != null && t.isShown() && name.equals(t.getText().toString())) {
                    found[0] = list.getChildAt(i);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    static void tap(ListView list, String name, int id) {
        row(list, name).findViewById(id).performClick();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** As the home page's shop list opens a shop. */
    ActivityController<GoodClassListActivity> shop(String id) {
        // Type 1 with a ShopInfo carrying only store_id is how the single-shop mode is opened;
        // everything else about the shop comes from the server.
        Intent intent = new Intent(app, GoodClassListActivity.class);
        intent.putExtra("type", 1);
        intent.putExtra("shop", ShopInfo.fromJson("{\"store_id\":\"" + id + "\"}"));
        // visible attaches the window, which is what lets the lists lay out children for row to
        // find.
        return Robolectric.buildActivity(GoodClassListActivity.class, intent).setup().visible();
    }

    static void tapClass(Activity a, int flatPosition) {
        ExpandableListView classes = a.findViewById(R.id.category_list);
        // The position is flat: visible group rows and expanded child rows are counted together.
        // So after group 0 expands, position 2 is its second child rather than the next class.
        TestServer.waitFor(() -> classes.getChildCount() > flatPosition);
        classes.performItemClick(classes.getChildAt(flatPosition), flatPosition, flatPosition);
    }

    @Test
    public void shopGoodsByClassWithCartBar() {
        GoodClassListActivity a = shop("101").get();
        ListView goods = a.findViewById(R.id.goods_list);
        // The first add waits, through row, for the shop's goods to load, so the label and class
        // checks that follow see loaded data.
        tap(goods, "红富士苹果", R.id.add_cart);
        assertEquals("鲜果园", text(a, R.id.shop_label));
        ExpandableListView classes = a.findViewById(R.id.category_list);
        assertEquals("时令水果", ((TextView) classes.getChildAt(0).findViewById(R.id.group_name)).getText().toString());
        tap(goods, "红富士苹果", R.id.add_cart);
        assertEquals("2", text(a, R.id.count));
        // Two of the same goods total 25, so one costs 12.5.
        assertEquals("25", text(a, R.id.total));
        assertEquals("选好了", text(a, R.id.submit));
        tap(goods, "红富士苹果", R.id.lose_cart);
        assertEquals("1", text(a, R.id.count));
        // One apple at 12.5 leaves 7.5 to go, so this shop's minimum order works out to 20, and
        // submit stays disabled below it.
        assertEquals("差7.5元起送", text(a, R.id.submit));
        assertFalse(a.findViewById(R.id.submit).isEnabled());

        tapClass(a, 1); // 鲜切果盒: 15.00 and a 1.00 box
        tap(goods, "西瓜果切", R.id.add_cart);
        // 12.5 for the apple plus 15 for the cut fruit plus a 1.00 box gives 28.5.
        assertEquals("28.5", text(a, R.id.total));
        tapClass(a, 0); // 时令水果 opens: 国产水果, 进口水果
        tapClass(a, 2); // 进口水果, in another class: loads that class
        row(goods, "泰国金枕榴莲");
        tapClass(a, 1); // 国产水果, in the same class: its goods are there
        // On returning to the first class, the apple row still shows buy_num 1, taken from the
        // cart rather than reset by the reload.
        assertEquals("1", ((TextView) row(goods, "红富士苹果").findViewById(R.id.buy_num)).getText().toString());

        // quick taps on 鲜切果盒, 国产水果 and 鲜切果盒 again: its three goods alone show, once
        for (int p : new int[] {3, 1, 3}) {
            // The clicks go in with no wait between them, so an answer to an earlier tap can
            // arrive late. It must neither replace nor add to the last class's goods.
            classes.performItemClick(classes.getChildAt(p), p, p);
        }
        row(goods, "菠萝果切");
        // settle lets every pending request finish first, so a stale answer that lands late would
        // show up in the count.
        TestServer.settle();
        assertEquals(4, goods.getAdapter().getCount());
    }

    @Test
    public void classAcrossShopsRemembersTheShop() {
        // as the home page's shop-class row opens it
        Intent intent = new Intent(app, GoodClassListActivity.class);
        // Type 2, with a class and a region instead of a shop, is the across-shops mode.
        intent.putExtra("type", 2);
        intent.putExtra("class_id", "fruit");
        intent.putExtra("region_id", "12");
        ActivityController<GoodClassListActivity> c = Robolectric.buildActivity(GoodClassListActivity.class, intent).setup().visible();
        GoodClassListActivity a = c.get();
        // The first shop serving the class is shown until another is picked.
        row((ListView) a.findViewById(R.id.goods_list), "红富士苹果");
        assertEquals("鲜果园", text(a, R.id.shop_label));
        assertEquals(View.VISIBLE, a.findViewById(R.id.shop_layout).getVisibility());
        a.findViewById(R.id.shop_layout).performClick();
        tapClass(a, 1); // 鲜切果盒, the second class of 鲜果园
        a.findViewById(R.id.shop_label_layout).performClick();
        ListView shops = a.findViewById(R.id.shop_list_view);
        // Choosing another shop from the list switches both the goods and the label to that shop.
        shops.performItemClick(row(shops, "湖里鲜果铺"), 1, 1);
        ListView goods = a.findViewById(R.id.goods_list);
        row(goods, "香蕉");
        assertEquals("湖里鲜果铺", text(a, R.id.shop_label));
        long t = SystemClock.uptimeMillis(); // a drag over its goods (one class only)
        goods.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 60, 0));
        goods.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 10, 0));
        // After the drag, a new layout pass must still show the same shop's goods, since that shop
        // has only one class to move to.
        goods.requestLayout();
        row(goods, "香蕉");
        // The activity is fully torn down, so the next instance can only know the chosen shop from
        // what was stored, not from memory.
        c.pause().stop().destroy();

        // With the same intent, the remembered shop comes back, and this time shop_layout is
        // hidden.
        a = Robolectric.buildActivity(GoodClassListActivity.class, intent).setup().visible().get();
        row((ListView) a.findViewById(R.id.goods_list), "香蕉");
        assertEquals("湖里鲜果铺", text(a, R.id.shop_label));
        assertEquals(View.GONE, a.findViewById(R.id.shop_layout).getVisibility());
    }

    @Test
    public void cartDialogKeptOverRestartAndCheckoutThroughLogin() throws Exception {
        // MainActivity is built first so it sits below the shop, and both are destroyed before the
        // restart.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<GoodClassListActivity> c = shop("102");
        GoodClassListActivity a = c.get();
        ListView goods = a.findViewById(R.id.goods_list);
        tap(goods, "奥利奥饼干", R.id.add_cart);
        tap(goods, "苏打饼干", R.id.add_cart);
        // With both biscuits in the cart, the total falls 0.5 short of this shop's minimum.
        assertEquals("差0.5元起送", text(a, R.id.submit));
        a.findViewById(R.id.cart).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ListView items = d.findViewById(R.id.goods_list);
        row(items, "奥利奥饼干");
        // The add in the cart dialog updates the dialog's row and total and also the activity's
        // bar, which the next assertions check.
        tap(items, "苏打饼干", R.id.add);
        assertEquals("2", ((TextView) row(items, "苏打饼干").findViewById(R.id.num)).getText().toString());
        assertEquals("20.5", ((TextView) d.findViewById(R.id.total)).getText().toString());
        assertEquals("3", text(a, R.id.count));
        d.dismiss();
        c.pause().stop().destroy();
        main.pause().stop().destroy();

        // This is the simulated restart: statics are nulled and init runs again, so the 3 items
        // and the 20.5 total must be restored from outside memory.
        freshProcess();
        a = shop("102").get();
        row((ListView) a.findViewById(R.id.goods_list), "苏打饼干");
        assertEquals("3", text(a, R.id.count));
        assertEquals("20.5", text(a, R.id.total));

        // Clearing started activities means the next one read back is the one started by submit.
        shadowOf(app).clearNextStartedActivities();
        a.findViewById(R.id.submit).performClick();
        // No user is logged in, so submit opens LoginActivity first; it is built from the very
        // intent the shop screen started.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().visible().get();
        // A new random eleven-digit phone each run, so the server treats this as a fresh login.
        String phone = String.format("1380%07d", System.nanoTime() % 10000000);
        ((TextView) login.findViewById(R.id.phone)).setText(phone);
        login.findViewById(R.id.authcode_btn).performClick();
        // The wait polls the server until it has issued a captcha for this phone, which is then
        // typed in.
        TestServer.waitFor(() -> TestServer.start().captchaFor(phone) != null);
        ((TextView) login.findViewById(R.id.authcode_edit)).setText(TestServer.start().captchaFor(phone));
        login.findViewById(R.id.authcode_commit).performClick();
        // Once login finishes, the order screen is started with the cart's 3 items, so checkout
        // carries on without a second tap on submit.
        TestServer.waitFor(login::isFinishing);
        Intent order = shadowOf(app).getNextStartedActivity();
        assertEquals(SubmitOrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals(3, ((ShoppingCart) order.getSerializableExtra("items")).getGoodsCount());

        a.findViewById(R.id.cart).performClick();
        d = ShadowDialog.getLatestDialog();
        // Clearing the cart closes the dialog, shows the empty-cart layout and leaves the shared
        // current cart with 0 goods.
        d.findViewById(R.id.clear).performClick();
        assertFalse(d.isShowing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty_cart_layout).getVisibility());
        assertEquals(0, ShoppingCartManager.getInstance().mCurShoppingCart.getGoodsCount());
    }

    @Test
    @Config(qualifiers = "w400dp-h400dp")
    public void searchAcrossShopsPagedAndInOneShop() {
        // as the home page's search box opens it
        Intent intent = new Intent(app, GoodsSearchActivity.class);
        // False for in_store makes this a search across shops in the given area and region.
        intent.putExtra("in_store", false);
        intent.putExtra("live_area_id", "1101");
        intent.putExtra("region_id", "11");
        // a user touches the screen: touch mode, so the list keeps no selection on its footer
        ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
        GoodsSearchActivity s = Robolectric.buildActivity(GoodsSearchActivity.class, intent).setup().visible().get();
        s.findViewById(R.id.search_btn).performClick();
        // A search with empty input only toasts.
        assertEquals("木有输入内容~", ShadowToast.getTextOfLatestToast());

        // a new search before the last one answers: only its own results show
        ((TextView) s.findViewById(R.id.edit_text)).setText("果");
        s.findViewById(R.id.search_btn).performClick();
        ((TextView) s.findViewById(R.id.edit_text)).setText("饼干");
        // The second search is sent before the first answers. Only the biscuit results may show,
        // and settle makes sure a late answer from the first would be caught.
        s.findViewById(R.id.search_btn).performClick();
        ListView goods = s.findViewById(R.id.goods_list);
        row(goods, "苏打饼干");
        TestServer.settle();
        // 3 rows means two goods plus the list footer.
        assertEquals(3, goods.getCount()); // two goods and the footer

        ((TextView) s.findViewById(R.id.edit_text)).setText("果");
        s.findViewById(R.id.search_btn).performClick();
        // The first page brings 5 goods, so with the footer the count is 6.
        TestServer.waitFor(() -> goods.getCount() == 6); // a page of 5 and the footer
        assertEquals("来自: 鲜果园", ((TextView) row(goods, "红富士苹果").findViewById(R.id.store_name)).getText().toString());
        // Selecting the footer asks for the next page, and the count grows to 7.
        goods.setSelection(5);
        TestServer.waitFor(() -> goods.getCount() == 7);
        // Reaching the end again loads nothing more: the count stays at 7 and the footer's loading
        // view is gone.
        goods.setSelection(6);
        row(goods, "柠檬果茶");
        assertEquals(7, goods.getCount());
        assertEquals(View.GONE, s.findViewById(R.id.footer_loading_layout).getVisibility());

        View candy = row(goods, "什锦水果糖");
        shadowOf(app).clearNextStartedActivities();
        // Opening a result starts the shop screen for that goods' shop, id 102 here.
        goods.performItemClick(candy, goods.getPositionForView(candy), 0);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("102", open.getStringExtra("shop_id"));
        GoodClassListActivity a = Robolectric.buildActivity(GoodClassListActivity.class, open).setup().visible().get();
        // The shop screen puts the searched goods in the cart once it loads, so the bar count
        // becomes 1.
        TestServer.waitFor(() -> "1".equals(text(a, R.id.count))); // the searched goods is put in the cart

        // Search from inside a shop starts an in-shop search, which does offer an add button on
        // its rows.
        a.findViewById(R.id.search).performClick();
        GoodsSearchActivity in = Robolectric.buildActivity(GoodsSearchActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().visible().get();
        ((TextView) in.findViewById(R.id.edit_text)).setText("饼干");
        in.findViewById(R.id.search_btn).performClick();
        ListView found = in.findViewById(R.id.goods_list);
        tap(found, "奥利奥饼干", R.id.add_cart);
        TestServer.waitFor(() -> found.getCount() == 3);
        // The cart now holds the candy from before plus the biscuit just added.
        assertEquals("2", text(in, R.id.count));
        assertEquals("24.3", text(in, R.id.total));

        // rows of a search across shops offer no add button, also for goods in stock
        SearchGoodsAdapter across = new SearchGoodsAdapter(in, false, in);
        // The adapter is built with false, the across-shops flag, and given one in-stock goods
        // directly, bypassing any search.
        across.mGoodInfos.add(GoodInfo.fromJson("{\"goods_id\":\"10202\",\"goods_storage\":50}"));
        assertEquals(View.GONE, across.getView(0, null, found).findViewById(R.id.add_cart).getVisibility());
    }

    @Test
    public void cartRulesPerShop() {
        GoodClassListActivity a = shop("101").get();
        ListView goods = a.findViewById(R.id.goods_list);
        for (int i = 0; i < 3; i++) {
            // Three taps on a goods limited to 2: the third is refused with the per-goods limit
            // toast.
            tap(goods, "泰国金枕榴莲", R.id.add_cart);
        }
        assertEquals("该商品最多购买2件", ShadowToast.getTextOfLatestToast());
        // This class allows at most 2 kinds, so the third kind is refused with the per-class
        // toast.
        tapClass(a, 1); // 鲜切果盒: at most 2 kinds
        tap(goods, "西瓜果切", R.id.add_cart);
        tap(goods, "芒果果切", R.id.add_cart);
        tap(goods, "菠萝果切", R.id.add_cart);
        assertEquals("该分类下最多可以选择2种商品", ShadowToast.getTextOfLatestToast());
        // 4 is 2 durians plus one each of the two kinds accepted.
        assertEquals("4", text(a, R.id.count));
        a.findViewById(R.id.cart).performClick();
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.goods_list);
        // Adding through the cart dialog to a kind already chosen is allowed, so the count becomes
        // 5.
        tap(items, "芒果果切", R.id.add); // a kind already chosen may grow
        assertEquals("5", text(a, R.id.count));
        // 2 x 68 + 15 + 2 x 18 = 187, plus 3 boxes at 1.00 each, gives 190.
        assertEquals("190", text(a, R.id.total)); // 2 x 68 + 15 + 2 x 18 and 3 boxes

        // Shop 104 opens with an empty cart, so carts are kept per shop.
        a = shop("104").get(); // another shop, its own cart
        assertEquals("10:00-22:00", text(a, R.id.empty_cart_layout));
        for (int i = 0; i < 3; i++) {
            tap((ListView) a.findViewById(R.id.goods_list), "珍珠奶茶", R.id.add_cart);
        }
        assertEquals("3", text(a, R.id.count));
        // 3 x 12 = 36, plus 2 for boxes, gives 38.
        assertEquals("38", text(a, R.id.total)); // 3 x 12 and 2 boxes for 3 x 0.5
        assertTrue(a.findViewById(R.id.submit).isShown());
    }
}
