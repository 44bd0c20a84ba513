/*
 * Reads and writes single keys in the app's private preferences, fetching the file on each call.
 * Writes go through apply(), which updates memory at once and saves to disk in the background.
 */
package com.renvebex.selfiedv.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.renvebex.selfiedv.beans.PtpConstant;

/**
 * Every key lives in the one preferences file PtpConstant.P2P_SP_NAME.
 */
public class PreferencesHelper {

	public static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(PtpConstant.P2P_SP_NAME, Context.MODE_PRIVATE);
	}

	public static void putStringValue(Context context, String key, String value) {
		getSharedPreferences(context).edit().putString(key, value).apply();
	}

	public static boolean getBooleanValue(Context context, String key) {
		// A key that was never written reads as false.
		return getSharedPreferences(context).getBoolean(key, false);
	}

	public static void putBooleanValue(Context context, String key, boolean value) {
		getSharedPreferences(context).edit().putBoolean(key, value).apply();
	}

	public static void remove(Context context, String key) {
		getSharedPreferences(context).edit().remove(key).apply();
	}
}
