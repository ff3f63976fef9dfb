/*
 * Drives ShoppingCartFragment through one Robolectric test. It covers the logged-out prompt, login
 * by text code and the empty cart's way home. It then covers two shops' carts whose rows are
 * refreshed, removed, grown, checked out and deleted. Every change that depends on the server is
 * awaited with TestServer.waitFor before the assertions run.
 */
package com.talrivio.user;

import static com.talrivio.user.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.talrivio.user.activity.LoginActivity;
import com.talrivio.user.activity.SubmitOrderActivity;
import com.talrivio.user.kvstorage.IKvStorage;
import com.talrivio.user.kvstorage.KvFactory;
import com.talrivio.user.logic.ShoppingCartManager;
import com.talrivio.user.model.GoodInfo;
import com.talrivio.user.model.ShopInfo;
import com.talrivio.user.model.ShoppingCart;
import com.talrivio.user.view.ShoppingCartFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cart page over all shops' carts, in a plain host. */
@RunWith(RobolectricTestRunner.class)
public class CartTest {

    /** The host of README: it adds the page and does nothing more. */
    public static class Host extends FragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Adding the page only on first creation keeps a recreated activity from stacking a
            // second page over the restored one.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ShoppingCartFragment()).commit();
            }
        }
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static Intent next(Activity a, Class<?> cls) {
        // getNextStartedActivity takes the intent off the list, so each call checks the next start
        // in order. When none is left it returns null and the test fails.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return i;
    }

    /** The row of the shop's cart, once it shows. */
    private static View row(ListView list, String shop) {
        // A one-slot array lets the polled lambda record the row. If several rows match, the last
        // one wins.
        View[] found = new View[1];
        waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                found[0] = text(list.getChildAt(i), R.id.cart_select).equals(shop) ? list.getChildAt(i) : found[0];
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The shop's cart holding n of the goods, as kept from an earlier visit: an old name and price. */
    private static ShoppingCart cart(String shop, String name, String id, int n) {
        // Each add puts the same goods id in once more, so n adds give a count of n.
        ShoppingCart c = ShoppingCartManager.getInstance().getShoppingCart(
                ShopInfo.fromJson("{\"store_id\":\"" + shop + "\",\"store_name\":\"" + name + "\"}"));
        for (int i = 0; i < n; i++) {
            c.addGoods(GoodInfo.fromJson("{\"goods_id\":\"" + id + "\",\"goods_name\":\"旧\",\"goods_price\":\"1\"}"));
        }
        return c;
    }

    @Test
    public void cartPage() throws Exception {
        new ShopTest().freshProcess(); // no carts
        ((IKvStorage) KvFactory.createInterface(RuntimeEnvironment.getApplication())).putString("uid", "");
        // setup runs create through resume and visible attaches the window, so clicks and the
        // fragment's views work.
        Host h = Robolectric.buildActivity(Host.class).setup().visible().get();
        View error = h.findViewById(R.id.shopping_cart_error);
        assertEquals("登陆后再来买买买", text(error, R.id.error_message));
        assertEquals("登录/注册", text(error, R.id.error_btn));
        // The click starts LoginActivity, and the login page is built from that same intent, so it
        // carries the receiver that LogoutAction put in.
        error.findViewById(R.id.error_btn).performClick();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next(h, LoginActivity.class)).setup().get();
        // For example, a nanoTime ending in 0001234 gives 13900001234, a fresh eleven-digit number
        // on each run.
        String phone = String.format("1390%07d", System.nanoTime() % 10000000);
        ((TextView) login.findViewById(R.id.phone)).setText(phone);
        login.findViewById(R.id.authcode_btn).performClick();
        // The code is read back from TestServer once the request has reached it, and then typed
        // in.
        waitFor(() -> TestServer.start().captchaFor(phone) != null);
        ((TextView) login.findViewById(R.id.authcode_edit)).setText(TestServer.start().captchaFor(phone));
        login.findViewById(R.id.authcode_commit).performClick();
        // Login reloads the page through the receiver, so the logged-out prompt turns into the
        // empty-cart one.
        waitFor(() -> "购物车空空如也，快去逛逛吧~".equals(text(error, R.id.error_message)));
        assertEquals("去逛逛", text(error, R.id.error_btn));
        error.findViewById(R.id.error_btn).performClick();
        assertEquals(0, next(h, MainActivity.class).getIntExtra(MainActivity.INTENT_KEY_STARTIDX, -1));

        // Both carts are made directly in ShoppingCartManager with their kept goods, before the
        // page loads them.
        ShoppingCart fruit = cart("101", "鲜果园", "10101", 2);
        cart("102", "邻家便利", "10201", 1);
        ShoppingCartFragment page = (ShoppingCartFragment) h.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Marking the page visible starts its load, and the loading view shows at once, before any
        // reply arrives.
        page.setUserVisibleHint(true);
        assertEquals(View.VISIBLE, h.findViewById(R.id.shopping_cart_loading).getVisibility());
        ListView list = h.findViewById(R.id.shopping_cart_list);
        View apples = row(list, "鲜果园");
        // The row shows the server's name and price with the kept count: 2 × 12.50 = 25.
        assertEquals("红富士苹果 ¥12.50 2 ¥25", text(apples, R.id.name) + " " + text(apples, R.id.price) + " "
                + text(apples, R.id.num) + " " + text(apples, R.id.total));
        View other = row(list, "邻家便利");
        assertTrue(((CheckBox) other.findViewById(R.id.cart_select)).isChecked()); // the current cart
        // Its lose button removes that cart and leaves one row.
        other.findViewById(R.id.lose).performClick();
        waitFor(() -> list.getChildCount() == 1);

        row(list, "鲜果园").findViewById(R.id.add).performClick();
        // One more apple makes 3 × 12.50 = 37.5.
        waitFor(() -> "¥37.5".equals(text(row(list, "鲜果园"), R.id.total)));
        assertEquals("3", text(row(list, "鲜果园"), R.id.num));
        // Selecting the row makes this cart current, and the checkout bar and the tip then show
        // it.
        row(list, "鲜果园").findViewById(R.id.cart_select).performClick();
        assertEquals("去结算 ¥37.5", text(h.getWindow().getDecorView(), R.id.cart_checkout_total));
        View tip = h.findViewById(R.id.list_tip);
        assertEquals("红富士苹果 ¥12.50 3 ¥37.5", text(tip, R.id.cart_goods_name) + " " + text(tip, R.id.cart_goods_price) + " "
                + text(tip, R.id.cart_goods_count) + " " + text(tip, R.id.cart_goods_total_price));
        tip.performClick();
        // Tapping the tip opens the order page with all 3 goods.
        assertEquals(3, ((ShoppingCart) next(h, SubmitOrderActivity.class).getSerializableExtra("items")).getGoodsCount());
        // The bar goes through CheckoutClickListener, which sends the current cart, the fruit
        // shop's.
        h.findViewById(R.id.shopping_cart_checkout).performClick();
        assertEquals("鲜果园", ((ShoppingCart) next(h, SubmitOrderActivity.class).getSerializableExtra("items")).getShop().store_name);

        h.findViewById(R.id.cart_goods_select_all).performClick();
        assertEquals(3, fruit.getGoodsCount()); // select-all deletes nothing
        // Delete clears the current cart and redraws, so the empty-cart message shows without any
        // waiting.
        h.findViewById(R.id.cart_item_delete).performClick();
        assertEquals(0, fruit.size());
        assertEquals("购物车空空如也，快去逛逛吧~", text(error, R.id.error_message));
    }
}
