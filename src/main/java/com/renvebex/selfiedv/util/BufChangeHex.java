package com.renvebex.selfiedv.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BufChangeHex {

	private static final String TAG = "BufChangeHex";
	private static long lastClickTime = 0;

	/**
	 * Local name of a device file: dateMes goes after the title's name, before its extension.
	 * For example "JPG00012.JPG" and "20170512093015" give "JPG00012_20170512093015.JPG".
	 */
	public static String combinDataStr(String title, String dateMes) {
		int dot = title.lastIndexOf(".");
		if (dot < 0) {
			return title + "_" + dateMes;
		}
		return title.substring(0, dot) + "_" + dateMes + title.substring(dot);
	}

	/**
	 * true when at least ms milliseconds have passed since the last accepted call: go ahead.
	 */
	public static boolean isFastDoubleClick(int ms) {
		long time = System.currentTimeMillis();
		if (time - lastClickTime < ms) {
			return false;
		}
		lastClickTime = time;
		return true;
	}

	/**
	 * Writes the bytes to dir/name, creating dir when needed.
	 */
	public static boolean byte2File(byte[] buf, String dir, String name) {
		File dirFile = new File(dir);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(dirFile, name));
			fos.write(buf);
			return true;
		} catch (IOException e) {
			Dbug.e(TAG, e.toString());
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					Dbug.e(TAG, e.toString());
				}
			}
		}
		return false;
	}

	/**
	 * Free bytes on the phone's external storage.
	 */
	public static long readSDCard() {
		return StorageUtil.getSdCardFreeBytes();
	}
}
