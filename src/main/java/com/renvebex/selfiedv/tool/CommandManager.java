/*
 * Keeps one process-wide map from command number strings to the latest device status value,
 * reached through a single lazily created instance. Lookups of an unknown key return null, and
 * clearDeviceStatus empties the map for every caller.
 */
package com.renvebex.selfiedv.tool;

import java.util.HashMap;

public class CommandManager {
	
	private final String tag = this.getClass().getSimpleName(); 
	
	private static CommandManager instance = null;
	
	private final static HashMap<String, String> mDeviceStatus = new HashMap<String, String>();
		
	private CommandManager() {
	
	}
		
	public synchronized static CommandManager getInstance() {
		if (instance == null) {
			instance = new CommandManager();
		}
		return instance;
	}

	public String getDeviceStatus(String cmdNumber) {
		return mDeviceStatus.get(cmdNumber);
	}
	
	public void setDeviceStatus(String cmdNumber, String value) {
		// "-1" and "-3" mark invalid statuses and are not stored
		if (value.equals("-1") || value.equals("-3")) {
			return;
		}
		mDeviceStatus.put(cmdNumber, value);
	}
	
	public void clearDeviceStatus() {
		mDeviceStatus.clear();
	}

}
