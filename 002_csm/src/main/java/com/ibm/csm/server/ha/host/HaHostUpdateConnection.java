package com.ibm.csm.server.ha.host;

import com.ibm.csm.common.connections.ConnectionDescriptor;

/**
 * A host connection was updated on the active server.
 */
public class HaHostUpdateConnection extends HaHostConnection
{
	private static final long serialVersionUID = 2385126517L;

	public HaHostUpdateConnection(ConnectionDescriptor descriptor)
	{
		super(descriptor);
	}
}
