// Stand-in for the tab indicator library: the contract between a row of tab views, its scroll bar,
// its colour transition and IndicatorViewPager.
package com.shizhefei.view.indicator;

import android.view.View;

import com.shizhefei.view.indicator.slidebar.ScrollBar;

public interface Indicator {

	/**
	 * Builds one tab for each of the adapter's pages.
	 */
	void setAdapter(IndicatorViewPager.IndicatorFragmentPagerAdapter adapter);

	/**
	 * Selects a tab without telling the OnItemSelectedListener, so a pager that drives the
	 * indicator is not driven back.
	 */
	void setCurrentItem(int item);

	/**
	 * Told when the user selects a tab (a click).
	 */
	void setOnItemSelectListener(OnItemSelectedListener listener);

	/**
	 * The view drawn behind the selected tab.
	 */
	void setScrollBar(ScrollBar scrollBar);

	/**
	 * Told how selected each tab is whenever the selection or the page scroll changes.
	 */
	void setOnTransitionListener(OnTransitionListener listener);

	/**
	 * Follows a page scroll: the scroll bar and the transition sit between tab position and the
	 * next one, positionOffset (0..1) of the way along.
	 */
	void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

	interface OnItemSelectedListener {
		void onItemSelected(View selectItemView, int select, int preSelect);
	}

	interface OnTransitionListener {
		/**
		 * @param view          the tab view made by the adapter
		 * @param position      its position
		 * @param selectPercent 1 for the selected tab, 0 for the others, in between while a page
		 *                      scrolls
		 */
		void onTransition(View view, int position, float selectPercent);
	}
}
