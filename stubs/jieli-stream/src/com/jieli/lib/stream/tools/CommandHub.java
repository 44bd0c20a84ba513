// Stand-in for the camera maker's stream SDK: the command channel to the camera. At this stage it
// holds its settings only and sends nothing; every send reports false and isActive stays false.
package com.jieli.lib.stream.tools;

import com.jieli.lib.stream.util.Dbug;

public class CommandHub {
	private static final String TAG = "CommandHub";

	private static CommandHub instance = null;

	// heartbeats that may go unanswered before the connection counts as lost
	private int heartbeatTimeout = 0;
	// milliseconds between heartbeats
	private int heartbeatInterval = 0;

	private CommandHub() {

	}

	public synchronized static CommandHub getInstance() {
		if (instance == null) {
			instance = new CommandHub();
		}
		return instance;
	}

	/**
	 * Sends command cmd of the given type with one argument.
	 *
	 * @return whether it was sent
	 */
	public boolean sendCommand(String type, String cmd, String arg) {
		Dbug.w(TAG, "not connected, dropped command " + type + " " + cmd + " " + arg);
		return false;
	}

	/**
	 * Sends command cmd of the given type with two arguments.
	 *
	 * @return whether it was sent
	 */
	public boolean sendCommand(String type, String cmd, String arg1, String arg2) {
		Dbug.w(TAG, "not connected, dropped command " + type + " " + cmd + " " + arg1 + " " + arg2);
		return false;
	}

	/**
	 * Asks the camera for the current value of cmd.
	 *
	 * @return whether the request was sent
	 */
	public boolean requestStatus(String type, String cmd) {
		Dbug.w(TAG, "not connected, dropped status request " + type + " " + cmd);
		return false;
	}

	/**
	 * @return whether the channel to the camera is open
	 */
	public boolean isActive() {
		return false;
	}

	public void setHeartbeatTimeout(int heartbeatTimeout) {
		this.heartbeatTimeout = heartbeatTimeout;
	}

	public int getHeartbeatTimeout() {
		return heartbeatTimeout;
	}

	/**
	 * @param intervalMs milliseconds between heartbeats
	 */
	public void setHeartbeat(int intervalMs) {
		this.heartbeatInterval = intervalMs;
	}
}
