/*
 * Hosts the main camera screen: a play fragment goes in the container and a sliding menu goes in
 * the drawer, and the activity drives device Wi-Fi connection, firmware download and upload, and
 * back-key exit. Two application-context broadcast receivers and EventBus subscriptions feed
 * events in. The firmware path runs from DownloadFirmwareState, to a reconnect, to the
 * socket-success broadcast, to an UPLOAD_FTP_FILE message, to status and command requests, to the
 * allow-upgrade broadcast, to the FtpHandlerThread upload, and finally to message 260, which sends
 * the finishing command and calls release. Steps hand state to each other through fields such as
 * updateFilePath, mFirmwareFile, upgradeFileExist and firmwareUpdateType. onDestroy undoes the
 * registrations made in onCreate and clears a photo cache.
 */
package com.renvebex.selfiedv.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import com.renvebex.common.firmwareupdate.FirmwareUpdateChecker;
import com.renvebex.common.update.DownloadService;
import com.renvebex.common.update.UpdateChecker;
import com.renvebex.selfiedv.MainApplication;
import com.renvebex.selfiedv.R;
import com.renvebex.selfiedv.base.BaseActivity;
import com.renvebex.selfiedv.base.BaseFragment;
import com.renvebex.selfiedv.beans.AppInfo;
import com.renvebex.selfiedv.beans.Events;
import com.renvebex.selfiedv.beans.FTPLoginInfo;
import com.renvebex.selfiedv.beans.PtpConstant;
import com.renvebex.selfiedv.beans.ShareAppItem;
import com.renvebex.selfiedv.tool.CommandManager;
import com.renvebex.selfiedv.tool.FtpHandlerThread;
import com.renvebex.selfiedv.ui.dialog.InputPasswordDialog;
import com.renvebex.selfiedv.ui.dialog.NotifyDialog;
import com.renvebex.selfiedv.ui.fragment.CameraPlayFragment;
import com.renvebex.selfiedv.ui.fragment.SlidingMenuFragment;
import com.renvebex.selfiedv.util.AppUtil;
import com.renvebex.selfiedv.util.DataCleanManager;
import com.renvebex.selfiedv.util.Dbug;
import com.renvebex.selfiedv.util.HLog;
import com.renvebex.selfiedv.util.IConstant;
import com.renvebex.selfiedv.util.PreferencesHelper;
import com.jieli.lib.stream.beans.StateInfo;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.util.ICommon;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Dialog clicks arrive here by request code: 66 is androidMDialog, 23 is onBackDialog and 65 is
 * downloadFirmwareSuccessDialog, so a new dialog needs a code that these switches do not already
 * use.
 */
