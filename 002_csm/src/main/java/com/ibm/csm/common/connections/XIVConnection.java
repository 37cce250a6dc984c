package com.ibm.csm.common.connections;

import java.net.InetSocketAddress;

/**
 * A direct connection to an XIV storage system; the XIV manager, not the host connection service,
 * runs it.
 */
public class XIVConnection extends ConnectionDescriptor {
	private static final long serialVersionUID = 1L;

	private final String systemID;

	public XIVConnection(InetSocketAddress socketAddress, PasswordAuthentication authentication, String systemID) {
		super(socketAddress);
		setAuthentication(authentication);
		this.systemID = systemID;
	}

	@Override
	public String getTypeName() {
		return "XIV";
	}

	/** The serial of the XIV system. */
	@Override
	public String getSystemID() {
		return systemID;
	}
}
