package com.ibm.csm.common.connections;

import java.net.InetSocketAddress;

/**
 * A connection to a z/OS host, which belongs to a system and possibly a sysplex.
 */
public abstract class ZOSConnectionDescriptor extends ConnectionDescriptor {
	private static final long serialVersionUID = 1L;

	private String sysplexName;
	private String systemName;

	protected ZOSConnectionDescriptor() {
	}

	protected ZOSConnectionDescriptor(InetSocketAddress socketAddress) {
		super(socketAddress);
	}

	protected ZOSConnectionDescriptor(ConnectionDescriptor other) {
		super(other);
		if (other instanceof ZOSConnectionDescriptor) {
			sysplexName = ((ZOSConnectionDescriptor) other).sysplexName;
			systemName = ((ZOSConnectionDescriptor) other).systemName;
		}
	}

	public String getSysplexName() {
		return sysplexName;
	}

	public void setSysplexName(String sysplexName) {
		this.sysplexName = sysplexName;
	}

	public String getSystemName() {
		return systemName;
	}

	public void setSystemName(String systemName) {
		this.systemName = systemName;
	}

	/** Whether the host is known to be in a sysplex. */
	public boolean isZOSAssociationASysplex() {
		return sysplexName != null && !sysplexName.isEmpty();
	}

	/** Whether the host's system name is known. */
	public boolean isZOSAssociationASystem() {
		return systemName != null && !systemName.isEmpty();
	}
}
