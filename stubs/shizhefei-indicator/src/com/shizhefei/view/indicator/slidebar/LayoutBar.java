// Stand-in for the tab indicator library: a scroll bar made from a layout resource.
package com.shizhefei.view.indicator.slidebar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public class LayoutBar implements ScrollBar {
	private final View slideView;
	private final int width;
	private final int height;

	/**
	 * Inflates layoutId. The root's layout_width and layout_height give the bar size; a value of
	 * 0 or less (match_parent, wrap_content or 0dp) means the tab's own width or height. Gravity
	 * has the one value, centred behind the tab.
	 */
	public LayoutBar(Context context, int layoutId, Gravity gravity) {
		// A parent is passed only so that the root's layout_* attributes are kept.
		slideView = LayoutInflater.from(context).inflate(layoutId, new FrameLayout(context), false);
		width = slideView.getLayoutParams().width;
		height = slideView.getLayoutParams().height;
	}

	@Override
	public View getSlideView() {
		return slideView;
	}

	@Override
	public int getWidth(int tabWidth) {
		return width > 0 ? width : tabWidth;
	}

	@Override
	public int getHeight(int tabHeight) {
		return height > 0 ? height : tabHeight;
	}
}
