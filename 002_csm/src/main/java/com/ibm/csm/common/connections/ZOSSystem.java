package com.ibm.csm.common.connections;

/**
 * A z/OS system, with the id of the connection that reaches it (-1 when none).
 */
public class ZOSSystem extends ZOSIdentifier {
	private static final long serialVersionUID = 1L;

	private final int connectionID;

	public ZOSSystem(String name) {
		this(name, -1);
	}

	public ZOSSystem(String name, int connectionID) {
		super(name);
		this.connectionID = connectionID;
	}

	public int getConnectionID() {
		return connectionID;
	}
}
