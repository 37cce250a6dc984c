package com.ibm.csm.server.ha.host;

import com.ibm.csm.common.connections.ConnectionDescriptor;

/**
 * A host connection was removed on the active server.
 */
public class HaHostRemoveConnection extends HaHostConnection
{
	private static final long serialVersionUID = 2856912611L;

	public HaHostRemoveConnection(ConnectionDescriptor descriptor)
	{
		super(descriptor);
	}
}
