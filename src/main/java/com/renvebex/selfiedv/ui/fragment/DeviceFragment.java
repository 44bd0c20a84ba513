/*
 * Shows the photo and video lists stored on the camera as two tabs and refreshes them over FTP.
 * Each refresh runs the updateList runnable, which asks loginServer to send a login message to the
 * application's work handler thread. Replies come back on mHandler and go to the photo and video
 * browse fragments. onActivityCreated and onResume take the work thread from the application and
 * hand it mHandler through setUIHandler. A broadcast receiver, registered only between onResume
 * and onPause, lets other code ask for a fresh listing.
 */
package com.renvebex.selfiedv.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvebex.selfiedv.R;
import com.renvebex.selfiedv.adapter.IndicatorBaseFragmentPagerAdapter;
import com.renvebex.selfiedv.base.BaseFragment;
import com.renvebex.selfiedv.beans.FTPLoginInfo;
import com.renvebex.selfiedv.tool.FtpHandlerThread;
import com.renvebex.selfiedv.util.Dbug;
import com.shizhefei.view.indicator.Indicator;
import com.shizhefei.view.indicator.IndicatorViewPager;
import com.shizhefei.view.indicator.slidebar.LayoutBar;
import com.shizhefei.view.indicator.slidebar.ScrollBar;
import com.shizhefei.view.indicator.transition.OnTransitionTextListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Camera Page
 */
public class DeviceFragment extends BaseFragment {

    /**
     * Host passed to FTPLoginInfo in loginServer, together with port 21 (the standard FTP control
     * port) and the user name and password below.
     */
    private static final String FTP_HOST_NAME = "192.168.1.1";

    /**
     * Shared instance returned by getInstance; onDestroy clears it, so the next getInstance builds
     * a fresh fragment.
     */
    private static DeviceFragment fragment = null;
    private static final String FTP_USER_NAME = "FTPX";
    private static final String FTP_PASSWORD = "<ftp-password>";

