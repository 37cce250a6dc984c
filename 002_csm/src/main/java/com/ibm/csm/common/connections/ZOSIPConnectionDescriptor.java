/*
 * z/OS descriptor of type ZOS_IP whose storage-connection name uses ZOS, not its type.
 */
package com.ibm.csm.common.connections;

import java.net.InetSocketAddress;

/**
 * A connection to a z/OS host over TCP/IP.
 */
public class ZOSIPConnectionDescriptor extends ZOSConnectionDescriptor {
	private static final long serialVersionUID = 1L;

	public ZOSIPConnectionDescriptor(InetSocketAddress socketAddress) {
		super(socketAddress);
	}

	public ZOSIPConnectionDescriptor(ConnectionDescriptor other) {
		super(other);
	}

	@Override
	public String getTypeName() {
		return "ZOS_IP";
	}

	@Override
	public String getNameAsStorageConnection() {
		// Address host.example.com, port 5858 gives ZOS:host.example.com:5858; with no address it
		// gives ZOS:ZOS_IP.
		return "ZOS:" + getConnectionHostnameRepresentation();
	}
}
