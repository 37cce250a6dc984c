package com.ibm.csm.common.connections;

import java.net.InetSocketAddress;

/**
 * A connection to an AIX host that takes part in HyperSwap (OpenSwap).
 */
public class OpenSwapConnection extends ConnectionDescriptor {
	private static final long serialVersionUID = 1L;

	public OpenSwapConnection(InetSocketAddress socketAddress) {
		super(socketAddress);
	}

	public OpenSwapConnection(ConnectionDescriptor other) {
		super(other);
	}

	@Override
	public String getTypeName() {
		return "AIX";
	}
}
