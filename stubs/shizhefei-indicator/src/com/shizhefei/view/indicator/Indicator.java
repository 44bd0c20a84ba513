// Stand-in for the tab indicator library: the contract between a row of tab views, its scroll bar,
// its colour transition and IndicatorViewPager.
package com.shizhefei.view.indicator;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import com.shizhefei.view.indicator.slidebar.ScrollBar;

public interface Indicator {

	/**
	 * Builds the tabs from the adapter, and rebuilds them whenever the adapter reports a change.
	 */
	void setAdapter(IndicatorAdapter adapter);

	IndicatorAdapter getIndicatorAdapter();

	/**
	 * Selects a tab without telling the OnItemSelectedListener, so a pager that drives the
	 * indicator is not driven back.
	 */
	void setCurrentItem(int item);

	int getCurrentItem();

	/**
	 * Told when the user selects a tab (a click).
	 */
	void setOnItemSelectListener(OnItemSelectedListener listener);

	/**
	 * The view drawn under (or over) the selected tab; null draws none.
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

	abstract class IndicatorAdapter {
		private final DataSetObservable observable = new DataSetObservable();

		public abstract int getCount();

		public abstract View getView(int position, View convertView, ViewGroup parent);

		public void notifyDataSetChanged() {
			observable.notifyChanged();
		}

		public void registerDataSetObserver(DataSetObserver observer) {
			observable.registerObserver(observer);
		}

		public void unregisterDataSetObserver(DataSetObserver observer) {
			observable.unregisterObserver(observer);
		}
	}
}
