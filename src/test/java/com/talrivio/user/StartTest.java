/*
 * Covers the splash screen and MainActivity's tabbed pages. The splash helper builds
 * IndexActivity, advances the main looper 2 s, checks that it finished and answers the intent it
 * started. The first test checks what the splash passes on, uploads and refreshes, and that
 * pause/resume or back never make it start MainActivity twice or late. The second drives the pager
 * by tab clicks and by setCurrentItem, checks each tab's indicator, and checks the double-back
 * exit.
 */
package com.talrivio.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import com.talrivio.server.StubServer;
import com.talrivio.user.activity.IndexActivity;
import com.talrivio.user.kvstorage.IKvStorage;
import com.talrivio.user.kvstorage.KvFactory;
import com.talrivio.user.model.LiveAreaInfo;
import com.talrivio.user.util.Utils;
import com.talrivio.user.view.IndexController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

/** The splash, and MainActivity's three pages and back. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept from setUp so the tests can read the device records the app uploads.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = TestServer.start();
    }

    /** Opens the splash and lets its 2 s pass; answers the intent it started. */
    static Intent splash() {
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        // idleFor advances the looper clock, which is what fires the splash's 2 s delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(index.isFinishing());
        return shadowOf(index).getNextStartedActivity();
    }

    @Test
    public void splashUploadsDeviceRefreshesTokenAndOpensMainWithStoredArea() {
        // Nothing stored yet, so the splash passes no area.
        assertNull(splash().getSerializableExtra("liveareainfo"));

        // The random tail keeps each run's phone, and so its login, fresh.
        String phone = "1380001" + (System.nanoTime() % 9000 + 1000);
        String token = TestServer.login(phone);
        IKvStorage kv = (IKvStorage) KvFactory.createInterface(app);
        LiveAreaInfo area = new LiveAreaInfo();
        area.live_area_id = "7";
        area.live_area_name = "Area";
        area.region_id = "3";
        // The area is saved through IndexController, so the next splash finds it and passes it on
        // to MainActivity.
        new IndexController(app, null).saveLiveInfo(area);

        Intent main = splash();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("7", ((LiveAreaInfo) main.getSerializableExtra("liveareainfo")).live_area_id);
        // The splash refreshes the token, so the stored token moves away from the one the login
        // returned.
        TestServer.waitFor(() -> !kv.getString("token", "").equals(token));
        // The device upload is awaited until the server's record for this device holds the login
        // token.
        TestServer.waitFor(() -> {
            Map<String, String> d = server.device(Utils.getUniqueCode(app));
            return d != null && token.equals(d.get("token"));
        });
        assertEquals("1", server.device(Utils.getUniqueCode(app)).get("app_vercode"));

        // the screen off and on during the splash: MainActivity is still started once
        ActivityController<IndexActivity> index = Robolectric.buildActivity(IndexActivity.class).setup();
        // Pausing and resuming part-way through must not schedule a second start: after 3 s
        // exactly one started intent is queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        index.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotNull(shadowOf(index.get()).getNextStartedActivity());
        assertNull(shadowOf(index.get()).getNextStartedActivity());

        // backed out of before its 2 s: the splash starts nothing
        ActivityController<IndexActivity> left = Robolectric.buildActivity(IndexActivity.class).setup();
        // Back, then teardown before the 2 s pass: after 3 s nothing has been started.
        left.get().onBackPressed();
        left.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }

    @Test
    public void tabsAndSwipeMoveThePageAndIndicatorsAndBackTwiceExits() {
        Intent intent = splash();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ViewPager pager = main.findViewById(R.id.viewPager1);
        TabWidget tabs = main.findViewById(R.id.tabWidget1);
        // Non-negative entries click a tab, and negative ones swipe to page -page through
        // setCurrentItem. Math.abs gives the expected page, so -1 and -2 reach pages 1 and 2.
        for (int page : new int[] {1, 2, 0, -1, -2}) {
            if (page >= 0) {
                tabs.getChildAt(page).performClick();
            } else {
                pager.setCurrentItem(-page);
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Math.abs(page), pager.getCurrentItem());
            // Only the current tab has the selected text colour and a selected image; the other
            // two must show unselected.
            for (int i = 0; i < 3; i++) {
                View tab = tabs.getChildAt(i);
                int colour = ((TextView) tab.findViewById(R.id.main_tab_indicator_textview)).getCurrentTextColor();
                boolean on = i == Math.abs(page);
                assertEquals(main.getResources().getColor(on ? R.color.bar_text_select : R.color.bar_text_unselect), colour);
                assertEquals(on, tab.findViewById(R.id.main_tab_indicator_imageview).isSelected());
            }
        }

        // back right after opening: the toast; again within 2 s: it leaves
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // A fresh MainActivity, so the double-back window starts now. The first back only toasts,
        // and a second one within 2 s finishes the activity.
        main.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
