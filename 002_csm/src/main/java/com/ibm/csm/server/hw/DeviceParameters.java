package com.ibm.csm.server.hw;

import java.io.Serializable;

/**
 * The parameters with which a hardware client is started for a server location. Entry 0 of the
 * parameter array is the server location.
 */
public class DeviceParameters implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String[] deviceParms;
	/** True when the mapping is being added now, false when it is rebuilt from the database. */
	private final boolean initialAdd;

	public DeviceParameters(String[] deviceParms, boolean initialAdd) {
		this.deviceParms = deviceParms;
		this.initialAdd = initialAdd;
	}

	public String getServerLocation() {
		return deviceParms != null && deviceParms.length > 0 ? deviceParms[0] : null;
	}

	public String[] getDeviceParms() {
		return deviceParms;
	}

	public String getDeviceParm(int index) {
		return deviceParms[index];
	}

	public int getDeviceParmLength() {
		return deviceParms == null ? 0 : deviceParms.length;
	}

	public boolean isInitialAdd() {
		return initialAdd;
	}
}
