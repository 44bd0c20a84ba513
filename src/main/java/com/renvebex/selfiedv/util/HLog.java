/*
 * Sends tag and message unchanged to android.util.Log at debug or error level.
 */
package com.renvebex.selfiedv.util;

import android.util.Log;

public class HLog {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
