package com.renvebex.selfiedv.base;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.jieli.lib.stream.tools.CommandHub;
import com.renvebex.selfiedv.MainApplication;
import com.renvebex.selfiedv.tool.CommandService;
import com.renvebex.selfiedv.tool.WifiHelper;
import com.renvebex.selfiedv.ui.dialog.DeviceListDialog;
import com.renvebex.selfiedv.ui.dialog.NotifyDialog;
import com.renvebex.selfiedv.util.AppUtil;
import com.renvebex.selfiedv.util.PreferencesHelper;

/**
 * Does not register with EventBus and does not call setContentView: subclasses do both.
 */
public class BaseActivity extends FragmentActivity implements NotifyDialog.OnConfirmClickListener,
		NotifyDialog.OnNegativeClickListener, NotifyDialog.OnPositiveClickListener {

	protected MainApplication mApplication;
	private boolean isActivityStop = false;
	private DeviceListDialog mDeviceListDialog;
	// waits for the network connectDevice joins
	private final Handler mHandler = new Handler();
	private static final long JOIN_TIMEOUT_MS = 15000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApplication = MainApplication.getApplication();
	}

	@Override
	protected void onStart() {
		super.onStart();
		isActivityStop = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		isActivityStop = true;
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * true between onStop and the next onStart.
	 */
	public boolean getActivityStopState() {
		return isActivityStop;
	}

	public void showToast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	public void showToastLong(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	public void changeFragment(int containerId, Fragment fragment) {
		getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commit();
	}

	/**
	 * Shows the camera Wi-Fi list; the chosen network is opened with initSocket (already joined)
	 * or connectDevice.
	 */
	public void searchDevice() {
		if (mDeviceListDialog != null && mDeviceListDialog.isShowing()) {
			return;
		}
		mDeviceListDialog = new DeviceListDialog();
		mDeviceListDialog.setOnItemClickListener(new DeviceListDialog.OnItemClickListener() {
			@Override
			public void onItemClick(boolean isConnected, String ssid, String pwd) {
				if (isConnected) {
					initSocket();
				} else {
					connectDevice(ssid, pwd);
				}
			}
		});
		mDeviceListDialog.show(getFragmentManager(), "deviceListDialog");
	}

	/**
	 * Closes the command channel and finishes.
	 */
	public void release() {
		CommandHub.getInstance().close();
		stopService(new Intent(this, CommandService.class));
		finish();
	}

	/**
	 * Hands cmd to CommandService: 1 opens the command channel.
	 */
	public void sendCommandToService(int cmd) {
		Intent intent = new Intent(this, CommandService.class);
		intent.putExtra(CommandService.EXTRA_COMMAND, cmd);
		startService(intent);
	}

	/**
	 * Opens the command channel; the phone is on the camera Wi-Fi.
	 */
	public void initSocket() {
		sendCommandToService(1);
	}

	/**
	 * Joins the camera Wi-Fi (pwd "0": an open network) and, once the phone is on it, remembers
	 * it and opens the command channel. When it does not come up in time (e.g. a wrong
	 * password) the live view shows it has no connection.
	 */
	public void connectDevice(final String ssid, final String pwd) {
		mHandler.removeCallbacksAndMessages(null);
		WifiHelper.getInstance(this).connect(ssid, pwd);
		final long until = SystemClock.uptimeMillis() + JOIN_TIMEOUT_MS;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				NetworkInfo wifi = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (ssid.equals(AppUtil.getCurrentWifiSSID(BaseActivity.this)) && wifi != null && wifi.isConnected()) {
					PreferencesHelper.putStringValue(mApplication, "cur_dev_ssid", ssid);
					PreferencesHelper.putStringValue(mApplication, "cur_dev_pwd", pwd);
					PreferencesHelper.putStringValue(mApplication, ssid, pwd);
					initSocket();
				} else if (SystemClock.uptimeMillis() < until) {
					mHandler.postDelayed(this, 500);
				} else {
					Intent intent = new Intent("com.jieli.stream.player_device_connection_error");
					intent.putExtra("device_connection_error", 1);
					sendBroadcast(intent);
				}
			}
		});
	}

	/**
	 * Closes the command channel and leaves the camera Wi-Fi.
	 */
	public void disconnectDevice() {
		CommandHub.getInstance().close();
		WifiHelper.getInstance(this).disconnect();
	}

	/**
	 * Joins the camera Wi-Fi again with a new command channel.
	 */
	public void newConnectDevice(String ssid, String pwd) {
		CommandHub.getInstance().close();
		connectDevice(ssid, pwd);
	}

	@Override
	public void onConfirmClick(int requestCode) {
	}

	@Override
	public void onNegativeClick(int requestCode) {
	}

	@Override
	public void onPositiveClick(int requestCode) {
	}
}
