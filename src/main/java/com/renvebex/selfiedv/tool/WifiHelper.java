package com.renvebex.selfiedv.tool;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

public class WifiHelper {

	private static WifiHelper instance = null;

	private final Context mContext;
	private final WifiManager mWifiManager;

	private WifiHelper(Context context) {
		mContext = context.getApplicationContext();
		mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * One helper per application context.
	 */
	public synchronized static WifiHelper getInstance(Context context) {
		if (instance == null || instance.mContext != context.getApplicationContext()) {
			instance = new WifiHelper(context);
		}
		return instance;
	}

	/**
	 * Starts a scan; the results come with SCAN_RESULTS_AVAILABLE_ACTION.
	 */
	public void scanAvailavleWifi() {
		mWifiManager.startScan();
	}

	public boolean isWifiOpen() {
		return mWifiManager.isWifiEnabled();
	}

	/**
	 * The last scan results whose SSID starts with prefix.
	 */
	public List<ScanResult> getAvailavleSSIDList(String prefix) {
		List<ScanResult> list = new ArrayList<ScanResult>();
		for (ScanResult scanResult : mWifiManager.getScanResults()) {
			if (scanResult.SSID != null && scanResult.SSID.startsWith(prefix)) {
				list.add(scanResult);
			}
		}
		return list;
	}

	/**
	 * Asks the system to join the network; pwd "0" means an open one. The phone is on it once
	 * the system reports it connected.
	 */
	public boolean connect(String ssid, String pwd) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"" + ssid + "\"";
		if ("0".equals(pwd)) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else {
			config.preSharedKey = "\"" + pwd + "\"";
		}
		int netId = mWifiManager.addNetwork(config);
		return netId != -1 && mWifiManager.enableNetwork(netId, true);
	}

	/**
	 * Leaves the current network.
	 */
	public void disconnect() {
		mWifiManager.disableNetwork(mWifiManager.getConnectionInfo().getNetworkId());
	}
}
