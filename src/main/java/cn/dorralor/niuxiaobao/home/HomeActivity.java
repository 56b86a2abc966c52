/*
 * Hosts the four top-level pages (home menu, products, orders, shop) in a ViewPager with a
 * matching row of four tab TextViews. Tab clicks and swipes both go through the pager; its
 * onPageSelected callback calls selectTab, which moves the highlight tint between tabs. Child
 * fragments reach each other through selectPage and getFragment, and back must be pressed twice to
 * leave.
 */
package cn.dorralor.niuxiaobao.home;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import cn.dorralor.niuxiaobao.BaseActivity;
import cn.dorralor.niuxiaobao.R;
import cn.dorralor.niuxiaobao.misc.MiscHelper;
import cn.dorralor.niuxiaobao.misc.MiscManager;

public class HomeActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

	/**
	 * All four fragments are created once here and kept in the array, so getFragment and
	 * onNewIntent hand out these exact instances rather than ones the pager rebuilds.
	 */
	class HomePagerAdapter extends FragmentPagerAdapter {
		Fragment[] fragments = new Fragment[4];

		public HomePagerAdapter(FragmentManager fm) {
			super(fm);
			fragments[0] = new HomeMenuFragment();
			fragments[1] = new ProductListFragment();
			fragments[2] = new OrderListFragment();
			fragments[3] = new ShopFragment();
		}

		@Override
		public int getCount() {
			return fragments.length;
		}

		@Override
		public Fragment getItem(int position) {
			return fragments[position];
		}

	}

	private HomePagerAdapter pagerAdapter;
	private ViewPager viewPager;

	/**
	 * Index 1 of getCompoundDrawables is the top drawable, which is the tab icon tinted with the
	 * primary colour. The highlight only moves when the page actually changes, so repeated
	 * selection of the current tab does nothing.
	 */
	private void selectTab(int which) {
		if (which != currentTab) {
			final TextView oldTab = tabViews[currentTab];
			oldTab.getCompoundDrawables()[1].setColorFilter(null);
			oldTab.setActivated(false);
			TextView newTab = tabViews[which];
			newTab.getCompoundDrawables()[1].setColorFilter(activeFilter);
			newTab.setActivated(true);
			currentTab = which;
		}
	}

	private TextView[] tabViews;

	private int currentTab;

	@Override
	public void onPageSelected(int position) {
		selectTab(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	@Override
	public void onPageScrollStateChanged(int state) {}

	private PorterDuffColorFilter activeFilter;

	/**
	 * Moving the pager fires onPageSelected, which updates the tabs; callers need not call
	 * selectTab themselves.
	 */
	public void selectPage(int page) {
		viewPager.setCurrentItem(page);
	}

	/**
	 * Out-of-range indexes return null instead of throwing, so callers must check before casting.
	 */
	public Fragment getFragment(int idx) {
		if (idx < pagerAdapter.fragments.length && idx >= 0)
			return pagerAdapter.fragments[idx];
		return null;
	}

	private long lastBackPressTime;

	@Override
	public void onBackPressed() {
		long now = System.currentTimeMillis();
		// Two presses within 2000 ms exit. For example, a press at 0 ms shows the toast, a second
		// at 1500 ms exits, and a second at 2500 ms only shows the toast again.
		if (now - lastBackPressTime > 2000) {
			lastBackPressTime = now;
			MiscHelper.showToast(this, "再按一次退出");
		} else {
			// The static shop field is cleared before finishing, so a later launch does not reuse
			// it.
			ShopFragment.shop = null;
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_home:
			viewPager.setCurrentItem(0);
			break;
		case R.id.tv_product:
			viewPager.setCurrentItem(1);
			break;
		case R.id.tv_order:
			viewPager.setCurrentItem(2);
			break;
		case R.id.tv_shop:
			viewPager.setCurrentItem(3);
			break;
		default:
			super.onClick(v);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		activeFilter = new PorterDuffColorFilter(getResources().getColor(R.color.colorPrimary),
				PorterDuff.Mode.SRC_ATOP);
		viewPager = (ViewPager) findViewById(R.id.vp);
		// A limit of 4 covers every other page, so no fragment's view is destroyed while swiping.
		viewPager.setOffscreenPageLimit(4);
		pagerAdapter = new HomePagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);

		tabViews = new TextView[4];
		tabViews[0] = (TextView) findViewById(R.id.tv_home);
		tabViews[1] = (TextView) findViewById(R.id.tv_product);
		tabViews[2] = (TextView) findViewById(R.id.tv_order);
		tabViews[3] = (TextView) findViewById(R.id.tv_shop);
		// currentTab starts at 1 so that selectTab(0) passes its which != currentTab check and
		// actually tints the first tab. Starting at 0 would leave every tab untinted.
		currentTab = 1;
		for (final TextView tv : tabViews) {
			tv.setOnClickListener(this);
			tv.getCompoundDrawables()[1].setColorFilter(null);
		}
		selectTab(0);
		viewPager.addOnPageChangeListener(this);
		if (MiscManager.instance != null) {
			MiscManager.instance.bind(this);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// An intent carrying refresh_shop reloads the shop page in place. This relies on index 3
		// holding the ShopFragment.
		if (intent.getBooleanExtra("refresh_shop", false)) {
			((ShopFragment) pagerAdapter.fragments[3]).refresh();
		}
	}
}
