package com.ibm.csm.server.ha.hw;

import com.ibm.csm.server.hw.DeviceParameters;

/**
 * A storage system was added to the hardware mapping on the active server, with these device
 * parameters.
 */
public class HaHwAddMapping extends HaHwMapping
{
	private static final long serialVersionUID = 2218830065147701L;

	private final DeviceParameters deviceParameters;

	public HaHwAddMapping(String deviceType, DeviceParameters deviceParameters)
	{
		super(deviceType);
		this.deviceParameters = deviceParameters;
	}

	public final DeviceParameters getDeviceParameters()
	{
		return deviceParameters;
	}

	public String toString()
	{
		return super.toString() + "[" + deviceParameters.getServerLocation() + "]";
	}
}
