// Stand-in for the tab indicator library: the view an indicator draws behind the selected tab.
package com.shizhefei.view.indicator.slidebar;

import android.view.View;

public interface ScrollBar {

	/**
	 * Where the bar sits in the tab: centred behind it, the one place the app asks for. The
	 * spelling CENTENT is the library's own.
	 */
	enum Gravity {
		CENTENT_BACKGROUND
	}

	View getSlideView();

	/**
	 * @return the bar width for a tab of the given width
	 */
	int getWidth(int tabWidth);

	/**
	 * @return the bar height for a tab of the given height
	 */
	int getHeight(int tabHeight);
}
