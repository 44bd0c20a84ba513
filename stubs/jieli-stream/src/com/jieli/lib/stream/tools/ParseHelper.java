// Stand-in for the camera maker's stream SDK: reads the camera's menu description (the app's asset
// menu.txt, handed over once by loadMenu) and the device version text.
package com.jieli.lib.stream.tools;

import com.jieli.lib.stream.beans.DeviceVersionInfo;
import com.jieli.lib.stream.beans.MenuInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ParseHelper {

	private static ParseHelper instance = null;

	// every row of the description in file order: settings (negative id) and their options
	private final List<MenuInfo> rows = new ArrayList<MenuInfo>();

	private ParseHelper() {

	}

	public synchronized static ParseHelper getInstance() {
		if (instance == null) {
			instance = new ParseHelper();
		}
		return instance;
	}

	/**
	 * Reads the menu description: "[mode]" lines, setting lines "<command> <menu type> <image>
	 * <text>" and, indented below each, option lines "<id> <image> <text>"; "-" is no image.
	 */
	public synchronized void loadMenu(InputStream in) throws IOException {
		rows.clear();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		String mode = "", parent = "";
		String line;
		while ((line = reader.readLine()) != null) {
			String[] f = line.trim().split(" ", 4);
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			} else if (line.startsWith("[")) {
				mode = line.substring(1, line.indexOf(']'));
				continue;
			}
			MenuInfo info = new MenuInfo();
			info.setMode(mode);
			if (Character.isWhitespace(line.charAt(0))) {
				info.setCmdNumber("-404");
				info.setId(Integer.parseInt(f[0]));
				info.setParentNum(parent);
				info.setImage(image(f[1]));
				info.setText(line.trim().split(" ", 3)[2]);
			} else {
				parent = f[0];
				info.setCmdNumber(parent);
				info.setMenuType(f[1]);
				info.setImage(image(f[2]));
				info.setText(f[3]);
			}
			rows.add(info);
		}
	}

	private static String image(String name) {
		return "-".equals(name) ? null : name;
	}

	/**
	 * @return a new, modifiable list of the categories shown in mode ("video_mode",
	 *         "photo_mode" or "settings_mode")
	 */
	public synchronized List<MenuInfo> getMenuData(String mode) {
		List<MenuInfo> list = new ArrayList<MenuInfo>();
		for (MenuInfo row : rows) {
			if (row.getMode().equals(mode) && !"-404".equals(row.getCmdNumber())) {
				list.add(copy(row));
			}
		}
		return list;
	}

	/**
	 * @return a new, modifiable list of the options of category cmd in mode
	 */
	public synchronized List<MenuInfo> getMenuData(String mode, String cmd) {
		List<MenuInfo> list = new ArrayList<MenuInfo>();
		for (MenuInfo row : rows) {
			if (row.getMode().equals(mode) && "-404".equals(row.getCmdNumber()) && row.getParentNum().equals(cmd)) {
				list.add(copy(row));
			}
		}
		return list;
	}

	/**
	 * @return the option of category cmd in mode whose id is value, or null
	 */
	public MenuInfo getMenuInfo(String mode, String cmd, String value) {
		for (MenuInfo option : getMenuData(mode, cmd)) {
			if (String.valueOf(option.getId()).equals(value)) {
				return option;
			}
		}
		return null;
	}

	// callers relabel and mark the rows they get, so each gets its own
	private static MenuInfo copy(MenuInfo row) {
		MenuInfo info = new MenuInfo();
		info.setMode(row.getMode());
		info.setCmdNumber(row.getCmdNumber());
		info.setMenuType(row.getMenuType());
		info.setId(row.getId());
		info.setParentNum(row.getParentNum());
		info.setImage(row.getImage());
		info.setText(row.getText());
		return info;
	}

	/**
	 * Reads the device version text, "key=value" pairs separated by ';' or line breaks: product
	 * (the product type) and firmware (its version), e.g. "product=SelfieDV;firmware=1.0.0".
	 *
	 * @return never null; its firmware version is "" when the text does not give one
	 */
	public static DeviceVersionInfo parseDeviceVersionText(String text) {
		DeviceVersionInfo info = new DeviceVersionInfo();
		for (String pair : (text == null ? "" : text).split("[;\n]")) {
			String[] kv = pair.split("=", 2);
			if (kv.length < 2) {
				continue;
			}
			if ("product".equals(kv[0].trim())) {
				info.setProductType(kv[1].trim());
			} else if ("firmware".equals(kv[0].trim())) {
				info.setFirmwareVersion(kv[1].trim());
			}
		}
		return info;
	}
}
