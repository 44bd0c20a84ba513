/*
 * Maps the active connection that ConnectivityManager reports to one of three int codes.
 */
package com.renvebex.selfiedv.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

	public static final int NETWORK_NONE = 0;
	public static final int NETWORK_WIFI = 1;
	public static final int NETWORK_MOBILE = 2;

	/**
	 * Type of the active network: NETWORK_WIFI, NETWORK_MOBILE or NETWORK_NONE.
	 */
	public static int checkNetWorkType(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// No active network, or one that is not yet connected, reports none.
		if (networkInfo == null || !networkInfo.isConnected()) {
			return NETWORK_NONE;
		}
		if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			return NETWORK_WIFI;
		}
		if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			return NETWORK_MOBILE;
		}
		// Any other connected type, such as Ethernet, also reports none, the same as having no
		// network.
		return NETWORK_NONE;
	}
}
