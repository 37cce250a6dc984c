package com.ibm.csm.server.ha.hw;

/**
 * A storage system, at this hardware location, was removed from the hardware mapping on the active
 * server.
 */
public class HaHwRemoveMapping extends HaHwMapping
{
	private static final long serialVersionUID = 5530917703264418L;

	private final String hardwareLocation;

	public HaHwRemoveMapping(String deviceType, String hardwareLocation)
	{
		super(deviceType);
		this.hardwareLocation = hardwareLocation;
	}

	public final String getHarwareLocation()
	{
		return hardwareLocation;
	}

	public String toString()
	{
		return super.toString() + "[" + hardwareLocation + "]";
	}
}
