// Stand-in for the camera maker's stream SDK: one reply from the camera, a command number and its
// parameters; sent inside broadcasts, hence Serializable.
package com.jieli.lib.stream.beans;

import java.io.Serializable;

public class StateInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String cmdNumber;
	private final String[] param;

	public StateInfo(String cmdNumber, String[] param) {
		this.cmdNumber = cmdNumber;
		this.param = param;
	}

	public String getCmdNumber() {
		return cmdNumber;
	}

	public String[] getParam() {
		return param;
	}
}