public class MainFunctionActivity extends BaseActivity implements ICommon,
		NotifyDialog.OnConfirmClickListener, NotifyDialog.OnNegativeClickListener, NotifyDialog.OnPositiveClickListener {
	/**
	 * Request code for the system Wi-Fi settings screen; onActivityResult matches it and searches
	 * for a device if the command socket is not active.
	 */
	public static final int REQ_SETTING_CODE = 1;
	private final String tag = this.getClass().getSimpleName();
	private CommandHub mCommandHub;
	private DrawerLayout mDrawerLayout;
	private FrameLayout flVideoplayMain;
	/**
	 * Created and started in onCreate, shared with the application, and given mHandler so that
	 * upload results come back as message 260; it is quit in onDestroy.
	 */
	private FtpHandlerThread mWorkHandlerThread; // handler thread
	/**
	 * Set by the connect-other-device broadcast and consumed by the next socket-success broadcast,
	 * so the version compare runs once per such broadcast.
	 */
	private boolean isNeedCompareVersion = false;
	private String localPath = "";
	/**
	 * Keeps the path from the last UPLOAD_FTP_FILE message, because the allow-upgrade broadcast
	 * that starts the upload arrives later and carries no path.
	 */
	private String updateFilePath = "";

	/**
	 * The message carries the firmware file path under the bundle key "update_file"; both senders
	 * call removeMessages first, so only the newest pending path survives.
	 */
	private static final int UPLOAD_FTP_FILE = 161;
	private static final int UPLOAD_FTP_FILE_MSG = 162;

	private NotifyDialog upgradingDialog;
	private NotifyDialog androidMDialog;
	private NotifyDialog onBackDialog;
	private NotifyDialog downloadingFileDialog;
	private NotifyDialog downloadFirmwareSuccessDialog;
	/**
	 * mDownLoadUrl, mVersionName and mFirmwareFileSize are captured from DisconnectDeviceMsg and
	 * read later, when another Wi-Fi network connects, to start DownloadService.
	 */
	private String mDownLoadUrl;
	private String mVersionName;
	/**
	 * Set from DownloadFirmwareState and read by the socket-success broadcast to queue the upload.
	 */
	private File mFirmwareFile;

	// 升级相关handlermessage
	private final Handler mHandler = new Handler(new Handler.Callback() {

		// The handler is built in a field initializer, so it runs on the thread that creates the
		// activity. It returns false in every case, which lets the Handler's own handleMessage run
		// afterwards.
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {

			// The upload thread reports its result as a localized string, and it is matched
			// against the same resource strings here. Any other text, or null, leaves the dialog
			// open and does nothing.
			case 260:
				String upload_msg = (String) msg.obj;
				if (null != upload_msg) {
					if (upload_msg.equals(getString(R.string.upload_file_success))) {
						Dbug.e(tag, "upload_firmware file_success == 2333333");
						CommandHub.getInstance().sendCommand("1", "0035", "1");// 发送升级文件上传完毕完成升级命令
						if (null != upgradingDialog && upgradingDialog.isShowing()) {
							upgradingDialog.dismiss();
						}
						showToastLong(getString(R.string.update_finish));
						// release is deferred by 2000 ms after the long toast. onDestroy removes
						// all callbacks, so a destroy inside that window cancels it.
						mHandler.postDelayed(new Runnable() {
							public void run() {
								release();
							}
						}, 2000);

					} else if (upload_msg.equals(getString(R.string.upload_file_failed))) {
						Dbug.e(tag, "upload_file_failed == 555555");
						if (null != upgradingDialog && upgradingDialog.isShowing()) {
							upgradingDialog.dismiss();
						}
						showToastLong(getString(R.string.update_firmware_apk_failed));
					}
				}
				break;

			case UPLOAD_FTP_FILE:
				localPath = msg.getData().getString("update_file");
				// An empty or missing path ends this case with a failure toast, and updateFilePath
				// keeps its old value.
				if (TextUtils.isEmpty(localPath)) {
					showToast(R.string.update_firmware_apk_failed);
					Dbug.e(tag, "UPLOAD_FTP_FILE localPath ==> null ! ");
					break;
				} else {
					Dbug.w(tag, "UPLOAD_FTP_FILE localPath ==>  " + localPath);

					// Stored for the allow-upgrade broadcast, which uploads whatever this field
					// holds when that broadcast arrives.
					updateFilePath = localPath;

					// If the command socket is down, the service is asked to bring it up and
					// offline mode is cleared before any command is sent.
					if (!CommandHub.getInstance().isActive()) {
						sendCommandToService(1);
						mApplication.setIsOffLineMode(false);
					}

					// The upload does not start here. It starts only when the allow-upgrade
					// broadcast reports "0" as its first parameter; any other value shows a
					// failure instead.
					CommandHub.getInstance().requestStatus("1", "0027");
					CommandHub.getInstance().sendCommand("1", "0033", "1");// 发送升级文件上传到服务器命令
					// The isShowing check keeps a second UPLOAD_FTP_FILE from showing the same
					// DialogFragment twice.
					if (null != upgradingDialog && !upgradingDialog.isShowing()) {
						upgradingDialog.show(getFragmentManager(), "firmware_upgrading");
					}
				}

				break;
			default:
				break;
			}
			return false;
		}
	});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_videoplay_main);
		// Both receivers are registered on the application context, so onDestroy must unregister
		// them explicitly. The socket-success action is in both filters, and each receiver handles
		// its own side of it.
		IntentFilter mainFilter = new IntentFilter("com.jieli.stream.player_connect_other_device");
		mainFilter.addAction("com.jieli.stream.player_init_ctp_socket_success");
		getApplicationContext().registerReceiver(mReceiver, mainFilter);
		IntentFilter intentFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);// 网络状态监测
		intentFilter.addAction("com.jieli.stream.player_allow_firmware_upgrade");// 升级
		intentFilter.addAction("com.jieli.stream.player_device_language_changed");
		intentFilter.addAction("com.jieli.stream.player_change_ssid_success");
		intentFilter.addAction("com.jieli.stream.player_change_pwd_success");
		intentFilter.addAction("com.jieli.stream.player_special_data");
		intentFilter.addAction("com.jieli.stream.player_update_apk_sdk");
		intentFilter.addAction("com.jieli.stream.player_init_ctp_socket_success");
		getApplicationContext().registerReceiver(mfirmwareUploadReceiver, intentFilter);// 升级文件相关广播

		HLog.d(tag, "onCreate");
		mCommandHub = CommandHub.getInstance();
		// The thread is started before its UI handler is set and before EventBus registration, so
		// events that need it find it ready.
		mWorkHandlerThread = new FtpHandlerThread("personal_setting_thread",
				getApplicationContext(), mApplication);
		mWorkHandlerThread.start();
		mApplication.setWorkHandlerThread(mWorkHandlerThread);
		mWorkHandlerThread.setUIHandler(mHandler);
		EventBus.getDefault().register(this);

		// Back-press handling checks that the container holds a CameraPlayFragment, so this
		// replacement is what makes double-press exit work.
		changeFragment(R.id.container, new CameraPlayFragment());
		flVideoplayMain = (FrameLayout) findViewById(R.id.fl_videoplay_main);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.nv_menu, SlidingMenuFragment.newInstance("camera_play_fragment"));
		transaction.commit();
		// Builds the share target list off the main thread and publishes it to the application in
		// onPostExecute.
		LoadSocialItem loadItem = new LoadSocialItem();
		loadItem.execute();

		checkAppUpdate();

		// Runs after checkAppUpdate. Because onResume comes after onCreate, androidMDialog exists
		// before onResume reads it.
		initDialog();
	}

	/** 初始化Dialog */
	private void initDialog() {
		// updating
		upgradingDialog = NotifyDialog.newInstance(true, R.string.updating_tip);
		// downloading firmware file
		downloadingFileDialog = NotifyDialog.newInstance(true, R.string.downloading_firmware_file);
		// Android M
		if (AppUtil.checkSdkVersionIsAndroidM()) {
			String message = getString(R.string.android_m_hint);
			// Request code 66 routes the confirm button to onConfirmClick, which opens Wi-Fi
			// settings.
			androidMDialog = NotifyDialog.newInstance(getString(R.string.dialog_tip), message, R.string.confirm, 66);
			androidMDialog.setCancelable(false);
		}
	}

	/** 检查App版本更新 */
	private void checkAppUpdate() {
		// The update check runs only when AppUtil.checkIfSelfieDvWifi reports false and the
		// activity is not stopped.
		if (!AppUtil.checkIfSelfieDvWifi(this, false) && !getActivityStopState()) // 当前不是SelfieDV
																					// Wi-Fi
		{
			// 检查版本更新
			UpdateChecker.checkForAutoUpdate(this, PtpConstant.UPDATE_URL);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * On Android M and later the hint shows on each resume until "has_android_m_dlg_show" is true.
	 * Confirm or a wifi-list request sets that flag, and onDestroy clears it, so the hint returns
	 * on the next launch.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (AppUtil.checkSdkVersionIsAndroidM()) {
			boolean hasShowed = PreferencesHelper.getBooleanValue(MainApplication.getApplication(),
					"has_android_m_dlg_show");
			if (!hasShowed) {
				if (!androidMDialog.isShowing()) {
					androidMDialog.show(getFragmentManager(), "on_android_m");
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

	}

	/**
	 * Pending handler work goes first, so the delayed release, the 2000 ms upload and the 5000 ms
	 * download start cannot fire on a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		if (null != mHandler) {
			mHandler.removeCallbacksAndMessages(null);
		}
		EventBus.getDefault().unregister(this);
		isNeedCompareVersion = false;
		if (null != mReceiver) {
			getApplicationContext().unregisterReceiver(mReceiver);
		}

		if (null != mfirmwareUploadReceiver) {
			getApplicationContext().unregisterReceiver(mfirmwareUploadReceiver);
		}
		mWorkHandlerThread.quit();

		// The path has the form external storage / app name / cache / photoCache, and the
		// directory's files are deleted only if it exists.
		String photoCacheDir = Environment.getExternalStorageDirectory().getPath() + File.separator
				+ MainApplication.getApplication().getAppName() + File.separator + "cache" + File.separator
				+ "photoCache";
		File photoCacheFile = new File(photoCacheDir);
		if (photoCacheFile.exists()) {
			DataCleanManager.deleteFilesByDirectory(photoCacheFile);
		}
		// Clearing the flag makes the Android M hint show again on the next start.
		PreferencesHelper.putBooleanValue(MainApplication.getApplication(),
				"has_android_m_dlg_show", false);
		Dbug.e(tag, "MainFunctionActivity********onDestroy*********");
		super.onDestroy();
	}

	/**
	 * When the activity handles orientation changes itself, the background becomes light gray in
	 * portrait and black in landscape. Other orientation values leave it unchanged.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		int cfg = newConfig.orientation;

		if (cfg == Configuration.ORIENTATION_PORTRAIT) {
			flVideoplayMain.setBackgroundColor(getResources().getColor(R.color.background_light_gray));
		} else if (cfg == Configuration.ORIENTATION_LANDSCAPE) {
			flVideoplayMain.setBackgroundColor(getResources().getColor(android.R.color.black));
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * The back key is consumed and returns true, so the default finish never runs. Exit is decided
	 * by whoever handles VideoPlayOnBackPressed; every other key goes to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isDown = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 监听返回键按下
			EventBus.getDefault().post(new Events.VideoPlayOnBackPressed(true));
		} else {
			isDown = super.onKeyDown(keyCode, event);
		}
		return isDown;
	}

	/** 选择一个Wi-Fi条目 */
	private void selectedWifiItem(ScanResult scanResult) {
		String selectedSSID = scanResult.SSID;
		// The selected SSID is saved as "last_connected_ssid" before any connect attempt, whether
		// or not it succeeds.
		PreferencesHelper.putStringValue(mApplication, "last_connected_ssid", selectedSSID);

		ConnectivityManager connectivity_manager = (ConnectivityManager) MainApplication.getApplication()
				.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connectivity_manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		String currentConnectedSSID = null;
		WifiManager wifiManager = (WifiManager) MainApplication.getApplication()
				.getSystemService(Context.WIFI_SERVICE);
		String ssid = wifiManager.getConnectionInfo().getSSID();
		if (!TextUtils.isEmpty(ssid))// 获取当前连接的wifi的ssid
		{
			// WifiManager returns the SSID in double quotes, so they are stripped before comparing
			// with the plain ScanResult SSID.
			currentConnectedSSID = ssid.replace("\"", "");
		}
		Dbug.i(tag, currentConnectedSSID + "==============" + selectedSSID + ", wifi.isConnected()=" + wifi.isConnected());
		if (!TextUtils.isEmpty(currentConnectedSSID) && currentConnectedSSID.equals(selectedSSID)
				&& wifi.isConnected()) // Wi-Fi已连接
		{
			Dbug.d(tag, "Wi-Fi is already connected:" + selectedSSID);
			EventBus.getDefault().post(new Events.CameraListItem(true, null, null));
		} else // Wi-Fi未连接
		{
			// Only a capabilities string containing "WPA" counts as needing a password here.
			if (scanResult.capabilities.contains("WPA")) // 需要密码
			{
				String selectedSSIDPwd = PreferencesHelper
						.getSharedPreferences(MainApplication.getApplication()).getString(selectedSSID, null);
				if (!TextUtils.isEmpty(selectedSSIDPwd)) {
					Dbug.w(tag, "currentSSID and currentPWD not empty.");

					EventBus.getDefault()
							.post(new Events.CameraListItem(false, selectedSSID, selectedSSIDPwd));
				} else {
					// 弹出密码输入Dialog
					InputPasswordDialog inputPasswordDialog = InputPasswordDialog.newInstance(selectedSSID);
					inputPasswordDialog.show(getFragmentManager(), "inputPasswordDialog");
					// The listener is attached after show. Its result takes the same EventBus path
					// as a saved password.
					inputPasswordDialog.setOnInputCompletionListener(new InputPasswordDialog.OnInputCompletionListener() {
						@Override
						public void onCompletion(String ssid, String password) {
							Dbug.w(tag, "onCompletion. ssid=" + ssid);

							EventBus.getDefault().post(new Events.CameraListItem(false, ssid, password));
						}
					});
				}
			} else // 无需密码
			{
				EventBus.getDefault().post(new Events.CameraListItem(false, selectedSSID, "0"));
			}
		}
	}

	/**
	 * A back press first closes an open drawer. Otherwise, with CameraPlayFragment shown, a status
	 * "0027" of "1" asks for confirmation, and any other value needs two presses within 1500 ms to
	 * release. Example: press at 0 s shows the toast; a press at 1.0 s releases; at 1.5 s the flag
	 * resets, so a press at 2 s shows the toast again.
	 */
	@Subscribe
	public void onEventMainThread(Events.CameraPlayBackPressMessage backPressMessage) {
		if (null != backPressMessage) {
			if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
				mDrawerLayout.closeDrawers();
			} else {
				BaseFragment f = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container);
				if (f instanceof CameraPlayFragment) {
					String recordState = CommandManager.getInstance().getDeviceStatus("0027");
					if ("1".equals(recordState)) { // 正在录像
						String message = getString(R.string.whether_stop_recording);
						// A new dialog is built on each press, and code 23 routes its buttons to
						// onNegativeClick and onPositiveClick.
						onBackDialog = NotifyDialog.newInstance(getString(R.string.dialog_tip), message,
								R.string.cancel, R.string.confirm, 23);
						onBackDialog.setCancelable(false);
						onBackDialog.setContent(message);
						if (!onBackDialog.isShowing()) {
							onBackDialog.show(getFragmentManager(), "on_back");
						}
					} else {
						if (mIsExit) {
							release();
						} else {
							showToast(R.string.press_again_to_exit);
							mIsExit = true;
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									mIsExit = false;
								}
							}, 1500);
						}
					}
				}
			}
		}
	}

	/**
	 * Both initSocket and connectDevice come from BaseActivity; a connected item skips the SSID
	 * and password entirely.
	 */
	@Subscribe
	public void onEventMainThread(Events.CameraListItem cameraListItem) {
		if (cameraListItem != null) {
			boolean isConnected = cameraListItem.isConnected();
			String ssid = cameraListItem.getSsid();
			String password = cameraListItem.getPassword();
			if (isConnected) // 已连接
			{
				initSocket();
			} else // 未连接
			{
				connectDevice(ssid, password);
			}
		}
	}

	/**
	 * Retries with the ScanResult stored on the application; nothing happens if none is stored.
	 */
	@Subscribe
	public void onEventMainThread(Events.AgainConnectWifiItem againConnectWifiItem) {
		ScanResult currentScanResult = MainApplication.getApplication().getScanResult();
		if (againConnectWifiItem != null && currentScanResult != null) {
			selectedWifiItem(currentScanResult);
		}

	}

	@Subscribe
	public void onEventMainThread(Events.NavigationViewShow navigationViewShow) {
		if (navigationViewShow != null) {
			if (navigationViewShow.getShow()) {
				mDrawerLayout.openDrawer(GravityCompat.START);
			} else {
				mDrawerLayout.closeDrawers();
			}
		}
	}

	/**
	 * On Android M and later, the first request sets the flag and opens system Wi-Fi settings
	 * instead of searching; onActivityResult then searches if the socket is inactive. Later
	 * requests, and older systems, search directly.
	 */
	@Subscribe
	public void onEventMainThread(Events.CameraWifiListShow showItem) {
		if (showItem != null) {
			if (showItem.getShowList()) {
				if (AppUtil.checkSdkVersionIsAndroidM()) {

					boolean hasShowed = PreferencesHelper.getBooleanValue(MainApplication
							.getApplication(), "has_android_m_dlg_show");
					Dbug.e(tag, "searchDevice() hasShowed " + hasShowed);
					if (hasShowed) {
						searchDevice();

					} else {
						PreferencesHelper.putBooleanValue(MainApplication.getApplication(),
								"has_android_m_dlg_show", true);
						Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
						startActivityForResult(i, REQ_SETTING_CODE);
					}

				} else {
					searchDevice();
				}

			}
		}
	}

	/**
	 * The device is disconnected first, then the download data is kept for ConnectOtherWifiState,
	 * which fires once the phone joins another network.
	 */
	@Subscribe
	public void onEventMainThread(Events.DisconnectDeviceMsg disconnectDeviceMsg) {
		if (disconnectDeviceMsg != null) {
			disconnectDevice();
			mDownLoadUrl = disconnectDeviceMsg.getDownLoadUrl();
			mFirmwareFileSize = disconnectDeviceMsg.getDownloadFileSize();
			mVersionName = disconnectDeviceMsg.getFirmwareVersionName();

		}
	}

	/**
	 * Posted by mfirmwareUploadReceiver on every connected network state. The Wi-Fi is checked
	 * again after 5000 ms so that a phone that rejoined the device network does not start the
	 * download.
	 */
	@Subscribe
	public void onEventMainThread(Events.ConnectOtherWifiState connectOtherWifiState) {
		if (connectOtherWifiState != null) {
			if (!AppUtil.checkIfSelfieDvWifi(this, false) && !TextUtils.isEmpty(mDownLoadUrl)
					&& !TextUtils.isEmpty(mVersionName)) {
				mHandler.postDelayed(new Runnable() {
					public void run() {
						if (!AppUtil.checkIfSelfieDvWifi(MainFunctionActivity.this, false)) {
							Intent intent = new Intent(MainFunctionActivity.this,
									DownloadService.class);
							intent.putExtra("address", mDownLoadUrl);
							intent.putExtra("apkSize", mFirmwareFileSize);
							intent.putExtra("version", mVersionName);
							intent.putExtra("download_style",
									"download_style_firmware");
							startService(intent);
							// AUTO_UPDATE makes the later DownloadFirmwareState take the
							// reconnect-and-upload branch instead of the confirmation dialog.
							firmwareUpdateType = FirmwareUpdateChecker.AUTO_UPDATE;

							if (null != downloadingFileDialog && !downloadingFileDialog.isShowing()) {
								downloadingFileDialog.show(getFragmentManager(),
										"downloadingFileDialog");
							}
						} else {
							Dbug.e(tag, "current wifi is SelfieDvWifi");
						}
					}
				}, 5000);
			}
		}
	}

	@Subscribe
	public void onEventMainThread(Events.ShowDownloadingDialog showDownloadingDialog) {
		if (showDownloadingDialog != null) {
			if (null != downloadingFileDialog && !downloadingFileDialog.isShowing()) {
				downloadingFileDialog.show(getFragmentManager(), "downloadingFileDialog");
			}
			// The update type from this event decides which branch DownloadFirmwareState takes.
			firmwareUpdateType = showDownloadingDialog.getUpdateTpye();
		}
	}

	/**
	 * The downloading dialog is dismissed even for a null event. The success flag and file are
	 * stored for the socket-success broadcast, which queues the upload. Manual updates ask for
	 * confirmation (code 65) on success. Automatic updates record the version and reconnect. A
	 * failed download's file is deleted in both cases, and any other firmwareUpdateType does
	 * nothing more.
	 */
	@Subscribe
	public void onEventMainThread(Events.DownloadFirmwareState downloadFirmwareState) {
		if (null != downloadingFileDialog && downloadingFileDialog.isShowing()) {
			downloadingFileDialog.dismiss();
		}
		if (downloadFirmwareState != null) {
			upgradeFileExist = downloadFirmwareState.getDownloadIfSuccess();
			mFirmwareFile = downloadFirmwareState.getDownloadFile();
			if (firmwareUpdateType == FirmwareUpdateChecker.MANUAL_UPDATE) {
				if (downloadFirmwareState.getDownloadIfSuccess()) {
					downloadFirmwareSuccessDialog = NotifyDialog.newInstance(getString(R.string.dialog_tip),
							getString(R.string.download_firmware_file_success), R.string.cancel,
							R.string.confirm, 65);
					if (null != downloadFirmwareSuccessDialog && !downloadFirmwareSuccessDialog.isShowing()) {
						downloadFirmwareSuccessDialog.show(getFragmentManager(),
								"downloadFirmwareSuccessDialog");
					}
				} else {
					File deleteFile = downloadFirmwareState.getDownloadFile();
					if (null != deleteFile && deleteFile.exists()) {
						AppUtil.deleteFile(deleteFile);
						Dbug.e(tag, "DownloadFirmwareState is fail, deleteFile  ");
					}
					showToast(R.string.download_firmware_file_failed);
					Dbug.e(tag, "DownloadFirmwareState is fail ");
				}
			} else if (firmwareUpdateType == FirmwareUpdateChecker.AUTO_UPDATE) {
				// The current device firmware version is copied under
				// "download_firmwork_file_version"; an empty default skips the write and only
				// logs.
				String currentFirmwareVersion = PreferencesHelper
						.getSharedPreferences(mApplication).getString(
								"service_device_firmware_version", "");
				if (!TextUtils.isEmpty(currentFirmwareVersion)) {

					PreferencesHelper.putStringValue(this,
							"download_firmwork_file_version",
							currentFirmwareVersion);

				} else {
					Dbug.e(tag, "DOWNLOAD_FIRMWORK_FILE_VERSION is null");
				}
				
				if (downloadFirmwareState.getDownloadIfSuccess()) {
					// Reconnecting leads to the socket-success broadcast, which, with
					// upgradeFileExist true, queues the upload of mFirmwareFile after 2000 ms.
					reconnectDevice();
					mFirmwareFile = downloadFirmwareState.getDownloadFile();
				} else {
					File deleteFile = downloadFirmwareState.getDownloadFile();
					if (null != deleteFile && deleteFile.exists()) {
						AppUtil.deleteFile(deleteFile);
						Dbug.e(tag, "DownloadFirmwareState is fail, deleteFile  ");
					}
					Dbug.e(tag, "DownloadFirmwareState is fail ");

				}
			}
		}
	}

	/**
	 * A failed APK download's file is deleted; a successful one is left for other code.
	 */
	@Subscribe
	public void onEventMainThread(Events.DownloadApkState downloadApkState) {
		if (null != downloadApkState) {
			if (null != downloadingFileDialog && downloadingFileDialog.isShowing()) {
				downloadingFileDialog.dismiss();
			}
			boolean downloadSuccess = downloadApkState.getDownloadIfSuccess();
			File downloadFile = downloadApkState.getDownloadFile();
			if (!downloadSuccess) { // 下载不成功的情况下，需要删除文件
				if (null != downloadFile && downloadFile.exists()) {
					if (downloadFile.delete()) {
						Dbug.e(tag, "DownloadApk File is delete success : " + downloadFile.getName());
					}
				}
			}
		}
	}

	/**
	 * 重新连接设备
	 */
	private void reconnectDevice() {
		// The password may be null while the SSID is set; only an empty SSID stops the reconnect.
		SharedPreferences sharedPreferences = PreferencesHelper
				.getSharedPreferences(MainApplication.getApplication());
		String currentSSID = sharedPreferences.getString("cur_dev_ssid", null);
		String currentPWD = sharedPreferences.getString("cur_dev_pwd", null);
		if (!TextUtils.isEmpty(currentSSID)) {
			HLog.d(tag, "newConnectDevice 0");
			newConnectDevice(currentSSID, currentPWD);

		} else {
			Dbug.e(tag, "DownloadFirmwareState currentSSID is null ");
		}
	}

	/**
	 * If the file exists, the upload message is queued with no delay, and removeMessages drops any
	 * pending upload with an older path.
	 */
	@Subscribe
	public void onEventMainThread(Events.FirmwareFileExist firmwareFileExist) {
		if (firmwareFileExist != null) {
			File firmwareFile = firmwareFileExist.getFirmwareFile();
			if (firmwareFile.exists()) {

				Message message = Message.obtain();
				Bundle bundle = new Bundle();
				bundle.putString("update_file", firmwareFile.getAbsolutePath());
				message.what = UPLOAD_FTP_FILE;
				message.setData(bundle);
				mHandler.removeMessages(UPLOAD_FTP_FILE);
				mHandler.sendMessageDelayed(message, 0);
			}
		}
	}

	/**
	 * Setting the flag before opening settings keeps onResume from showing the hint again when the
	 * user returns.
	 */
	@Override
	public void onConfirmClick(int requestCode) {
		super.onConfirmClick(requestCode);
		switch (requestCode) {
		case 66: // Android M
			if (null != androidMDialog && androidMDialog.isShowing()) {
				androidMDialog.dismiss();
			}
			PreferencesHelper.putBooleanValue(MainApplication.getApplication(),
					"has_android_m_dlg_show", true);
			Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
			startActivityForResult(i, REQ_SETTING_CODE);
			break;
		default:
			break;
		}
	}

	@Override
	public void onNegativeClick(int requestCode) {
		super.onNegativeClick(requestCode);
		switch (requestCode) {
		case 23: // onBack
			if (null != onBackDialog && onBackDialog.isShowing()) {
				onBackDialog.dismiss();
			}
			break;
		case 65:
			if (null != downloadFirmwareSuccessDialog && downloadFirmwareSuccessDialog.isShowing()) {
				downloadFirmwareSuccessDialog.dismiss();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * For code 23 the status is read again at click time, so the stop command "0015" is sent only
	 * if "0027" still reads "1". Code 65 searches for the device so the downloaded firmware can be
	 * uploaded after it connects.
	 */
	@Override
	public void onPositiveClick(int requestCode) {
		super.onPositiveClick(requestCode);
		switch (requestCode) {

		case 23: // onBack
			if (null != onBackDialog) {
				onBackDialog.dismiss();
			}
			String recordState = CommandManager.getInstance().getDeviceStatus("0027");
			Dbug.d(tag, "recordState:" + recordState);
			if ("1".equals(recordState)) { // 正在录像
				mCommandHub.sendCommand("1", "0015", "1");// 停止录像
			}
			break;
		case 65:
			if (null != downloadFirmwareSuccessDialog && downloadFirmwareSuccessDialog.isShowing()) {
				downloadFirmwareSuccessDialog.dismiss();
			}
			searchDevice();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Dbug.e(tag, "activityLife requestCode= " + requestCode + ", resultCode=" + resultCode);
		switch (requestCode) {
		case REQ_SETTING_CODE: // Android M
			boolean isSocketConnect = CommandHub.getInstance().isActive();
			if (!isSocketConnect) {
				searchDevice();
			}
			break;
		default:
			break;

		}

	}

	/**
	 * Matches installed packages in the order of sharePackageName, taking at most one match per
	 * name. Each match maps to share items, and one package adds two. Email, SMS and other are
	 * always appended, so the list never ends up empty. Example: two matched packages give two or
	 * three items plus three.
	 */
	private class LoadSocialItem extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			ArrayList<AppInfo> appInfos = AppUtil.getAppInfo(MainFunctionActivity.this);
			for (int i = 0; i < sharePackageName.length; i++) {
				for (int j = 0; j < appInfos.size(); j++) {
					if (sharePackageName[i].equals(appInfos.get(j).packageName)) {
						selectAppInfos.add(appInfos.get(j));
						break;
					}
				}
			}

			if (null != selectAppInfos && selectAppInfos.size() > 0) {
				for (int i = 0; i < selectAppInfos.size(); i++) {
					String tempPackageName = selectAppInfos.get(i).packageName;
					if (tempPackageName.equals("com.tencent.mobileqq")) {
						ShareAppItem shareItem = new ShareAppItem(R.drawable.share_to_qq_selector,
								getString(R.string.qq_friend), "com.tencent.mobileqq");
						mShareAppList.add(shareItem);
					} else if (tempPackageName.equals("com.qzone")) {
						ShareAppItem shareItem = new ShareAppItem(R.drawable.share_to_qzone_selector,
								getString(R.string.qq_zone), "com.qzone");
						mShareAppList.add(shareItem);
					} else if (tempPackageName.equals("com.tencent.mm")) {
						ShareAppItem shareItemWX = new ShareAppItem(
								R.drawable.share_to_weixin_selector,
								getString(R.string.wx_friend), "com.tencent.mm");
						mShareAppList.add(shareItemWX);
						ShareAppItem shareItemWXCircle = new ShareAppItem(
								R.drawable.share_to_weixincircle_selector,
								getString(R.string.wechat_moments), "com.tencent.mm.circle");
						mShareAppList.add(shareItemWXCircle);
					} else if (tempPackageName.equals("com.sina.weibo")) {
						ShareAppItem shareItem = new ShareAppItem(R.drawable.share_to_weibo_selector,
								getString(R.string.sina_weibo), "com.sina.weibo");
						mShareAppList.add(shareItem);
					} else if (tempPackageName.equals("com.facebook.katana")) {
						ShareAppItem shareItem = new ShareAppItem(R.drawable.share_to_facebook_selector,
								"Facebook", "com.facebook.katana");
						mShareAppList.add(shareItem);
					} else if (tempPackageName.equals("com.twitter.android")) {
						ShareAppItem shareItem = new ShareAppItem(R.drawable.share_to_twitter_selector,
								"Twitter", "com.twitter.android");
						mShareAppList.add(shareItem);
					} else if (tempPackageName.equals("com.pinterest")) {
						ShareAppItem shareItem = new ShareAppItem(
								R.drawable.share_to_pinterest_selector, "Pinterest", "com.pinterest");
						mShareAppList.add(shareItem);
					} else if (tempPackageName.equals("com.instagram.android")) {
						ShareAppItem shareItem = new ShareAppItem(
								R.drawable.share_to_instagram_selector, "Instagram",
								"com.instagram.android");
						mShareAppList.add(shareItem);
					}
				}
			}
			ShareAppItem shareItemEmail = new ShareAppItem(R.drawable.share_to_email_selector,
					getString(R.string.system_email), "com.android.email");
			mShareAppList.add(shareItemEmail);
			ShareAppItem shareItemSms = new ShareAppItem(R.drawable.share_to_sms_selector,
					getString(R.string.system_sms), "com.android.sms");
			mShareAppList.add(shareItemSms);
			ShareAppItem shareItemOther = new ShareAppItem(R.drawable.share_other_app_selector,
					getString(R.string.share_to_other), "com.android.other");
			mShareAppList.add(shareItemOther);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			HLog.e("APPList", "  " + mShareAppList.size());
			// The size check always passes because three system items are always added.
			if (null != mShareAppList && mShareAppList.size() > 0) {
				MainApplication.getApplication().setShareAppList(mShareAppList);
			}
		}
	}

	/**
	 * A connect-other-device broadcast arms isNeedCompareVersion and clears the product type. The
	 * next socket-success broadcast, if the activity is not stopped, disarms it and runs
	 * compareVersionInfo after 3000 ms, storing the result as the allow-use flag.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			switch (action) {
			case "com.jieli.stream.player_connect_other_device": // 连接的不是车机

				Dbug.w(tag, "ACTION_CONNECT_OTHER_DEVICE");
				isNeedCompareVersion = true;
				mApplication.setCurrentProductType("");
				break;
			case "com.jieli.stream.player_init_ctp_socket_success":// 初始化Socket连接成功
				if (isNeedCompareVersion && !getActivityStopState()) {
					isNeedCompareVersion = false;
					Dbug.w(tag,
							"ACTION_INIT_CTP_SOCKET_SUCCESS compareVersionInfo ...");
					mHandler.postDelayed(new Runnable() {
						public void run() {
							boolean isAllowUse = AppUtil.compareVersionInfo(MainFunctionActivity.this,
									mApplication, mHandler);
							mApplication.setIsAllowUse(isAllowUse);
						}
					}, 3000);
				}
				break;
			}
		}
	};

	/**
	 * Overwritten together with mDownLoadUrl by DisconnectDeviceMsg, and passed to DownloadService
	 * as "apkSize".
	 */
	private float mFirmwareFileSize = 1.2F;
	/**
	 * Stays 0 until set to FirmwareUpdateChecker.MANUAL_UPDATE or AUTO_UPDATE; other values make
	 * DownloadFirmwareState only store the result.
	 */
	private int firmwareUpdateType = 0;
	/**
	 * Cleared when an upload starts, so a later socket-success broadcast does not queue the same
	 * file again.
	 */
	private boolean upgradeFileExist = false;//升级文件是否下载完成

	/**
	 * Network-state broadcasts become ConnectOtherWifiState events. The allow-upgrade broadcast
	 * either starts the FTP upload or shows why it failed, and the socket-success broadcast queues
	 * the upload of a downloaded file.
	 */
	private BroadcastReceiver mfirmwareUploadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			switch (action) {
			case WifiManager.NETWORK_STATE_CHANGED_ACTION: // 连上其他网络后下载固件
				NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				// Any connected network posts the event; the handler decides whether it is the
				// device network.
				if (null != networkInfo && networkInfo.isConnected()) {
					EventBus.getDefault().post(new Events.ConnectOtherWifiState());
				}
				break;
			case "com.jieli.stream.player_allow_firmware_upgrade":
				final StateInfo mStateInfo = (StateInfo) intent.getSerializableExtra("sdcard_state"); // 固件升级
				Dbug.e(tag, "mStateInfo ==> " + mStateInfo.getParam()[0]);
				if ("0".equals(mStateInfo.getParam()[0])) {
					// The file name is the part after the last "/": "/a/b/update.bin" gives
					// "update.bin". With no slash, lastIndexOf returns -1 and the whole path is
					// used.
					String filename = updateFilePath.substring(updateFilePath.lastIndexOf("/") + 1);
					upgradeFileExist = false;
					Dbug.e(tag, "filename ==> " + filename);
					// 将固件升级文件上传
					FTPLoginInfo ftpLoginInfo = new FTPLoginInfo(IConstant.DEVICE_IP, 21, "FTPX",
							"FTP_PASSWORD_PLACEHOLDER");
					// The upload goes to IConstant.DEVICE_IP on port 21. An empty updateFilePath
					// gives an empty name, so nothing is uploaded.
					if (null != mWorkHandlerThread && !TextUtils.isEmpty(filename)) {
						Dbug.e(tag, "mWorkHandlerThread ==> tryToUploadFile");
						if (!TextUtils.isEmpty(updateFilePath)) {
							// The UI handler is set again so that the upload result lands in
							// mHandler as message 260.
							mWorkHandlerThread.setUIHandler(mHandler);
							mWorkHandlerThread.tryToUploadFile(updateFilePath, filename, ftpLoginInfo);
						}
					}

				} else {
					// The failure handling is queued on mHandler. No failure is shown while device
					// status "0027" reads "1".
					mHandler.post(new Runnable() {
						public void run() {
							String recordState = CommandManager.getInstance().getDeviceStatus("0027");
							if ("1".equals(recordState)) { // 正在录像，
								Dbug.e(tag, "recordErrorDialog");
							} else {
								if (null != upgradingDialog) {
									upgradingDialog.dismiss();
								}
								String[] param = mStateInfo.getParam();
								if (null != param && param.length >= 0) {

									// Parameters equal to "-1" are dropped and the rest are
									// joined: {"-1","E2"} gives "E2" after the failure text, while
									// all "-1" gives the plain failure toast.
									StringBuilder errorBuilder = new StringBuilder();
									for (String errorMsg : param) {
										if (!errorMsg.equals("-1")) {
											errorBuilder.append(errorMsg);
										}
									}
									if (!TextUtils.isEmpty(errorBuilder.toString())) {
										String failedStr = getString(R.string.update_firmware_apk_failed) + "\n"
												+ errorBuilder.toString();
										showToastLong(failedStr);
										Dbug.e(tag, "update failed reason : " + errorBuilder.toString());
									} else {
										showToast(R.string.update_firmware_apk_failed);
									}
								} else {
									showToast(R.string.update_firmware_apk_failed);
								}
							}
						}
					});
				}
				break;
			case "com.jieli.stream.player_init_ctp_socket_success":
				if (upgradeFileExist == true) {
					if (null != mFirmwareFile && !TextUtils.isEmpty(mFirmwareFile.getAbsolutePath())) {
						Dbug.e(tag, "mFirmwareFile:" + mFirmwareFile.getAbsolutePath());
						Message message = Message.obtain();
						Bundle bundle = new Bundle();
						bundle.putString("update_file", mFirmwareFile.getAbsolutePath());
						message.what = UPLOAD_FTP_FILE;
						message.setData(bundle);
						mHandler.removeMessages(UPLOAD_FTP_FILE);
						// A 2000 ms delay follows the socket coming up, and removeMessages keeps
						// only one pending upload.
						mHandler.sendMessageDelayed(message, 2000);
					} else {
						Dbug.e(tag, "mFirmwareFile is null ");
					}
				}
				break;

			}
		}
	};
	/**
	 * The order here sets the order of matched items in the share list.
	 */
	private String[] sharePackageName = { "com.tencent.mobileqq", "com.qzone", "com.tencent.mm",
			"com.sina.weibo", "com.facebook.katana", "com.twitter.android", "com.pinterest",
			"com.instagram.android" };
	/**
	 * Filled in doInBackground, one entry at most per package name.
	 */
	private ArrayList<AppInfo> selectAppInfos = new ArrayList<AppInfo>();
	private List<ShareAppItem> mShareAppList = new ArrayList<ShareAppItem>();
	/**
	 * Armed by the first back press and cleared 1500 ms later; a second press while it is set
	 * calls release.
	 */
	private boolean mIsExit = false;
}
