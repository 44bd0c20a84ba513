// Stand-in for the tab indicator library: a horizontal row of tabs sharing the width equally, with
// a scroll bar drawn behind the selected tab.
package com.shizhefei.view.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.shizhefei.view.indicator.slidebar.ScrollBar;

import java.util.ArrayList;
import java.util.List;

public class FixedIndicatorView extends LinearLayout implements Indicator {
	// The views the adapter made, one per tab; each sits centred in a cell that is a child of this.
	private final List<View> mTabViews = new ArrayList<View>();
	private int mCurrentItem = 0;
	// The page scroll last reported: the bar and the colours sit between mScrollPosition and the
	// next tab while mScrollOffset is above 0.
	private int mScrollPosition = 0;
	private float mScrollOffset = 0f;
	private ScrollBar mScrollBar;
	private OnTransitionListener mTransitionListener;
	private OnItemSelectedListener mItemSelectedListener;

	public FixedIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.HORIZONTAL);
	}

	@Override
	public void setAdapter(IndicatorViewPager.IndicatorFragmentPagerAdapter adapter) {
		for (int i = 0; i < adapter.getCount(); i++) {
			View tab = adapter.getViewForTab(i, null, this);
			FrameLayout cell = new FrameLayout(getContext());
			cell.addView(tab, cellParams(tab));
			final int position = i;
			cell.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					selectByUser(position);
				}
			});
			addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
			mTabViews.add(tab);
		}
		updateTabs();
	}

	@Override
	public void setCurrentItem(int item) {
		mCurrentItem = item;
		mScrollPosition = item;
		mScrollOffset = 0f;
		updateTabs();
	}

	@Override
	public void setOnItemSelectListener(OnItemSelectedListener listener) {
		mItemSelectedListener = listener;
	}

	@Override
	public void setScrollBar(ScrollBar scrollBar) {
		mScrollBar = scrollBar;
		invalidate();
	}

	@Override
	public void setOnTransitionListener(OnTransitionListener listener) {
		mTransitionListener = listener;
		updateTabs();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		mScrollPosition = position;
		mScrollOffset = positionOffset;
		updateTabs();
	}

	/**
	 * Keeps the tab's own layout_width and layout_height and centres it in its cell.
	 */
	private FrameLayout.LayoutParams cellParams(View tab) {
		ViewGroup.LayoutParams params = tab.getLayoutParams();
		return new FrameLayout.LayoutParams(params.width, params.height, android.view.Gravity.CENTER);
	}

	private void selectByUser(int position) {
		int preSelect = mCurrentItem;
		setCurrentItem(position);
		if (mItemSelectedListener != null) {
			mItemSelectedListener.onItemSelected(mTabViews.get(mCurrentItem), mCurrentItem, preSelect);
		}
	}

	private void updateTabs() {
		for (int i = 0; i < mTabViews.size(); i++) {
			View tab = mTabViews.get(i);
			tab.setSelected(i == mCurrentItem);
			if (mTransitionListener != null) {
				mTransitionListener.onTransition(tab, i, selectPercent(i));
			}
		}
		invalidate();
	}

	/**
	 * Settled (no offset), only the current item is selected; during a page scroll the two tabs
	 * either side of the scroll share the selection.
	 */
	private float selectPercent(int position) {
		if (mScrollOffset <= 0f) {
			return position == mCurrentItem ? 1f : 0f;
		}
		if (position == mScrollPosition) {
			return 1f - mScrollOffset;
		}
		if (position == mScrollPosition + 1) {
			return mScrollOffset;
		}
		return 0f;
	}

	// the scroll bar goes behind the tabs
	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (mScrollBar != null && getChildCount() > 0) {
			drawScrollBar(canvas);
		}
		super.dispatchDraw(canvas);
	}

	private void drawScrollBar(Canvas canvas) {
		View slideView = mScrollBar.getSlideView();
		float offset = mScrollOffset;
		View cell = getChildAt(offset > 0f ? mScrollPosition : mCurrentItem);
		float left = cell.getLeft();
		float cellWidth = cell.getWidth();
		if (offset > 0f) {
			View next = getChildAt(mScrollPosition + 1);
			left += (next.getLeft() - left) * offset;
			cellWidth += (next.getWidth() - cellWidth) * offset;
		}
		int cellHeight = cell.getHeight();
		int barWidth = mScrollBar.getWidth(Math.round(cellWidth));
		int barHeight = mScrollBar.getHeight(cellHeight);
		if (barWidth <= 0 || barHeight <= 0) {
			return;
		}
		if (slideView.getWidth() != barWidth || slideView.getHeight() != barHeight || slideView.isLayoutRequested()) {
			slideView.measure(MeasureSpec.makeMeasureSpec(barWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(barHeight, MeasureSpec.EXACTLY));
			slideView.layout(0, 0, barWidth, barHeight);
		}
		float x = left + (cellWidth - barWidth) / 2f;
		float y = cell.getTop() + (cellHeight - barHeight) / 2f;
		int saveCount = canvas.save();
		canvas.translate(x, y);
		slideView.draw(canvas);
		canvas.restoreToCount(saveCount);
	}
}
