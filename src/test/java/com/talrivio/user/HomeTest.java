/*
 * Robolectric tests of MainActivity's home page against TestServer. They cover finding the live
 * area from the device position, the banners, classes, suggested goods and shops, and
 * pull-to-refresh with a failed load and a retry. They also cover banner taps and choosing a live
 * area in LocationSearchActivity with its kept history. Each test places the device, builds the
 * page and waits for a layout to become visible before it asserts.
 */
package com.talrivio.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talrivio.user.activity.GoodClassListActivity;
import com.talrivio.user.activity.H5Activity;
import com.talrivio.user.activity.LocationSearchActivity;
import com.talrivio.user.kvstorage.KvFactory;
import com.talrivio.user.kvstorage.KvStorage;
import com.talrivio.user.model.BannerInfo;
import com.talrivio.user.model.LiveAreaInfo;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The home page, its live area, its content and banners, and the change-area page. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private Application app;
    /**
     * Kept so a test can drive the page's lifecycle after opening it, as the banner-stop check
     * does.
     */
    private ActivityController<MainActivity> page;

    @Before
    public void setUp() {
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    /** Opens the app's home page at the device position and waits until it settles. */
    private MainActivity home(double lon, double lat, int settledLayout) {
        // The position is set as the network provider's last known fix before the page is built,
        // so the page finds it when created. The accuracy is 20 m.
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLongitude(lon);
        l.setLatitude(lat);
        l.setAccuracy(20);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, l);
        page = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = page.get();
        // settledLayout names the layout that shows once loading ends: data_layout on success, or
        // an error layout. The test waits for the outcome it expects.
        TestServer.waitFor(() -> a.findViewById(settledLayout).getVisibility() == View.VISIBLE);
        return a;
    }

    private static String text(Activity root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String stored(String key) {
        // Reads what the app kept in its key-value storage, such as the chosen live area id.
        return ((KvStorage) KvFactory.createInterface(app)).getString(key, "");
    }

    private static int shops(MainActivity a) {
        ListView list = ((PullToRefreshListView) a.findViewById(R.id.shop_list)).getRefreshableView();
        // The wrapped adapter's count leaves out the list's header and footer rows, so only shops
        // are counted.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /** A finger drags the list down from its top and lets go. */
    private static void pull(View v) {
        // Each event is stamped t plus its y. The 20 moves from y=30 to 600 in 30 px steps span
        // 600 ms, and the lift comes at 700 ms, a drag of 590 px from the touch at y=10.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int y = 30; y <= 600; y += 30) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 50, 600, 0));
    }

    private LocationSearchActivity openSearch(MainActivity a, int viewId) {
        a.findViewById(viewId).performClick();
        // The intent is taken off the started list and its target checked. The search page is then
        // built from that intent, so it sees the same extras.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(LocationSearchActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LocationSearchActivity.class, intent).setup().get();
    }

    @Test
    public void homeFindsLiveAreaFromPosition() {
        // This position is expected to fall in live area 1101, shown as 软件园二期, with 4 shops.
        MainActivity a = home(118.1832, 24.4905, R.id.data_layout);
        assertEquals("软件园二期", text(a, R.id.livearea_title));
        assertEquals("1101", stored("live_area_id_key"));
        assertEquals(4, shops(a));

        // the device has moved out of every covered area: the new fix counts, not the old one
        MainActivity b = home(118.30, 24.60, R.id.location_error_layout);
        // With no covered area, the title asks for a manual choice and the data layout stays
        // hidden.
        assertEquals("手动选择小区", text(b, R.id.livearea_title));
        assertEquals(View.GONE, b.findViewById(R.id.data_layout).getVisibility());
        View changeArea = b.findViewById(R.id.location_error_layout).findViewById(R.id.error_btn);
        assertEquals("换个小区", ((TextView) changeArea).getText().toString());
        changeArea.performClick();
        Intent intent = shadowOf(b).getNextStartedActivity();
        assertEquals(LocationSearchActivity.class.getName(), intent.getComponent().getClassName());
        // The change-area page gets a result receiver, so the choice made there can come back to
        // this home page.
        assertTrue(intent.hasExtra("result_receiver"));
    }

    @Test
    public void homeContentRefreshAndRetry() {
        MainActivity a = home(118.1832, 24.4905, R.id.data_layout);
        ViewPager banners = a.findViewById(R.id.banner_viewpager);
        // Region 11's home holds 3 banners, 4 shop classes, 2 pages of suggested goods and 4
        // shops.
        assertEquals(3, banners.getAdapter().getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.shop_class_layout).getVisibility());
        assertEquals(4, ((ViewGroup) a.findViewById(R.id.shop_class_layout)).getChildCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.sug_good_container).getVisibility());
        assertEquals(2, ((ViewPager) a.findViewById(R.id.sug_good_viewpager)).getAdapter().getCount());
        assertEquals(4, shops(a));
        // the banners turn every 3 s and wrap from the last to the first
        for (int expected : new int[] {1, 2, 0}) {
            // idleFor moves the main looper's clock on by 3 s and runs what came due: from item 0
            // the pager goes to 1, then 2, then 0.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals(expected, banners.getCurrentItem());
        }

        PullToRefreshListView list = a.findViewById(R.id.shop_list);
        pull(list);
        // The pull alone starts the refresh. It ends when the reload's reply arrives, and the data
        // stays shown.
        assertTrue(list.isRefreshing());
        TestServer.waitFor(() -> !list.isRefreshing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.data_layout).getVisibility());

        // BASE_URL is a static read by every request, so this address makes the next refresh fail
        // and the refresh error layout replace the data.
        GlobalConstants.BASE_URL = "http://127.0.0.1:1/";
        try {
            pull(list);
            TestServer.waitFor(() -> a.findViewById(R.id.refresh_error_layout).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, a.findViewById(R.id.data_layout).getVisibility());
        } finally {
            // This runs even when the wait fails. The retry below expects requests to succeed
            // again afterwards.
            TestServer.start();
        }
        // The error button retries the load, which brings the data back with the same 4 shops.
        a.findViewById(R.id.refresh_error_layout).findViewById(R.id.error_btn).performClick();
        TestServer.waitFor(() -> a.findViewById(R.id.data_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.refresh_error_layout).getVisibility());
        assertEquals(4, shops(a));

        // the banners stop with the page
        int shown = banners.getCurrentItem();
        page.pause().stop().destroy();
        // 6 s is two turn periods. With the page destroyed, the pager stays on the item it showed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(shown, banners.getCurrentItem());
    }

    @Test
    public void bannerTapOpensItsScreen() {
        MainActivity a = home(118.1832, 24.4905, R.id.data_layout);
        ViewPager banners = a.findViewById(R.id.banner_viewpager);
        Intent[] opened = new Intent[3];
        // Each page number plus one is matched against a banner's jump_form, so forms 1, 2 and 3
        // are tapped in order.
        for (int page = 0; page < 3; page++) {
            banners.setCurrentItem(page, false);
            // The pager keeps neighbouring pages attached, so the attached children are searched
            // for the wanted form instead of taking the current one.
            for (int i = 0; i < banners.getChildCount(); i++) {
                View image = banners.getChildAt(i).findViewById(R.id.banner_bg);
                if (((BannerInfo) image.getTag()).jump_form == page + 1) {
                    image.performClick();
                    opened[page] = shadowOf(app).getNextStartedActivity();
                }
            }
        }
        // Form 1 is expected to open a type 2 class list for class fruit in region 11, form 2 a
        // type 1 list for store 102, and form 3 a web page.
        assertEquals(GoodClassListActivity.class.getName(), opened[0].getComponent().getClassName());
        assertEquals(2, opened[0].getIntExtra("type", 0));
        assertEquals("fruit", opened[0].getStringExtra("class_id"));
        assertEquals("11", opened[0].getStringExtra("region_id"));
        assertEquals(GoodClassListActivity.class.getName(), opened[1].getComponent().getClassName());
        assertEquals(1, opened[1].getIntExtra("type", 0));
        assertEquals("102", opened[1].getStringExtra("store_id"));
        assertEquals(H5Activity.class.getName(), opened[2].getComponent().getClassName());

        H5Activity h5 = Robolectric.buildActivity(H5Activity.class, opened[2]).setup().get();
        assertEquals("新人有礼", text(h5, R.id.basic_title));
        assertEquals("https://example.com/talrivio/new-user.html",
                shadowOf((WebView) h5.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void chooseLiveAreaReloadsHome() {
        MainActivity a = home(118.1832, 24.4905, R.id.data_layout);
        LocationSearchActivity search = openSearch(a, R.id.livearea_title);
        search.findViewById(R.id.city_choose).performClick();
        ListView cities = search.findViewById(R.id.city_list);
        // The city list fills only after the server replies, so its adapter is awaited before the
        // 2 cities are counted.
        TestServer.waitFor(() -> cities.getAdapter() != null);
        assertEquals(View.VISIBLE, search.findViewById(R.id.city_layout).getVisibility());
        assertEquals(2, cities.getAdapter().getCount());
        // performItemClick accepts a null view and calls the item listener with position 0, the
        // first city.
        cities.performItemClick(null, 0, 0);
        assertEquals("厦门", text(search, R.id.city_txt));

        // a reply to a text since cleared is not shown under the next text
        EditText field = search.findViewById(R.id.edit_text);
        field.setText("软件园");
        field.setText("");
        TestServer.settle();
        field.setText("江头");
        ListView results = search.findViewById(R.id.search_result_list);
        // Just after typing, the results are still empty: a late reply for 软件园 would show here,
        // and the reply for 江头 has not arrived yet.
        assertEquals(0, results.getAdapter().getCount());
        TestServer.waitFor(() -> results.getAdapter().getCount() > 0);
        assertEquals(1, results.getAdapter().getCount());
        assertEquals("江头花园", ((LiveAreaInfo) results.getAdapter().getItem(0)).live_area_name);
        // Picking the result closes the search page and stores 1201 as the live area id.
        results.performItemClick(null, 0, 0);
        assertTrue(search.isFinishing());
        assertEquals("1201", stored("live_area_id_key"));

        // home reloads for region 12: two shops, one class and two suggested goods (rows hidden
        // under 3), no banner
        assertEquals("江头花园", text(a, R.id.livearea_title));
        // The title changed before this wait, so only the reload for the new area is awaited.
        TestServer.waitFor(() -> a.findViewById(R.id.data_layout).getVisibility() == View.VISIBLE);
        assertEquals(2, shops(a));
        assertEquals(View.GONE, a.findViewById(R.id.shop_class_layout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.sug_good_container).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.banner_layout).getVisibility());

        // a new page (from the location icon) reads the kept history and city back; it clears
        LocationSearchActivity again = openSearch(a, R.id.location);
        HeaderViewListAdapter history = (HeaderViewListAdapter) ((ListView) again.findViewById(R.id.history_list)).getAdapter();
        assertEquals(1, history.getWrappedAdapter().getCount());
        assertEquals("江头花园", ((LiveAreaInfo) history.getWrappedAdapter().getItem(0)).live_area_name);
        assertEquals("厦门", text(again, R.id.city_txt));
        assertEquals(1, history.getFootersCount());
        ListView historyList = again.findViewById(R.id.history_list);
        // Positions run headers, then entries, then footers. With one entry and one footer,
        // position 2 is the footer when one header comes first. getView builds that row and its
        // click is fired directly.
        historyList.getAdapter().getView(2, null, historyList).performClick();
        assertEquals(0, history.getWrappedAdapter().getCount());
        // A third page shows that the clearing was kept, not just shown.
        LocationSearchActivity third = openSearch(a, R.id.location);
        assertEquals(0, ((HeaderViewListAdapter) ((ListView) third.findViewById(R.id.history_list)).getAdapter())
                .getWrappedAdapter().getCount());
    }
}
