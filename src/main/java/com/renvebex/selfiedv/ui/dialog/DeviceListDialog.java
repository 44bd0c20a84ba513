/*
 * Lets the user pick a camera Wi-Fi network from a dialog and reports the choice through
 * OnItemClickListener. refreshList only asks WifiHelper to start a scan. The results arrive
 * through the SCAN_RESULTS_AVAILABLE_ACTION receiver registered in onActivityCreated, and
 * refreshList2 fills the list with what WifiHelper returns for "wifi_camera_". No results trigger
 * a limited number of delayed rescans through scanWifiTask on mHandler; one result is connected
 * automatically, and several wait for a tap. connectWifiScanResult turns the chosen network into a
 * listener call and asks for a password through InputPasswordDialog when none is saved.
 */
package com.renvebex.selfiedv.ui.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvebex.selfiedv.MainApplication;
import com.renvebex.selfiedv.R;
import com.renvebex.selfiedv.base.BaseDialogFragment;
import com.renvebex.selfiedv.tool.WifiHelper;
import com.renvebex.selfiedv.util.Dbug;
import com.renvebex.selfiedv.util.IAction;
import com.renvebex.selfiedv.util.IConstant;
import com.renvebex.selfiedv.util.PreferencesHelper;

import java.util.List;

public class DeviceListDialog extends BaseDialogFragment implements IConstant, IAction {
	final private String tag = this.getClass().getSimpleName();

	/**
	 * Kept from onAttach so onDestroy can unregister the receiver from the same activity it was
	 * registered on.
	 */
	private Activity mActivity;

	private DeviceAdapter mAdapter;

