package com.renvebex.selfiedv.tool;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

public class WifiHelper {

	private static WifiHelper instance = null;

	private final WifiManager mWifiManager;

	private WifiHelper(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public synchronized static WifiHelper getInstance(Context context) {
		if (instance == null) {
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
}
