// Stand-in for the tab indicator library: keeps an Indicator and a ViewPager in step both ways and
// feeds both from one adapter.
package com.shizhefei.view.indicator;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

public class IndicatorViewPager {
	private final Indicator mIndicator;
	private final ViewPager mViewPager;

	/**
	 * Page changes select the matching tab and move its scroll bar; a tab click shows its page.
	 * The page listener is added, so listeners the caller adds to the pager keep working.
	 */
	public IndicatorViewPager(Indicator indicator, ViewPager viewPager) {
		mIndicator = indicator;
		mViewPager = viewPager;
		mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mIndicator.setCurrentItem(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				mIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		});
		mIndicator.setOnItemSelectListener(new Indicator.OnItemSelectedListener() {
			@Override
			public void onItemSelected(View selectItemView, int select, int preSelect) {
				if (mViewPager.getCurrentItem() != select) {
					mViewPager.setCurrentItem(select, true);
				}
			}
		});
	}

	/**
	 * Gives the pager its pages and the indicator its tabs, and selects the pager's current page.
	 */
	public void setAdapter(IndicatorFragmentPagerAdapter adapter) {
		mViewPager.setAdapter(adapter.mPagerAdapter);
		mIndicator.setAdapter(adapter);
		mIndicator.setCurrentItem(mViewPager.getCurrentItem());
	}

	/**
	 * One source for the pages and the tabs. Pages are support Fragments kept by a
	 * FragmentPagerAdapter on the given FragmentManager.
	 */
	public static abstract class IndicatorFragmentPagerAdapter {
		private final FragmentPagerAdapter mPagerAdapter;

		public IndicatorFragmentPagerAdapter(FragmentManager fragmentManager) {
			mPagerAdapter = new FragmentPagerAdapter(fragmentManager) {
				@Override
				public Fragment getItem(int position) {
					return getFragmentForPage(position);
				}

				@Override
				public int getCount() {
					return IndicatorFragmentPagerAdapter.this.getCount();
				}
			};
		}

		/**
		 * The number of pages, which is also the number of tabs.
		 */
		public abstract int getCount();

		public abstract View getViewForTab(int position, View convertView, ViewGroup container);

		public abstract Fragment getFragmentForPage(int position);
	}
}
