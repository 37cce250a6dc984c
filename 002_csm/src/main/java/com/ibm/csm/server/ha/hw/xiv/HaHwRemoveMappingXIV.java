package com.ibm.csm.server.ha.hw.xiv;

import com.ibm.csm.common.hw.ec.xiv.XIVECConstants;
import com.ibm.csm.server.ha.hw.HaHwMapping;

/**
 * An XIV storage system, by its box element ID, was removed on the active server.
 */
public class HaHwRemoveMappingXIV extends HaHwMapping
{
	private static final long serialVersionUID = 9027714480315562L;

	private final String elementBoxId;

	public HaHwRemoveMappingXIV(String elementBoxId)
	{
		super(XIVECConstants.deviceTypeConstant());
		this.elementBoxId = elementBoxId;
	}

	public final String getElementBoxId()
	{
		return elementBoxId;
	}

	public String toString()
	{
		return super.toString() + "[" + elementBoxId + "]";
	}
}
