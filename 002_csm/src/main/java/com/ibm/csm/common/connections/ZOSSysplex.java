/*
 * Sysplex name; it never equals a ZOSSystem with the same name.
 */
package com.ibm.csm.common.connections;

/**
 * A z/OS sysplex.
 */
public class ZOSSysplex extends ZOSIdentifier {
	private static final long serialVersionUID = 1L;

	public ZOSSysplex(String name) {
		super(name);
	}
}
