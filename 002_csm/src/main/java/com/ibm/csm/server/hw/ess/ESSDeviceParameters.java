package com.ibm.csm.server.hw.ess;

import com.ibm.csm.server.hw.DeviceParameters;
import com.ibm.ess.api.config.ESSConfig;

/**
 * The parameters of an ESS hardware client, with the box configuration when it is already known
 * (a box reached through its HMCs).
 */
public class ESSDeviceParameters extends DeviceParameters {
	private static final long serialVersionUID = 1L;

	private final transient ESSConfig essConfig;

	public ESSDeviceParameters(String[] deviceParms, boolean initialAdd) {
		this(deviceParms, null, initialAdd);
	}

	public ESSDeviceParameters(String[] deviceParms, ESSConfig essConfig, boolean initialAdd) {
		super(deviceParms, initialAdd);
		this.essConfig = essConfig;
	}

	public ESSConfig getEssConfig() {
		return essConfig;
	}
}