    private String tag = getClass().getSimpleName();
    private IndicatorViewPager mIndicatorViewPager;
    private ViewPager mViewPager;
    private List<BaseFragment> fragments = null;
    private List<String> mStringList = new ArrayList<>();
    private String[] tabMsgStr = null;
    private FtpHandlerThread mWorkHandlerThread;
    /**
     * Copied from the application's first-read flag in onActivityCreated and sent as
     * list_ftp_operation with the next login; updateList resets it, and the application flag,
     * after one use.
     */
    private boolean isOpenList = false;
    /**
     * While true, mHandler forwards every message to both browse fragments. onCreate and each
     * updateList run set it; message 258 or onDestroy clears it.
     */
    private boolean isFirstUpdate = false;
    /**
     * Built during construction on that thread's looper. Returning false passes the message on to
     * Handler's own handleMessage, which does nothing for a plain Handler.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            //传递信息
            Log.d(tag, "mHandler handleMessage msg.what:" + msg.what);
            //第一次遍历时全部更新,之后只有当前显示才进行更新
            if (isFirstUpdate) {
                // During the first pass both lists get every message whatever tab is shown, so the
                // hidden tab is filled as well.
                DeviceBrowsePhotoFragment.getInstance().updateListMsg(msg);
                DeviceBrowseVideoFragment.getInstance().updateListMsg(msg);
                //列表读取完成
                if (msg.what == 258) {
                    isFirstUpdate = false;
                }
            } else {
                // After the first pass only the fragment recorded as the application's current one
                // is updated; if that is neither browser, the message is dropped.
                if (mApplication.getCurrentFragment() instanceof DeviceBrowsePhotoFragment) {
                    DeviceBrowsePhotoFragment.getInstance().updateListMsg(msg);
                } else if (mApplication.getCurrentFragment() instanceof DeviceBrowseVideoFragment) {
                    DeviceBrowseVideoFragment.getInstance().updateListMsg(msg);
                }
            }
            return false;
        }
    });

    public static DeviceFragment getInstance() {
        if (fragment == null) {
            fragment = new DeviceFragment();
        }
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opens the first pass, so the first replies after creation reach both tabs.
        isFirstUpdate = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dbug.e(tag, " ====onCreateView=======");
        // initTabHost has to run before initView, because initView hands the fragments list to the
        // pager adapter.
        initTabHost();
        return initView(inflater, container);
    }

    @NonNull
    private View initView(LayoutInflater inflater, ViewGroup container) {
        Resources res = getActivity().getResources();
        View view = inflater.inflate(R.layout.fragment_device_browse_layout, container, false);
        Indicator galleryGroupIndicator = (Indicator) view.findViewById(R.id.tabs);
        mViewPager = (ViewPager) view.findViewById(R.id.pager);
        galleryGroupIndicator.setScrollBar(new LayoutBar(mApplication, R.layout.layout_slidebar_nothing, ScrollBar.Gravity.CENTENT_BACKGROUND));

        int selectColor = res.getColor(R.color.color_light_green);
        int unSelectColor = res.getColor(R.color.color_light_gray);
        galleryGroupIndicator.setOnTransitionListener(new OnTransitionTextListener().setColor(selectColor, unSelectColor));
        mIndicatorViewPager = new IndicatorViewPager(galleryGroupIndicator, mViewPager);
        //设置缓存页面
        mViewPager.setOffscreenPageLimit(2);

        // Keeps mCurrentPageIndex and the application's current fragment in step with the shown
        // page, which is what mHandler routes by after the first pass.
        mViewPager.addOnPageChangeListener(mPageChangeListener);
        // Titles are handed to the adapter next to the fragments, so this photo-then-video order
        // has to match the order initTabHost builds from browse_list.
        mStringList.add(getResources().getString(R.string.photo));
        mStringList.add(getResources().getString(R.string.video));
        IndicatorBaseFragmentPagerAdapter indicatorFragmentPagerAdapter = new IndicatorBaseFragmentPagerAdapter(getActivity(),
                getChildFragmentManager(), fragments, mStringList);
        mIndicatorViewPager.setAdapter(indicatorFragmentPagerAdapter);
        return view;
    }

    /**
     * 获取当前显示activity后的操作
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Dbug.e(tag, " ====onActivityCreated=======");
        super.onActivityCreated(savedInstanceState);
        if (getActivity() == null) {
            return;
        }
        // Replaces the held work thread only if the application now holds a different one, then
        // attaches mHandler so replies arrive here.
        if (mApplication.getWorkHandlerThread() != null) {
            if (!mApplication.getWorkHandlerThread().equals(mWorkHandlerThread)) {
                mWorkHandlerThread = mApplication.getWorkHandlerThread();
            }
            mWorkHandlerThread.setUIHandler(mHandler);
        }
        isOpenList = mApplication.getIsFirstReadData();
        // Posted rather than run directly, so the first refresh runs after this lifecycle callback
        // returns.
        mHandler.post(updateList);
    }

    /**
     * 初始化Tab Fragment
     */
    private void initTabHost() {
        if (fragments == null) {
            fragments = new ArrayList<>();
        }
        tabMsgStr = getResources().getStringArray(R.array.browse_list);
        // Clearing first means a second onCreateView does not add the same singleton fragments
        // twice. Entries of browse_list matching neither the photo nor the video string add no
        // page.
        if (fragments.size() > 0) {
            fragments.clear();
        }
        for (String status : tabMsgStr) {
            if (status.equals(getString(R.string.photo))) {
                DeviceBrowsePhotoFragment browsePhotoFragment = DeviceBrowsePhotoFragment.getInstance();
                fragments.add(browsePhotoFragment);
            } else if (status.equals(getString(R.string.video))) {
                DeviceBrowseVideoFragment browseVideoFragment = DeviceBrowseVideoFragment.getInstance();
                fragments.add(browseVideoFragment);
            }
        }
    }

