package com.ibm.csm.server.ha.host;

import com.ibm.csm.common.connections.ConnectionDescriptor;

/**
 * A host connection was added on the active server.
 */
public class HaHostAddConnection extends HaHostConnection
{
	private static final long serialVersionUID = 3266700514L;

	public HaHostAddConnection(ConnectionDescriptor descriptor)
	{
		super(descriptor);
	}
}
