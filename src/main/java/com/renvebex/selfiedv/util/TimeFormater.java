/*
 * Formats epoch milliseconds with a pattern, in the default time zone and US locale, using a new
 * SimpleDateFormat for each call.
 */
package com.renvebex.selfiedv.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormater {

	/**
	 * Gives, for example, "20170512_093015".
	 */
	public static final String yyyyMMdd_HHmmss = "yyyyMMdd_HHmmss";
	private static final String yyyyMMddHHmmss = "yyyyMMddHHmmss";

	public static String getFormatedDateTime(String pattern, long millis) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date(millis));
	}

	/**
	 * For example "20170512093015".
	 */
	public static String formatYMD_HMS(long millis) {
		return getFormatedDateTime(yyyyMMddHHmmss, millis);
	}
}
