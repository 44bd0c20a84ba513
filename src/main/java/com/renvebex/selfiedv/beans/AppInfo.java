package com.renvebex.selfiedv.beans;

/**
 * One installed app, as listed by AppUtil.getAppInfo.
 */
public class AppInfo {
	public String packageName;
}