    /**
     * Sends one FTP login request to the work thread, with msg in obj and listFTPOperation in the
     * bundle. Without a work thread the user sees a "Login failed" toast; with a thread but no
     * work handler the request is only logged and dropped.
     */
    private void loginServer(String msg, boolean listFTPOperation) {
        // Returns only when there is no activity and the fragment is also not added; either
        // condition alone lets the login go ahead.
        if (getActivity() == null && !isAdded()) {
            return;
        }
        Log.d(tag, "loginServer");
        FTPLoginInfo loginInfo = new FTPLoginInfo(FTP_HOST_NAME, 21, FTP_USER_NAME, FTP_PASSWORD);

        //开启线程去操作FTP
        Message msgLogin = Message.obtain();
        //FTP登录
        msgLogin.what = 153;
        msgLogin.obj = msg;
        Bundle data = new Bundle();
        data.putSerializable("login_info", loginInfo);
        //传递是否是第一次读取动作
        data.putBoolean("list_ftp_operation", listFTPOperation);
        msgLogin.setData(data);
        if (mWorkHandlerThread != null) {
            if (mWorkHandlerThread.getWorkHandler() != null) {
                mWorkHandlerThread.getWorkHandler().sendMessage(msgLogin);
            } else {
                Dbug.e(tag, "mWorkHandlerThread.getWorkHandler() is null");
            }
        } else {
            showToastLong("Login failed");
        }
    }

    @Override
    public void onResume() {
        Dbug.e(tag, " ====onResume=======");
        super.onResume();
        // Runs on every resume: swaps in the application's current work thread if it changed, and
        // attaches mHandler again either way.
        if (mApplication.getWorkHandlerThread() != null) {
            if (!mApplication.getWorkHandlerThread().equals(mWorkHandlerThread)) {
                mWorkHandlerThread = mApplication.getWorkHandlerThread();
                mWorkHandlerThread.setUIHandler(mHandler);
            }

            if (mWorkHandlerThread != null && mHandler != null) {
                mWorkHandlerThread.setUIHandler(mHandler);
            }
        }
        // Makes the shown tab the application's current fragment again so mHandler routes to it.
        // The index starts at 0, so the first page is used until a page is selected.
        if (fragments != null) {
            BaseFragment baseFragment = fragments.get(mCurrentPageIndex);
            if (baseFragment != null && !baseFragment.equals(mApplication.getCurrentFragment())) {
                mApplication.setCurrentFragment(baseFragment);
            }
        }
        // Registered on the application context and paired with the unregister in onPause, so
        // broadcasts trigger a refresh only while the fragment is resumed.
        IntentFilter updateListFilter = new IntentFilter("com.jieli.stream.player_update_list");
        getActivity().getApplicationContext().registerReceiver(mReceiver, updateListFilter);
    }

    @Override
    public void onPause() {
        Dbug.e(tag, " ====onPause=======");
        super.onPause();
        if (getActivity() != null && mReceiver != null) {
            getActivity().getApplicationContext().unregisterReceiver(mReceiver);
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.jieli.stream.player_update_list":
                    Log.d(tag, "ACTION_UPDATE_LIST");
                    // Posted to mHandler, so the refresh runs on the handler's looper rather than
                    // inside the receiver call.
                    mHandler.post(updateList);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        Dbug.e(tag, " ====onDestroy=======");
        // Ends any first pass and drops the shared instance and the page list, so a later
        // getInstance starts from scratch.
        isFirstUpdate = false;
        fragment = null;
        super.onDestroy();
        if (fragments != null) {
            fragments.clear();
            fragments = null;
        }
    }

    /**
     * Index of the shown page, 0 until onPageSelected first fires.
     */
    private int mCurrentPageIndex = 0;
    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Swiping to the second tab, for example, stores 1 and makes fragments.get(1) the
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

    /**
     * Each run sends one login with no message object and the current isOpenList. If isOpenList
     * was true it is sent once and then cleared along with the application flag; a later
     * broadcast-driven refresh sends false.
     */
    private Runnable updateList = new Runnable() {
        @Override
        public void run() {
            //读取SDCard当前目录下的文件列表
            Log.d(tag, "updateList");
            loginServer(null, isOpenList);
            // Setting this after the request is queued is still in time, because replies to
            // mHandler cannot be handled on this looper until run returns.
            isFirstUpdate = true;
            if (isOpenList) {
                //第一次进入显示恢复标志位
                isOpenList = false;
                mApplication.setIsFirstReadData(isOpenList);
            }
        }
    };
}
