// Stand-in for the camera maker's stream SDK: one reply from the camera, a command number and its
// parameters; sent inside broadcasts, hence Serializable.
package com.jieli.lib.stream.beans;

import java.io.Serializable;
import java.util.Arrays;

public class StateInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String cmdNumber;
	private String[] param;

	public StateInfo() {

	}

	public StateInfo(String cmdNumber, String[] param) {
		this.cmdNumber = cmdNumber;
		this.param = param;
	}

	public String getCmdNumber() {
		return cmdNumber;
	}

	public void setCmdNumber(String cmdNumber) {
		this.cmdNumber = cmdNumber;
	}

	public String[] getParam() {
		return param;
	}

	public void setParam(String[] param) {
		this.param = param;
	}

	@Override
	public String toString() {
		return "StateInfo{cmdNumber=" + cmdNumber + ", param=" + Arrays.toString(param) + "}";
	}
}
