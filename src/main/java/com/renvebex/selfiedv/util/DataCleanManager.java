package com.renvebex.selfiedv.util;

import java.io.File;
import java.util.Locale;

public class DataCleanManager {

	/**
	 * Deletes the files directly inside the directory; the directory and its subfolders stay.
	 */
	public static void deleteFilesByDirectory(File directory) {
		if (directory.isDirectory()) {
			for (File item : directory.listFiles()) {
				item.delete();
			}
		}
	}

	/**
	 * For example 512 gives "512B" and 1536 gives "1.50KB".
	 */
	public static String getFormatSize(double size) {
		double kiloByte = size / 1024;
		if (kiloByte < 1) {
			return (long) size + "B";
		}
		double megaByte = kiloByte / 1024;
		if (megaByte < 1) {
			return String.format(Locale.US, "%.2fKB", kiloByte);
		}
		double gigaByte = megaByte / 1024;
		if (gigaByte < 1) {
			return String.format(Locale.US, "%.2fMB", megaByte);
		}
		return String.format(Locale.US, "%.2fGB", gigaByte);
	}
}
