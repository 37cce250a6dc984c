package com.ibm.csm.common.connections;

/**
 * The connection to the z/OS system the server itself runs on. There is at most one; it has no
 * address and cannot be changed.
 */
public class ZOSNativeConnectionDescriptor extends ZOSConnectionDescriptor {
	private static final long serialVersionUID = 1L;

	public ZOSNativeConnectionDescriptor() {
	}

	public ZOSNativeConnectionDescriptor(ConnectionDescriptor other) {
		super(other);
	}

	@Override
	public String getTypeName() {
		return "ZOS_NATIVE";
	}

	@Override
	public String getConnectionHostnameRepresentation() {
		return "NATIVE";
	}

	@Override
	public String getNameAsStorageConnection() {
		return "ZOS:NATIVE";
	}

	/** The name shown in messages. */
	public String getDisplayName() {
		return getNameAsStorageConnection();
	}

	@Override
	public int maxNumberofConnections() {
		return 1;
	}

	@Override
	public boolean updatesAllowed() {
		return false;
	}

	@Override
	public boolean validatePort() {
		return false;
	}
}
