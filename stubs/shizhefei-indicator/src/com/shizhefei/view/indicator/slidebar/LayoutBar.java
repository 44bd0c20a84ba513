// Stand-in for the tab indicator library: a scroll bar made from a layout resource.
package com.shizhefei.view.indicator.slidebar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class LayoutBar implements ScrollBar {
	private final View slideView;
	private final Gravity gravity;
	private final int width;
	private final int height;

	/**
	 * Inflates layoutId. The root's layout_width and layout_height give the bar size; a value of
	 * 0 or less (match_parent, wrap_content or 0dp) means the tab's own width or height.
	 */
	public LayoutBar(Context context, int layoutId, Gravity gravity) {
		this.gravity = gravity == null ? Gravity.BOTTOM : gravity;
		// A parent is passed only so that the root's layout_* attributes are kept.
		slideView = LayoutInflater.from(context).inflate(layoutId, new FrameLayout(context), false);
		ViewGroup.LayoutParams params = slideView.getLayoutParams();
		width = params == null ? 0 : params.width;
		height = params == null ? 0 : params.height;
	}

	@Override
	public View getSlideView() {
		return slideView;
	}

	@Override
	public Gravity getGravity() {
		return gravity;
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
