// Stand-in for the tab indicator library: a horizontal row of tabs sharing the width equally, with
// a scroll bar drawn at the selected tab.
package com.shizhefei.view.indicator;

import android.content.Context;
import android.database.DataSetObserver;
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
	private IndicatorAdapter mAdapter;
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

	private final DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuildTabs();
		}
	};

	public FixedIndicatorView(Context context) {
		this(context, null);
	}

	public FixedIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.HORIZONTAL);
	}

	@Override
	public void setAdapter(IndicatorAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataSetObserver);
		}
		rebuildTabs();
	}

	@Override
	public IndicatorAdapter getIndicatorAdapter() {
		return mAdapter;
	}

	@Override
	public void setCurrentItem(int item) {
		int count = mTabViews.size();
		if (count == 0) {
			mCurrentItem = Math.max(item, 0);
			return;
		}
		mCurrentItem = Math.max(0, Math.min(item, count - 1));
		mScrollPosition = mCurrentItem;
		mScrollOffset = 0f;
		updateTabs();
	}

	@Override
	public int getCurrentItem() {
		return mCurrentItem;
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
	 * Asks the adapter for every tab again, handing back the previous view at each position as
	 * its convertView.
	 */
	private void rebuildTabs() {
		List<View> oldTabs = new ArrayList<View>(mTabViews);
		mTabViews.clear();
		removeAllViews();
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			View convertView = i < oldTabs.size() ? oldTabs.get(i) : null;
			View tab = mAdapter.getView(i, convertView, this);
			if (tab.getParent() instanceof ViewGroup) {
				((ViewGroup) tab.getParent()).removeView(tab);
			}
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
		if (count > 0) {
			mCurrentItem = Math.max(0, Math.min(mCurrentItem, count - 1));
		}
		mScrollPosition = mCurrentItem;
		mScrollOffset = 0f;
		updateTabs();
	}

	/**
	 * Keeps the tab's own layout_width and layout_height (wrap_content when it has none) and
	 * centres it in its cell.
	 */
	private FrameLayout.LayoutParams cellParams(View tab) {
		ViewGroup.LayoutParams params = tab.getLayoutParams();
		int width = params == null ? ViewGroup.LayoutParams.WRAP_CONTENT : params.width;
		int height = params == null ? ViewGroup.LayoutParams.WRAP_CONTENT : params.height;
		return new FrameLayout.LayoutParams(width, height, android.view.Gravity.CENTER);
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

	@Override
	protected void dispatchDraw(Canvas canvas) {
		boolean behind = mScrollBar != null && mScrollBar.getGravity() == ScrollBar.Gravity.CENTENT_BACKGROUND;
		if (behind) {
			drawScrollBar(canvas);
		}
		super.dispatchDraw(canvas);
		if (mScrollBar != null && !behind) {
			drawScrollBar(canvas);
		}
	}

	private void drawScrollBar(Canvas canvas) {
		int count = getChildCount();
		View slideView = mScrollBar.getSlideView();
		if (count == 0 || slideView == null) {
			return;
		}
		int position;
		float offset;
		if (mScrollOffset > 0f && mScrollPosition >= 0 && mScrollPosition < count) {
			position = mScrollPosition;
			offset = mScrollOffset;
		} else {
			position = Math.max(0, Math.min(mCurrentItem, count - 1));
			offset = 0f;
		}
		View cell = getChildAt(position);
		float left = cell.getLeft();
		float cellWidth = cell.getWidth();
		if (offset > 0f && position + 1 < count) {
			View next = getChildAt(position + 1);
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
		float y;
		switch (mScrollBar.getGravity()) {
			case TOP:
				y = cell.getTop();
				break;
			case BOTTOM:
				y = cell.getBottom() - barHeight;
				break;
			default:
				y = cell.getTop() + (cellHeight - barHeight) / 2f;
				break;
		}
		int saveCount = canvas.save();
		canvas.translate(x, y);
		slideView.draw(canvas);
		canvas.restoreToCount(saveCount);
	}
}
