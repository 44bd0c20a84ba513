/*
 * Shows short toasts centred on the screen, from either a string or a string resource id, and
 * measures feedback text.
 */
package com.renvebex.common.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class Utils {

	public static void showCenterToastByStr(Context context, String str) {
		Toast toast = Toast.makeText(context, str, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public static void showCenterToastById(Context context, int resId) {
		Toast toast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Counted in characters, like the 200 limit checked on submit.
	 */
	public static int lengthOfFeedBackStr(String str) {
		// Counts UTF-16 chars, so a surrogate pair counts as 2. A null string throws
		// NullPointerException.
		return str.length();
	}
}
