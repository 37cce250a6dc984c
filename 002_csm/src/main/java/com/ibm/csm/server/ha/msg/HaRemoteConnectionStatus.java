package com.ibm.csm.server.ha.msg;

import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.server.ha.HaObject;

/**
 * The status of a host connection as the other HA server sees it.
 */
public class HaRemoteConnectionStatus implements HaObject
{
	private static final long serialVersionUID = 2093847561209384L;

	private final ConnectionDescriptor descriptor;

	public HaRemoteConnectionStatus(ConnectionDescriptor descriptor)
	{
		this.descriptor = descriptor;
	}

	public final ConnectionDescriptor getDescriptor()
	{
		return descriptor;
	}

	public String toString()
	{
		return "HaRemoteConnectionStatus[" + descriptor + "]";
	}
}
