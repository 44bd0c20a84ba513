// Stand-in for the camera maker's stream SDK: what the device version text says.
package com.jieli.lib.stream.beans;

public class DeviceVersionInfo {
	// never null, so callers may compare it without a check; "" when unknown
	private String firmwareVersion = "";
	private String productType = "";

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}
}
