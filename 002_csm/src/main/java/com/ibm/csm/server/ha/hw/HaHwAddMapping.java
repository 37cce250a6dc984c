package com.ibm.csm.server.ha.hw;

import java.util.Arrays;

/**
 * A storage system was added to the hardware mapping on the active server, with these device
 * parameters.
 */
public class HaHwAddMapping extends HaHwMapping
{
	private static final long serialVersionUID = 2218830065147701L;

	private final String[] deviceParameters;

	public HaHwAddMapping(String deviceType, String[] deviceParameters)
	{
		super(deviceType);
		this.deviceParameters = deviceParameters;
	}

	public final String[] getDeviceParameters()
	{
		return deviceParameters;
	}

	public String toString()
	{
		return super.toString() + Arrays.toString(deviceParameters);
	}
}
