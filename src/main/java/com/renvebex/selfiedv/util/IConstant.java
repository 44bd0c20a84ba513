package com.renvebex.selfiedv.util;

/**
 * Constants only: implementing classes must not have to add methods.
 */
public interface IConstant {
	/** The camera's address; the system property selfiedv.device.ip replaces it. */
	String DEVICE_IP = "192.168.1.1";
	/** The camera's command channel. */
	int CTP_PORT = 3333;
	/** The product type this app is for, as the device version text names it. */
	String PRODUCT_TYPE = "SelfieDV";

	String CMD_DEVICE_VERSION = "0090";
	String CMD_DEVICE_UUID = "0091";
	/** SD card: "1" in, "0" out. */
	String CMD_SDCARD_STATE = "0092";
}
