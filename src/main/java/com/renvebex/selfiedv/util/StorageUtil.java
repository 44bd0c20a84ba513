package com.renvebex.selfiedv.util;

import android.os.Environment;
import android.os.StatFs;

public class StorageUtil {

	/**
	 * Free bytes on the phone's external storage.
	 */
	public static long getSdCardFreeBytes() {
		StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return statFs.getAvailableBytes();
	}
}
