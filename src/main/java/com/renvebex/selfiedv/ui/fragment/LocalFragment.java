/*
 * Shows locally stored photo and video browsers as tab pages under a single shared instance.
 * initTabHost builds the page fragments from local_browse_file_list, and initView then binds them,
 * with their tab titles, to the pager adapter. The page change listener and onResume keep the
 * application's current fragment set to the tab being shown.
 */
package com.renvebex.selfiedv.ui.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvebex.selfiedv.R;
import com.renvebex.selfiedv.adapter.IndicatorBaseFragmentPagerAdapter;
import com.renvebex.selfiedv.base.BaseFragment;
import com.renvebex.selfiedv.util.Dbug;
import com.shizhefei.view.indicator.Indicator;
import com.shizhefei.view.indicator.IndicatorViewPager;
import com.shizhefei.view.indicator.slidebar.LayoutBar;
import com.shizhefei.view.indicator.slidebar.ScrollBar;
import com.shizhefei.view.indicator.transition.OnTransitionTextListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地文件的容器
 */
public class LocalFragment extends BaseFragment {
    private String tag = getClass().getSimpleName();
    private IndicatorViewPager mIndicatorViewPager;
    private ViewPager mViewPager;
    /**
     * Shared instance returned by getInstance; onDestroy clears it so the next call creates a new
     * fragment.
     */
    private static LocalFragment fragment = null;
    private List<String> mStringList = new ArrayList<>();
    private List<BaseFragment> fragments = null;
    private String[] tabMsgStr = null;

    public static LocalFragment getInstance() {
        if (fragment == null) {
            fragment = new LocalFragment();
        }
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_browse_layout, container, false);
        // initTabHost must fill fragments before initView passes that list to the adapter.
        initTabHost();
        initView(view);
        return view;
    }

    /**
     * 初始化Tab Fragment
     */
    private void initTabHost() {
        if (fragments == null) {
            fragments = new ArrayList<>();
        }
        tabMsgStr = getResources().getStringArray(R.array.local_browse_file_list);
        // Clearing first keeps a repeated onCreateView from adding the same singleton fragments
        // twice. Only entries equal to the photo or video string add a page; any other entry adds
        // nothing.
        if (fragments != null && fragments.size() > 0) {
            fragments.clear();
        }
        //照片和视频的fragment
        for (String status : tabMsgStr) {
            if (status.equals(getString(R.string.photo))) {
                LocalBrowsePhotoFragment localBrowsePhotoFragment = LocalBrowsePhotoFragment.getInstance();
                fragments.add(localBrowsePhotoFragment);
            } else if (status.equals(getString(R.string.video))) {
                LocalBrowseVideoFragment browseVideoFragment = LocalBrowseVideoFragment.getInstance();
                fragments.add(browseVideoFragment);
            }
        }
    }

    /**
     * 初始化Tab对应的View
     */
    private View initView(View v) {
        Resources res = getActivity().getResources();
        Indicator galleryGroupIndicator = (Indicator) v.findViewById(R.id.tabs);
        mViewPager = (ViewPager) v.findViewById(R.id.pager);
        galleryGroupIndicator.setScrollBar(new LayoutBar(getActivity(), R.layout.layout_slidebar_nothing, ScrollBar.Gravity.CENTENT_BACKGROUND));

        int selectColor = res.getColor(R.color.color_light_green);
        int unSelectColor = res.getColor(R.color.color_light_gray);
        galleryGroupIndicator.setOnTransitionListener(new OnTransitionTextListener().setColor(
                selectColor, unSelectColor));
        mIndicatorViewPager = new IndicatorViewPager(galleryGroupIndicator, mViewPager);
        // Keeps up to three pages on each side alive, so none of these tabs is torn down while
        // swiping.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.addOnPageChangeListener(mPageChangeListener);
        // Titles go to the adapter beside fragments, so the photo, video order here has to follow
        // the order initTabHost adds pages in.
        mStringList.add(getResources().getString(R.string.photo));
        mStringList.add(getResources().getString(R.string.video));
        mStringList.add(getResources().getString(R.string.record_mode));
        IndicatorBaseFragmentPagerAdapter indicatorFragmentPagerAdapter = new IndicatorBaseFragmentPagerAdapter(getActivity(), getChildFragmentManager(), fragments, mStringList);
        mIndicatorViewPager.setAdapter(indicatorFragmentPagerAdapter);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() == null) {
            return;
        }
    }

    @Override
    public void onResume() {
        Dbug.e(tag, " ====onResume=======");
        super.onResume();
        // Makes the shown tab the application's current fragment again after a resume. The index
        // starts at 0, so the first page is used until the user swipes.
        if (fragments != null) {
            BaseFragment baseFragment = fragments.get(mCurrentPageIndex);
            if (baseFragment != null && !baseFragment.equals(mApplication.getCurrentFragment())) {
                mApplication.setCurrentFragment(baseFragment);
            }
        }
    }

    @Override
    public void onDestroy() {
        Dbug.e(tag, " ====onDestroy=======");
        // Drops the page list and the shared instance, so a later getInstance and onCreateView
        // rebuild everything.
        if (fragments != null) {
            fragments.clear();
            fragments = null;
        }
        fragment = null;
        super.onDestroy();
    }

    /**
     * Index of the shown page, updated by onPageSelected and read by onResume.
     */
    private int mCurrentPageIndex = 0;
    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Selecting page 1, for example, stores 1 and sets fragments.get(1) as the
            // application's current fragment.
            mCurrentPageIndex = position;
            BaseFragment baseFragment = fragments.get(position);
            if (baseFragment != null) {
                mApplication.setCurrentFragment(baseFragment);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };
}
