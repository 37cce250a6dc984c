package com.ibm.csm.server.ha.hw;

import com.ibm.csm.server.ha.HaObject;

/**
 * A change of the hardware mapping on the active server; the standby runs the same change on the
 * hardware manager of the device type.
 */
public abstract class HaHwMapping implements HaObject
{
	private static final long serialVersionUID = 4417031876192630L;

	private final String deviceType;

	protected HaHwMapping(String deviceType)
	{
		this.deviceType = deviceType;
	}

	public final String getDeviceType()
	{
		return deviceType;
	}

	public String toString()
	{
		return getClass().getSimpleName() + "[" + deviceType + "]";
	}
}
