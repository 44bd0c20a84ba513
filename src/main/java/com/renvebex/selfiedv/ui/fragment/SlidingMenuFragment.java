/*
 * Side menu with camera-list, app-update, firmware-update, cache-cleaning and feedback entries,
 * plus labels for the app version, cache size and device firmware version. Every click goes
 * through one listener that switches on the view id. The update and feedback actions run only when
 * AppUtil.checkIfSelfieDvWifi returns false, and only then post NavigationViewShow(false) on
 * EventBus. The firmware label is read from the "device_version_msg" preference and read again
 * when a UuidChange event arrives. The cache label is recomputed from AppUtil.getCacheSize after
 * each clean.
 */
package com.renvebex.selfiedv.ui.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvebex.common.feedback.FeedBackActivity;
import com.renvebex.common.firmwareupdate.FirmwareUpdateChecker;
import com.renvebex.common.update.UpdateChecker;
import com.renvebex.selfiedv.MainApplication;
import com.renvebex.selfiedv.R;
import com.renvebex.selfiedv.base.BaseFragment;
import com.renvebex.selfiedv.beans.Events;
import com.renvebex.selfiedv.beans.PtpConstant;
import com.renvebex.selfiedv.util.AppUtil;
import com.renvebex.selfiedv.util.DataCleanManager;
import com.renvebex.selfiedv.util.PreferencesHelper;
import com.jieli.lib.stream.beans.DeviceVersionInfo;
import com.jieli.lib.stream.tools.ParseHelper;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class SlidingMenuFragment extends BaseFragment {
    /**
     * Argument key written by newInstance and read back into mParam by onCreate.
     */
    public static final String ARG_PARAM = "param1";
    /**
     * Set from the arguments in onCreate; the camera-list entry acts only when it equals
     * "camera_play_fragment".
     */
    private String mParam;
    private TextView tvCleanCache;
    private TextView tvFirmwareVersion;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param Parameter 1.
     * @return A new instance of fragment SlidingMenuFragment.
     */
    public static SlidingMenuFragment newInstance(String param) {
        SlidingMenuFragment fragment = new SlidingMenuFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM, param);
        fragment.setArguments(args);
        return fragment;
    }

    public SlidingMenuFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam = getArguments().getString(ARG_PARAM);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sliding_menu, container, false);
        initView(view);
        return view;
    }


    /**
     * All five entries share onLeftDrawerClick. tvCleanCache and tvFirmwareVersion are kept in
     * fields because later calls rewrite them.
     */
    private void initView(View view) {
        //我的相机列表
        RelativeLayout rlMyCameraList = (RelativeLayout) view.findViewById(R.id.rl_my_camera_list);
        rlMyCameraList.setOnClickListener(onLeftDrawerClick);
        //软件更新
        RelativeLayout rlAppUpdate = (RelativeLayout) view.findViewById(R.id.rl_app_update);
        rlAppUpdate.setOnClickListener(onLeftDrawerClick);
        //问题反馈
        RelativeLayout rlAppFeedback = (RelativeLayout) view.findViewById(R.id.rl_app_feedback);
        rlAppFeedback.setOnClickListener(onLeftDrawerClick);
        //本地App版本
        TextView tvAppVision = (TextView) view.findViewById(R.id.tv_app_vision);
        tvAppVision.setText("V" + AppUtil.getVersionName());
        //清理缓存
        RelativeLayout rlAppCleanCache = (RelativeLayout) view.findViewById(R.id.rl_app_clean_cache);
        rlAppCleanCache.setOnClickListener(onLeftDrawerClick);
        tvCleanCache = (TextView) view.findViewById(R.id.tv_clean_cache_size);
        // Must come after tvCleanCache is assigned, since it writes into that view.
        updateCacheTextView();
        //固件更新
        RelativeLayout rlFirmwareUpdate = (RelativeLayout) view.findViewById(R.id.rl_app_firmware_update);
        rlFirmwareUpdate.setOnClickListener(onLeftDrawerClick);
        //设备固件版本信息
        tvFirmwareVersion = (TextView) view.findViewById(R.id.tv_firmware_vision);
        getFirmwareVersion();
    }

    /**
     * Parses the stored version text with ParseHelper and shows the firmware version with a "V"
     * prefix; for example, a parsed version of 1.2 shows as V1.2. With no stored text the label is
     * cleared. With stored text that yields an empty version, the label keeps whatever it showed
     * before.
     */
    private void getFirmwareVersion() {
        SharedPreferences sp = PreferencesHelper.getSharedPreferences(getActivity());
        String devVerInfo = sp.getString("device_version_msg", null);
        if (!TextUtils.isEmpty(devVerInfo)) {
            DeviceVersionInfo versionInfo = ParseHelper.parseDeviceVersionText(devVerInfo);
            String firmwareVersion = versionInfo.getFirmwareVersion();
            if (!TextUtils.isEmpty(firmwareVersion)) {
                tvFirmwareVersion.setText("V" + firmwareVersion);
            }
        } else {
            tvFirmwareVersion.setText("");
        }
    }

    private View.OnClickListener onLeftDrawerClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_my_camera_list://wifi和设置页面切换
                    // Only a menu made with "camera_play_fragment" closes the drawer and asks for
                    // the camera Wi-Fi list; any other menu ignores this click.
                    if (mParam.equals("camera_play_fragment")) {
                        EventBus.getDefault().post(new Events.NavigationViewShow(false));
                        EventBus.getDefault().post(new Events.CameraWifiListShow(true));
                    }
                    break;
                case R.id.rl_app_update://软件更新
                    // The manual update check runs only when checkIfSelfieDvWifi returns false,
                    // and the drawer is closed only in that case.
                    if (!AppUtil.checkIfSelfieDvWifi(getActivity(), true)) {
                        UpdateChecker.checkForManualUpdate(getActivity(), PtpConstant.UPDATE_URL);
                        EventBus.getDefault().post(new Events.NavigationViewShow(false));
                    }
                    break;
                case R.id.rl_app_firmware_update://固件更新
                    if (!AppUtil.checkIfSelfieDvWifi(getActivity(), true)) {
                        FirmwareUpdateChecker.checkForManualUpdate(getActivity(), PtpConstant.UPDATE_URL);
                        EventBus.getDefault().post(new Events.NavigationViewShow(false));
                    }
                    break;
                case R.id.rl_app_clean_cache://清除缓存
                    // Runs without the Wi-Fi check that guards the update and feedback entries.
                    cleanCache();
                    break;
                case R.id.rl_app_feedback: //问题反馈
                    if (!AppUtil.checkIfSelfieDvWifi(getActivity(), true)) {
                        Intent feedBackIntent = new Intent(getActivity(), FeedBackActivity.class);
                        startActivity(feedBackIntent);
                        EventBus.getDefault().post(new Events.NavigationViewShow(false));
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Needs a device UUID; without one nothing is deleted and only the size label is refreshed. If
     * getCacheSize reports 0, the empty-cache toast shows and the method returns before refreshing
     * the label. An exception during deletion is printed, the success toast is skipped, and the
     * label is still refreshed.
     */
    private void cleanCache() {
        if (mApplication.getDeviceUUID() != null) {
            // Image and video caches are under the app folder, then the device UUID folder, on
            // external storage.
            String cacheImagePath = Environment.getExternalStorageDirectory().getPath() + "/" + mApplication.getAppName() + "/" +
                    mApplication.getDeviceUUID() + "/image";
            String cacheVideoPath = Environment.getExternalStorageDirectory().getPath() + "/" + mApplication.getAppName() + "/" +
                    mApplication.getDeviceUUID() + "/video";
            // The thumbnail cache sits under the app's cache/photoCache folder, not under a UUID,
            // so it is removed whichever device is connected.
            String cacheThumbnailPath = Environment.getExternalStorageDirectory().getPath() + File.separator + MainApplication.getApplication
                    ().getAppName() + File.separator + "cache" + File.separator + "photoCache";
            File cacheImage = new File(cacheImagePath);
            File cacheVideo = new File(cacheVideoPath);
            File cacheThumbnail = new File(cacheThumbnailPath);
            try {
                if (AppUtil.getCacheSize() == 0) {
                    showToastShort(getString(R.string.empty_cache));
                    return;
                }
                if (cacheImage.exists()) {
                    AppUtil.deleteFile(cacheImage);
                }
                if (cacheVideo.exists()) {
                    AppUtil.deleteFile(cacheVideo);
                }
                if (cacheThumbnail.exists()) {
                    AppUtil.deleteFile(cacheThumbnail);
                }
                showToastShort(getString(R.string.clear_cache_success));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        updateCacheTextView();
    }

    private void updateCacheTextView() {
        // Formats the clear_cache string with the size rendered by DataCleanManager.getFormatSize;
        // needs tvCleanCache to be set by initView first.
        long cacheSize = AppUtil.getCacheSize();
        String cacheStr = String.format(getString(R.string.clear_cache), DataCleanManager.getFormatSize(cacheSize));
        tvCleanCache.setText(cacheStr);
    }

    /**
     * Called through EventBus when the device UUID changes, to show the firmware version that is
     * now stored and to look for newer firmware.
     */
    @Subscribe
    public void onEventMainThread(Events.UuidChange uuidChange) {
        getFirmwareVersion();
        // Automatic firmware check against the same PtpConstant.UPDATE_URL that the manual
        // firmware entry uses.
        FirmwareUpdateChecker.checkForAutoUpdate(getActivity(), PtpConstant.UPDATE_URL);
    }
}
