/*
 * Holds one reply from the update server as Gson fills it in UpdateChecker, so each field name
 * must equal its JSON key. UpdateChecker reads the app id, version code and name, Chinese notes,
 * download path and size; size is a string such as 1.8F whose last letter parseJson strips to get
 * megabytes.
 */
package com.renvebex.common.update;

public class UpdateMessage {
	/**
	 * 应用的appid
	 */
	private String appid;
	/**
	 * 英文更新信息
	 */
	private String en;
	/**
	 * 中文更新信息
	 */
	private String zh_CN;
	/**
	 * 最新版的版本号
	 */
	private String versionname;
	/**
	 * 最新版的版本代号
	 */
	private int versioncode;
	/**
	 * 最新版的服务器地址（可以构成完整的服务器地址）
	 */
	private String versionpath;
	/**
	 * 版本的大小（如1.8F）
	 */
	private String size;

	/**
	 * Takes the values in a different order from the field declarations; Gson does not call it
	 * when parsing replies.
	 */
	public UpdateMessage(String en, String zh_CN, String versionpath, String versionname, String appid, int versioncode, String size) {
		this.en = en;
		this.zh_CN = zh_CN;
		this.versionpath = versionpath;
		this.versionname = versionname;
		this.appid = appid;
		this.versioncode = versioncode;
		this.size = size;
	}

	public String getAppid() {
		return appid;
	}
	public void setAppid(String appid) {
		this.appid = appid;
	}

	public String getEn() {
		return en;
	}

	public void setEn(String en) {
		this.en = en;
	}

	public String getVersionname() {
		return versionname;
	}

	public void setVersionname(String versionname) {
		this.versionname = versionname;
	}

	public String getZh_CN() {
		return zh_CN;
	}

	public void setZh_CN(String zh_CN) {
		this.zh_CN = zh_CN;
	}

	public int getVersioncode() {
		return versioncode;
	}

	public void setVersioncode(int versioncode) {
		this.versioncode = versioncode;
	}
	public String getVersionpath() {
		return versionpath;
	}
	public void setVersionpath(String versionpath) {
		this.versionpath = versionpath;
	}
	public String getSize() {
		return size;
	}
	public void setSize(String size) {
		this.size = size;
	}

}
