/*
 * Holds the firmware update record that Gson builds from the server's JSON, with one field per
 * JSON key. Gson matches fields by name, so renaming a field stops that key from being filled.
 * FirmwareUpdateChecker reads the appid, version name, version path, size and the zh_CN text.
 */
package com.renvebex.common.firmwareupdate;

public class FirmwareUpdateMessage {

    private String appid;
    private String en;
    private String zh_CN;
    private int versioncode;
    private String versionname;
    private String versionpath;
    /**
     * Expected in a form such as "12.5M". FirmwareUpdateChecker drops the last character and
     * parses the rest as megabytes.
     */
    private String size;
    public FirmwareUpdateMessage(String en, String zh_CN, String versionpath, String versionname, String appid,int versioncode, String size) {
        super();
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
