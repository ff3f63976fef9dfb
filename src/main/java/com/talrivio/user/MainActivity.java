/*
 * Home screen with three swipeable pages (main, orders, profile) under a custom tab bar. Tab
 * clicks move the ViewPager, and page changes flow back through the page listener to select the
 * tab and recolor its indicator. The starting page comes from the "startIdx" extra, read at
 * creation and again whenever a new intent reaches the running activity. Leaving takes two back
 * presses within two seconds, and destroying the activity tells the shopping cart manager to
 * finish.
 */
package com.talrivio.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivio.user.activity.UMengActivity;
import com.talrivio.user.logic.ShoppingCartManager;
import com.talrivio.user.view.MainFragment;
import com.talrivio.user.view.OrderFragment;
import com.talrivio.user.view.ProfileFragment;

public class MainActivity extends UMengActivity {

	private static final String TAG = "MainActivity";

	/**
	 * Extra key and values that choose the first page; processIntent ignores values outside 0 to
	 * 2.
	 */
	public static String INTENT_KEY_STARTIDX = "startIdx";
	public static int INTENT_VALUE_STARTIDX_MAIN = 0;
	public static int INTENT_VALUE_STARTIDX_ORDER = 1;
	public static int INTENT_VALUE_STARTIDX_PROFILE = 2;

	/**
	 * Extra key and values for where the launch came from; processIntent reads it with
	 * INTENT_VALUE_FROM_OTHER as the default.
	 */
	public static String INTENT_KEY_FROM = "from";
	public static int INTENT_VALUE_FROM_INDEX = 0;
	public static int INTENT_VALUE_FROM_ORDERDETAIL = 1;
	public static int INTENT_VALUE_FROM_PUSH = 2;
	public static int INTENT_VALUE_FROM_OTHER = 3;

	private ViewPager mViewPager;
	private TabWidget mTabWidget;
	private PagerAdapter mPagerAdapter;
	private ViewHolder[] indicators;
	/**
	 * Time of the last back press that showed the toast; 0 until then, so the first press always
	 * shows it.
	 */
	private long firstBackTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// TAB PAGER TITLE
		mTabWidget = (TabWidget) findViewById(R.id.tabWidget1);
		mTabWidget.setStripEnabled(false);
		initTabs();

		// TAB PAGER CONTENT
		mViewPager = (ViewPager) findViewById(R.id.viewPager1);
		mPagerAdapter = new MyPagerAdapter(getSupportFragmentManager(), 3);
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(mPageChangeListener);
		// A limit of 2 on either side keeps all three pages alive, so switching tabs does not tear
		// down their fragments.
		mViewPager.setOffscreenPageLimit(2);

