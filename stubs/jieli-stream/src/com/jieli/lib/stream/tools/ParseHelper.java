// Stand-in for the camera maker's stream SDK: reads the device's menu description and version
// text. At this stage it knows no menu (empty lists, no entries) and no version.
package com.jieli.lib.stream.tools;

import com.jieli.lib.stream.beans.DeviceVersionInfo;
import com.jieli.lib.stream.beans.MenuInfo;

import java.util.ArrayList;
import java.util.List;

public class ParseHelper {

	private static ParseHelper instance = null;

	private ParseHelper() {

	}

	public synchronized static ParseHelper getInstance() {
		if (instance == null) {
			instance = new ParseHelper();
		}
		return instance;
	}

	/**
	 * @return a new, modifiable list of the categories shown in mode ("video_mode",
	 *         "photo_mode" or "settings_mode")
	 */
	public List<MenuInfo> getMenuData(String mode) {
		return new ArrayList<MenuInfo>();
	}

	/**
	 * @return a new, modifiable list of the options of category cmd in mode
	 */
	public List<MenuInfo> getMenuData(String mode, String cmd) {
		return new ArrayList<MenuInfo>();
	}

	/**
	 * @return the option of category cmd in mode whose id is value, or null
	 */
	public MenuInfo getMenuInfo(String mode, String cmd, String value) {
		return null;
	}

	/**
	 * @return never null; its firmware version is "" when the text does not give one
	 */
	public static DeviceVersionInfo parseDeviceVersionText(String text) {
		return new DeviceVersionInfo();
	}
}