	private ListView mListView;
	private OnItemClickListener mOnItemClickListener;
	private ImageView ivRefreshWaitingCircle;
	private RelativeLayout rlRefreshWaiting;
	private TextView tvWifiListTips, tvTipsNoWifi;
	/**
	 * Built when the fragment is created, so scanWifiTask and the delayed auto-connect run on that
	 * thread's looper and may touch views.
	 */
	private final Handler mHandler = new Handler();
	private BroadcastReceiver mReceiver;
	/**
	 * A refresh tap shows the waiting spinner and starts a scanWifiTask countdown; the real scan
	 * begins only when the countdown ends.
	 */
	private View.OnClickListener onBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.refresh_button:
				startRefreshAnimation();
				tvWifiListTips.setText(getResources().getString(R.string.searching_wifi));
				mHandler.post(scanWifiTask);
				break;
			case R.id.imgbtn_exit_action:
				DeviceListDialog.this.dismiss();
				break;
			}
		}
	};
	
	/**
	 * SCAN_TIME is the number of one-second ticks before a scan starts. RESCAN_TIME caps how many
	 * automatic rescans follow empty results.
	 */
	private final int SCAN_TIME = 3;
	private final int RESCAN_TIME = 3;
	/**
	 * mTime counts ticks in the current countdown. mResearchTime counts automatic rescans and is
	 * reset only when they give up.
	 */
	private int mTime = 0;
	private int mResearchTime = 0;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A full-screen translucent theme with no title; the real window size is set later in
		// onActivityCreated.
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		setCancelable(true);
	}

	@Override
	public @Nullable View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Dbug.d(tag, "------onCreateView--------:");
		View view = inflater.inflate(R.layout.device_list_dialog_tips, container, false);
		mListView = (ListView) view.findViewById(android.R.id.list);
		ImageButton imgBtnExit = (ImageButton) view.findViewById(R.id.imgbtn_exit_action);
		imgBtnExit.setOnClickListener(onBtnClickListener);
		TextView refreshButton = (TextView) view.findViewById(R.id.refresh_button);
		refreshButton.setOnClickListener(onBtnClickListener);

		tvWifiListTips = (TextView) view.findViewById(R.id.tv_wifi_list_tips);
		tvTipsNoWifi = (TextView) view.findViewById(R.id.tv_tips_no_wifi);
		rlRefreshWaiting = (RelativeLayout) view.findViewById(R.id.rl_refresh_waiting);
		ivRefreshWaitingCircle = (ImageView) view.findViewById(R.id.iv_refresh_waiting_circle);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ScanResult scanResult = mAdapter.getItem(position);
				Log.d(tag, "DeviceListDialog OnItemClick");
				connectWifiScanResult(scanResult);
			}
		});
		return view;
	}

	/**
	 * Stores the result on the application, then checks four cases in order. Already connected to
	 * this SSID gives onItemClick(true, null, null); capabilities without "WPA" give pwd "0"; a
	 * password saved under the SSID gives that password; otherwise InputPasswordDialog asks for
	 * one. Each path dismisses this dialog, the last one only after the password is entered.
	 */
	private void connectWifiScanResult(ScanResult scanResult) {
		MainApplication.getApplication().setScanResult(scanResult);
		final String selectedSSID = scanResult.SSID;
		String currentSSID;

		ConnectivityManager connectivityManager = (ConnectivityManager) MainApplication.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		WifiManager wifiMgr = (WifiManager) MainApplication.getApplication().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		String wifiId = wifiInfo.getSSID();
		if (!TextUtils.isEmpty(wifiId)) {
			// WifiInfo.getSSID wraps a readable name in double quotes, while ScanResult.SSID has
			// none. For example, "\"wifi_camera_01\"" becomes wifi_camera_01 before the comparison
			// below.
			currentSSID = wifiId.replace("\"", "");
		} else {
			currentSSID = null;
		}
		Dbug.i(tag, currentSSID+ "=============="+ selectedSSID + ", wifi.isConnected()=" + wifiNetworkInfo.isConnected());
		// A matching SSID is not enough: the Wi-Fi network must also report connected, not just be
		// associating.
		if (!TextUtils.isEmpty(currentSSID) && currentSSID.equals(selectedSSID) && wifiNetworkInfo.isConnected() ) {
			dismiss();
			Dbug.d("MainFunctionActivity", "Wi-Fi is already connected:"+selectedSSID);
			if (null != mOnItemClickListener) {
				mOnItemClickListener.onItemClick(true, null, null);
			}
		} else {
			// A capabilities string such as "[WPA2-PSK-CCMP][ESS]" takes the password path, and
			// "[ESS]" is treated as open.
			if (!scanResult.capabilities.contains("WPA") ) {
				dismiss();
				if (null != mOnItemClickListener) {
					Dbug.d("MainFunctionActivity", "No need password, " + scanResult.capabilities);
					mOnItemClickListener.onItemClick(false, selectedSSID, "0");
				}
			} else {
				// Saved passwords are looked up in shared preferences with the SSID itself as the
				// key; null means none is saved.
				String selectedSSIDPwd = PreferencesHelper.getSharedPreferences(MainApplication.getApplication()).getString(selectedSSID, null);
				
				if (!TextUtils.isEmpty(selectedSSIDPwd)) {
					dismiss();
					Dbug.w("MainFunctionActivity", "currentSSID and currentPWD not empty.");
					if (null != mOnItemClickListener) {
						mOnItemClickListener.onItemClick(false, selectedSSID, selectedSSIDPwd);
					}
				} else {
					InputPasswordDialog inputPasswordDialog = InputPasswordDialog.newInstance(selectedSSID);
					inputPasswordDialog.show(getFragmentManager(), "inputPasswordDialog");
					inputPasswordDialog.setOnInputCompletionListener(new InputPasswordDialog.OnInputCompletionListener() {
						@Override
						public void onCompletion(String ssid, String pwd) {
							dismiss();
							Dbug.w("MainFunctionActivity", "onCompletion. ssid=" + ssid);
							if (null != mOnItemClickListener) {
								mOnItemClickListener.onItemClick(false, ssid, pwd);
							}
						}
					});
				}
			}
		}
	}
	
	/*
	 * Waits SCAN_TIME seconds, then stops the animation and scans again.
	 */
	private Runnable scanWifiTask = new Runnable() {
		@Override
		public void run() {
			// Each tick reposts itself after one second while mTime counts 0→1→2→3. The scan
			// therefore starts about three seconds after the first post, and mTime goes back to 0
			// for the next countdown.
			if (mTime >= SCAN_TIME) {
				mTime = 0;
				// Repeated refresh taps start extra chains that all advance the shared mTime;
				// removing pending posts ends them together.
				mHandler.removeCallbacks(scanWifiTask);
				stopRefreshAnimation();
				refreshList();
			} else {
				mTime++;
				mHandler.postDelayed(scanWifiTask, 1000);
			}
		}
	};

	private void startRefreshAnimation() {
		if (rlRefreshWaiting.getVisibility() != View.VISIBLE) {
			rlRefreshWaiting.setVisibility(View.VISIBLE);
		}
		if (mListView.getVisibility() == View.VISIBLE) {
			mListView.setVisibility(View.GONE);
		}
		tvTipsNoWifi.setVisibility(View.GONE);
		// The waiting image's background must be an AnimationDrawable, or this cast throws.
		AnimationDrawable animationDrawable = (AnimationDrawable) ivRefreshWaitingCircle.getBackground();
		animationDrawable.start();
	}

	private void stopRefreshAnimation() {
		rlRefreshWaiting.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
		tvTipsNoWifi.setVisibility(View.GONE);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The 100×150 px default stays only when the orientation is neither landscape nor
		// portrait. In landscape with a 1080 px high screen, the window is 864×810; in portrait
		// with a 1080 px wide screen, it is 900×810.
		WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
		params.width = 100;
		params.height = 150;
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			params.width = displayMetrics.heightPixels * 4 / 5;
			params.height = displayMetrics.heightPixels * 3 / 4;
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			params.width = displayMetrics.widthPixels * 5 / 6;
			params.height = displayMetrics.widthPixels * 3 / 4;
		}
		params.gravity = Gravity.CENTER;
		getDialog().getWindow().setAttributes(params);

		// Every scan-results broadcast, from this dialog's scans or any other, runs refreshList2
		// until onDestroy unregisters the receiver.
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
					refreshList2();
				}
			}
		};
		getActivity().registerReceiver(mReceiver, mFilter);
		// The adapter is attached before the first scan starts, so refreshList2 always has one to
		// fill.
		mAdapter = new DeviceAdapter(getActivity());
		mListView.setAdapter(mAdapter);
		refreshList();

	}

	/**
	 * Passes 0 as the row resource because getView inflates its own row layout; each row shows
	 * only the network's SSID.
	 */
	private class DeviceAdapter extends ArrayAdapter<ScanResult> {
		private final LayoutInflater mLayoutInflater;
		private ViewHolder mViewHolder;

		public DeviceAdapter(Context context) {
			super(context, 0);
			mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows keep their ViewHolder in the view tag, so findViewById runs once per
			// row view rather than once per bind.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.device_list_item2, parent, false);
				mViewHolder = new ViewHolder();
				mViewHolder.textView = (TextView) convertView.findViewById(R.id.text);
				convertView.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
			}
			ScanResult scanResult = getItem(position);

			String ssidStr = scanResult.SSID.toString();
			mViewHolder.textView.setText(ssidStr);
			return convertView;
		}

		private class ViewHolder {
			private TextView textView;
		}
	}

	/**
	 * Only starts a scan; the list changes later, when the results broadcast reaches refreshList2.
	 */
	private void refreshList() {
		Log.d(tag, "refreshList()");
		WifiHelper wifiHelper = WifiHelper.getInstance(MainApplication.getApplication());
		wifiHelper.scanAvailavleWifi();
	}
	

	/**
	 * Rebuilds the list from the latest scan and chooses the next step. Wi-Fi off shows the
	 * disabled tips. No results start another countdown unless the rescan limit is reached.
	 * Exactly one result is connected automatically, and two or more are left for the user to
	 * pick.
	 */
	private void refreshList2() {
		Log.d(tag, "refreshList2()");
		WifiHelper wifiHelper = WifiHelper.getInstance(MainApplication.getApplication());
		boolean isWifiOpen = wifiHelper.isWifiOpen();
		
		List<ScanResult> scanResults = WifiHelper.getInstance(MainApplication.getApplication()).getAvailavleSSIDList(
				"wifi_camera_");

		// The adapter is cleared every time, so networks from earlier scans disappear; with Wi-Fi
		// off it stays empty.
		mAdapter.clear();
		if (isWifiOpen) {
			mAdapter.addAll(scanResults);
		}
		mAdapter.notifyDataSetChanged();
		if (!isWifiOpen) {
			tvTipsNoWifi.setVisibility(View.VISIBLE);
			tvTipsNoWifi.setText(getResources().getString(R.string.wifi_is_disable));
			tvWifiListTips.setText(getResources().getString(R.string.wifi_is_disable));
			mListView.setVisibility(View.GONE);
		} else if (scanResults.size() == 0) {
			// With RESCAN_TIME 3, three empty results in a row each start another countdown. The
			// fourth shows "can not find camera" and resets the counter.
			if (mResearchTime < RESCAN_TIME) {
				tvWifiListTips.setText(getResources().getString(R.string.searching_wifi));
				mResearchTime++;
				startRefreshAnimation();
				mHandler.post(scanWifiTask);
			} else {
				mResearchTime = 0;
				mHandler.removeCallbacks(scanWifiTask);

				tvTipsNoWifi.setVisibility(View.VISIBLE);
				tvTipsNoWifi.setText(getResources().getString(R.string.tips_connect_dv_wifi_camera));
				tvWifiListTips.setText(getResources().getString(R.string.can_not_find_camera));
				mListView.setVisibility(View.GONE);
			}

		} else if (scanResults.size() == 1) {
			// A single camera network is connected 1.5 s later without a tap.
			Dbug.d("MainFunctionActivity", "refreshList2() connectWifiScanResult");
			final String selectedSSID = scanResults.get(0).SSID;
			final ScanResult scanResultFirst = scanResults.get(0);
			// Skipped when the SSID is empty or the fragment is no longer attached to an activity.
			if (!TextUtils.isEmpty(selectedSSID) && getActivity() != null) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// A later scan does not stack a second password prompt on an open one.
						if (getFragmentManager().findFragmentByTag("inputPasswordDialog") == null) {
							connectWifiScanResult(scanResultFirst);
						}
					}
				}, 1500);
			} 
		} else {
			// Two or more networks: the list stays visible and waits for a tap.
			tvWifiListTips.setText(getResources().getString(R.string.can_connect_wifi_list));
			tvTipsNoWifi.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDestroy() {
		// Dropping every pending post stops a running countdown or auto-connect from touching
		// views after the fragment is destroyed.
		mHandler.removeCallbacksAndMessages(null);
		mActivity.unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	/**
	 * Called when a device Wi-Fi has been chosen from the list.
	 */
	public interface OnItemClickListener { // pwd="0" is no need password
		/**
		 * When isConnected is true, ssid and pwd are null. Otherwise ssid is the chosen network
		 * and pwd is its saved or typed password.
		 */
		void onItemClick(boolean isConnected, String ssid, String pwd);
	}

}
