/*
 * Feeds an IndicatorViewPager from two parallel lists: one fragment per page and one tab label per
 * page. The page count follows the fragment list alone. The lists are kept by reference, not
 * copied, so later changes to them show through.
 */
package com.renvebex.selfiedv.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvebex.selfiedv.R;
import com.renvebex.selfiedv.base.BaseFragment;
import com.shizhefei.view.indicator.IndicatorViewPager;

import java.util.List;

/**
 * One tab per fragment. The tab view is a TextView, as OnTransitionTextListener needs; titles
 * beyond the fragment count are not shown.
 */
public class IndicatorBaseFragmentPagerAdapter extends IndicatorViewPager.IndicatorFragmentPagerAdapter {

	private final LayoutInflater mInflater;
	private final List<BaseFragment> mFragments;
	private final List<String> mTitles;

	public IndicatorBaseFragmentPagerAdapter(Context context, FragmentManager fragmentManager,
			List<BaseFragment> fragments, List<String> titles) {
		super(fragmentManager);
		mInflater = LayoutInflater.from(context);
		mFragments = fragments;
		mTitles = titles;
	}

	@Override
	public int getCount() {
		// The titles list needs at least this many entries, or getViewForTab throws
		// IndexOutOfBoundsException.
		return mFragments.size();
	}

	@Override
	public View getViewForTab(int position, View convertView, ViewGroup container) {
		// A recycled tab view is reused as is, and only its text is replaced below.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.tab_top, container, false);
		}
		((TextView) convertView).setText(mTitles.get(position));
		return convertView;
	}

	@Override
	public Fragment getFragmentForPage(int position) {
		// Returns the stored instance rather than creating one, so a page always gets the same
		// fragment object.
		return mFragments.get(position);
	}
}
