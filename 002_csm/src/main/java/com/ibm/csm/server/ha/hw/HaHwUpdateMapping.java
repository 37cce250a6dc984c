package com.ibm.csm.server.ha.hw;

import java.util.Arrays;

/**
 * A storage system had its hardware mapping updated on the active server, with these device
 * parameters.
 */
public class HaHwUpdateMapping extends HaHwMapping
{
	private static final long serialVersionUID = 7730192254410384L;

	private final String[] deviceParameters;

	public HaHwUpdateMapping(String deviceType, String[] deviceParameters)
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
