package com.ibm.csm.server.hw.ess;

import com.ibm.csm.server.hw.DeviceServerMapping;

/**
 * A device server mapping narrowed to one logical subsystem of the box.
 */
public class LSSDeviceServerMapping extends DeviceServerMapping {
	private static final long serialVersionUID = 1L;

	private final int lss;

	public LSSDeviceServerMapping(String[] serverLocation, String deviceName, int lss) {
		super(serverLocation, deviceName);
		this.lss = lss;
	}

	public int getLSS() {
		return lss;
	}
}
