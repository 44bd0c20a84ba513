// Stand-in for the tab indicator library: the view an indicator draws at the selected tab.
package com.shizhefei.view.indicator.slidebar;

import android.view.View;

public interface ScrollBar {

	/**
	 * Where the bar sits in the tab: at its top, at its bottom, centred over the tab, or centred
	 * behind the tab (drawn before the tab views). The spelling CENTENT is the library's own.
	 */
	enum Gravity {
		TOP,
		BOTTOM,
		CENTENT,
		CENTENT_BACKGROUND
	}

	View getSlideView();

	Gravity getGravity();

	/**
	 * @return the bar width for a tab of the given width
	 */
	int getWidth(int tabWidth);

	/**
	 * @return the bar height for a tab of the given height
	 */
	int getHeight(int tabHeight);
}
