package com.renvebex.selfiedv.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.renvebex.selfiedv.MainApplication;
import com.renvebex.selfiedv.ui.dialog.DeviceListDialog;
import com.renvebex.selfiedv.ui.dialog.NotifyDialog;

/**
 * Does not register with EventBus and does not call setContentView: subclasses do both.
 */
public class BaseActivity extends FragmentActivity implements NotifyDialog.OnConfirmClickListener,
		NotifyDialog.OnNegativeClickListener, NotifyDialog.OnPositiveClickListener {

	protected MainApplication mApplication;
	private boolean isActivityStop = false;
	private DeviceListDialog mDeviceListDialog;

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

	public void release() {
		finish();
	}

	public void sendCommandToService(int cmd) {
	}

	public void initSocket() {
	}

	public void connectDevice(String ssid, String pwd) {
	}

	public void disconnectDevice() {
	}

	public void newConnectDevice(String ssid, String pwd) {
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
