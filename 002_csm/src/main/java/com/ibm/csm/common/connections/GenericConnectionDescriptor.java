package com.ibm.csm.common.connections;

import java.net.InetSocketAddress;

/**
 * A descriptor of no particular kind, used to look a connection up by id or address.
 */
public class GenericConnectionDescriptor extends ConnectionDescriptor {
	private static final long serialVersionUID = 1L;

	public GenericConnectionDescriptor() {
	}

	public GenericConnectionDescriptor(InetSocketAddress socketAddress) {
		super(socketAddress);
	}

	public GenericConnectionDescriptor(ConnectionDescriptor other) {
		super(other);
	}

	@Override
	public String getTypeName() {
		return "GENERIC";
	}
}
