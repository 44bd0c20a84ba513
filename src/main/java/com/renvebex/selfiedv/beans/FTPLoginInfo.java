/*
 * Holds the host, port, user and password for an FTP login as one value that cannot be reassigned.
 */
package com.renvebex.selfiedv.beans;

import java.io.Serializable;

/**
 * Serializable because it travels in a Bundle to the FTP worker thread.
 */
public class FTPLoginInfo implements Serializable {
	/**
	 * With no serialVersionUID declared, Java derives one from the class shape, so changing the
	 * fields changes it.
	 */
	private final String host;
	private final int port;
	private final String user;
	private final String password;

	public FTPLoginInfo(String host, int port, String user, String password) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}
}
