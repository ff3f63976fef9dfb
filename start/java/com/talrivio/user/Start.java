/*
 * Runs the app end to end under Robolectric and asserts nothing, printing what it finds instead.
 * It picks a server, launches the launcher activity and advances the main looper past the splash
 * delay. It then launches whatever activity the splash started and polls until the home page's
 * loading view hides or ten seconds pass. It prints each resolved activity, the home title, any
 * visible error layout with its message and button text, and the last toast. When the data layout
 * shows, it also prints each shop row and the counts of banners, shop classes and suggested-goods
 * pages.
 */
package com.talrivio.user;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talrivio.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The start (README "Start"): the server stand-in (unless -Dtalrivio.server gives a server's base
 * URL), then the app in Robolectric from the manifest's launcher activity, the splash handing over
 * to MainActivity, and what the home page shows. Run by name only: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        String server = System.getProperty("talrivio.server", "");
        if (server.isEmpty()) {
            // A fresh server on every run, not the shared one that TestServer keeps.
            server = StubServer.start(0).baseUrl();
        }
        GlobalConstants.BASE_URL = server;
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("server: " + GlobalConstants.BASE_URL);
        System.out.println("application: " + app.getClass().getName());

        Activity splash = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // the splash hands over after 2 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The intent the splash started while the looper ran through its 2 s; it is null if the
        // splash has not started one by then.
        Activity main = launch(shadowOf(splash).getNextStartedActivity());

        // the home page settles when its loading view goes away
        View loading = main.findViewById(R.id.loading_layout);
        long end = System.currentTimeMillis() + 10000;
        // Sleeps before each idle so replies from background threads can be posted; after 10 s the
        // loop stops even if loading still shows.
        do {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        } while (loading.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end);

        System.out.println("home title: " + text(main, R.id.livearea_title));
        // Only visible views are printed, so a loading_layout still showing after the timeout is
        // reported here as well.
        for (int id : new int[] {R.id.loading_layout, R.id.refresh_error_layout, R.id.location_error_layout}) {
            View v = main.findViewById(id);
            if (v.getVisibility() == View.VISIBLE) {
                System.out.println("shown: " + main.getResources().getResourceEntryName(id) + " "
                        + text(v, R.id.error_message) + " [" + text(v, R.id.error_btn) + "]");
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (main.findViewById(R.id.data_layout).getVisibility() == View.VISIBLE) {
            ListView list = ((PullToRefreshListView) main.findViewById(R.id.shop_list)).getRefreshableView();
            ListAdapter adapter = list.getAdapter();
            // Skips the header and footer rows that the adapter also counts: with 1 header, 5
            // shops and 1 footer, the count is 7 and i runs from 1 to 5.
            for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
                System.out.println("shop: " + text(adapter.getView(i, null, list), R.id.shop_title));
            }
            System.out.println("banners: " + count(main, R.id.banner_layout, R.id.banner_viewpager));
            ViewGroup classes = (ViewGroup) main.findViewById(R.id.shop_class_layout);
            System.out.println("shop classes: " + (classes.getVisibility() == View.VISIBLE ? classes.getChildCount() : 0));
            System.out.println("suggested-goods pages: " + count(main, R.id.sug_good_container, R.id.sug_good_viewpager));
        }
    }

    /** Builds and sets going the activity the package manager resolves for the intent. */
    private static Activity launch(Intent intent) throws Exception {
        // The class name comes from the package manager's resolution of the intent, not from the
        // intent itself.
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        System.out.println("activity: " + name);
        // setup takes the activity through create, start, postCreate, resume and visible, so its
        // views are laid out before they are read.
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
    }

    private static String text(Object root, int id) {
        View v = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
        // A missing view gives an empty string rather than null.
        return v == null ? "" : String.valueOf(((TextView) v).getText());
    }

    private static int count(Activity a, int section, int pager) {
        // A hidden section counts 0 without its pager's adapter being read.
        return a.findViewById(section).getVisibility() == View.VISIBLE
                ? ((ViewPager) a.findViewById(pager)).getAdapter().getCount() : 0;
    }
}
