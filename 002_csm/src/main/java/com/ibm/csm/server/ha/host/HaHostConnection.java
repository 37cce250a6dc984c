package com.ibm.csm.server.ha.host;

import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.server.ha.HaObject;

/**
 * A change of the host connections on the active server; the standby refreshes its own list.
 */
public abstract class HaHostConnection implements HaObject
{
	private static final long serialVersionUID = -4410298374651092L;

	private final ConnectionDescriptor descriptor;

	protected HaHostConnection(ConnectionDescriptor descriptor)
	{
		this.descriptor = descriptor;
	}

	public final ConnectionDescriptor getDescriptor()
	{
		return descriptor;
	}

	public String toString()
	{
		return getClass().getSimpleName() + "[" + descriptor + "]";
	}
}