		// TO DETERMINE TAB INDEX BY INTENT
		processIntent(getIntent());
	}

	/**
	 * Marks exactly one indicator as selected; a pos out of range leaves every tab unselected.
	 */
	private void updateTabIndicator(int pos) {
		for (int i = 0; i < indicators.length; ++i) {
			if (i == pos) {
				indicators[i].imageView.setSelected(true);
				indicators[i].textView.setTextColor(getResources().getColor(R.color.bar_text_select));
			} else {
				indicators[i].imageView.setSelected(false);
				indicators[i].textView.setTextColor(getResources().getColor(R.color.bar_text_unselect));
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent() calls see this one.
		this.setIntent(intent);
		// handle intent
		processIntent(intent);
	}

	@Override
	public void onBackPressed() {
		// Example: the first press compares against 0, so the gap exceeds 2000 ms and only the
		// toast shows. A second press 1500 ms later finishes with a slide-out animation, while one
		// 2500 ms later shows the toast again and restarts the window.
		if (System.currentTimeMillis() - firstBackTime > 2000L) {
			Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
			firstBackTime = System.currentTimeMillis();
		} else {
			super.finish(false);
			overridePendingTransition(0, R.anim.out_to_bottom);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ShoppingCartManager.finish(this.getApplicationContext());
	}

	/**
	 * Caches one fragment per position in its own array, so repeated getItem calls for a position
	 * return the same instance; positions outside 0 to 2 return null.
	 */
	private class MyPagerAdapter extends FragmentPagerAdapter {
		private int count;
		private Fragment[] fragments;

		public MyPagerAdapter(FragmentManager fm, int count) {
			super(fm);
			this.count = count;
			fragments = new Fragment[count];
		}

		@Override
		public Fragment getItem(int position) {
			Fragment f = null;

			switch (position) {
			case 0: {
				if (fragments[position] != null) {
					f = fragments[position];
				} else {
					f = new MainFragment();
					fragments[position] = f;
				}
			}
				break;
			case 1: {
				if (fragments[position] != null) {
					f = fragments[position];
				} else {
					f = new OrderFragment();
					fragments[position] = f;
				}
			}
				break;
			case 2: {
				if (fragments[position] != null) {
					f = fragments[position];
				} else {
					f = new ProfileFragment();
					fragments[position] = f;
				}
			}
				break;
			default:
				break;
			}

			return f;
		}

		@Override
		public int getCount() {
			return this.count;
		}
	}

	private View.OnClickListener mTabClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Compares by identity against the tab layouts built in initTabs, so this listener
			// works only after initTabs has filled indicators with at least three entries.
			if (v == indicators[0].layout) {
				mViewPager.setCurrentItem(0);
			} else if (v == indicators[1].layout) {
				mViewPager.setCurrentItem(1);
			} else if (v == indicators[2].layout) {
				mViewPager.setCurrentItem(2);
			}
		}
	};

	private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Keeps the TabWidget and the indicator colors in step when the user swipes instead of
			// tapping.
			mTabWidget.setCurrentTab(position);
			updateTabIndicator(position);
		}
	};

	private void initTabs() {
		LayoutInflater li = LayoutInflater.from(this);
		String[] tabNames = getResources().getStringArray(R.array.main_tab_indicator_names);
		// Three icons in tab order; because each index i reads resIds[i], the string array
		// resource must hold no more than three names.
		int[] resIds = {
				R.drawable.downbar_icon_location_selector,
				R.drawable.downbar_icon_order_selector,
				R.drawable.downbar_icon_personal_selector };
		indicators = new ViewHolder[tabNames.length];
		for (int i = 0; i < tabNames.length; ++i) {
			indicators[i] = new ViewHolder();
			indicators[i].layout = (ViewGroup) li.inflate(R.layout.main_tab_indicator, null);
			indicators[i].textView = (TextView) indicators[i].layout.findViewById(R.id.main_tab_indicator_textview);
			indicators[i].textView.setText(tabNames[i]);
			indicators[i].imageView = (ImageView) indicators[i].layout.findViewById(R.id.main_tab_indicator_imageview);
			indicators[i].imageView.setImageResource(resIds[i]);
			mTabWidget.addView(indicators[i].layout);
			indicators[i].layout.setOnClickListener(mTabClickListener);
		}
	}

	private class ViewHolder {
		ViewGroup layout;
		TextView textView;
		ImageView imageView;
	}

	private void processIntent(Intent intent) {

		int startIdx = intent.getIntExtra(
				MainActivity.INTENT_KEY_STARTIDX,
				MainActivity.INTENT_VALUE_STARTIDX_MAIN);
		intent.getIntExtra(
				MainActivity.INTENT_KEY_FROM,
				MainActivity.INTENT_VALUE_FROM_OTHER);

		// mViewPager is null only if this runs before onCreate sets it. The indicators are updated
		// here directly because the page listener is not called when the requested page is already
		// current, as with page 0 at start.
		if (startIdx >= 0 && startIdx <= 2 && mViewPager != null) {
			mViewPager.setCurrentItem(startIdx, false);
			updateTabIndicator(startIdx);
		}
	}
}
