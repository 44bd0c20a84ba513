// Stand-in for the tab indicator library: colours TextView tabs by how selected they are.
package com.shizhefei.view.indicator.transition;

import android.view.View;
import android.widget.TextView;

import com.shizhefei.view.indicator.Indicator;

public class OnTransitionTextListener implements Indicator.OnTransitionListener {
	private int selectColor;
	private int unSelectColor;

	/**
	 * @return this listener, so it can be handed on in the same expression
	 */
	public OnTransitionTextListener setColor(int selectColor, int unSelectColor) {
		this.selectColor = selectColor;
		this.unSelectColor = unSelectColor;
		return this;
	}

	/**
	 * The tab views must be TextViews.
	 */
	@Override
	public void onTransition(View view, int position, float selectPercent) {
		((TextView) view).setTextColor(blend(unSelectColor, selectColor, selectPercent));
	}

	/**
	 * Mixes the two colours channel by channel; percent 0 gives from, 1 gives to.
	 */
	private static int blend(int from, int to, float percent) {
		int result = 0;
		for (int shift = 0; shift <= 24; shift += 8) {
			int a = (from >>> shift) & 0xff;
			int b = (to >>> shift) & 0xff;
			result |= (Math.round(a + (b - a) * percent) & 0xff) << shift;
		}
		return result;
	}
}
