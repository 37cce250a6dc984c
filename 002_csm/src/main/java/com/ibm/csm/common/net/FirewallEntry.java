package com.ibm.csm.common.net;

import java.io.Serializable;

/**
 * A TCP port that the firewall has to open in one direction.
 * Two entries are equal when port and direction are equal.
 */
public class FirewallEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int port;
	private final FirewallDirection direction;

	public FirewallEntry(int port, FirewallDirection direction) {
		this.port = port;
		this.direction = direction;
	}

	public int getPort() {
		return port;
	}

	public FirewallDirection getDirection() {
		return direction;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FirewallEntry)) {
			return false;
		}
		FirewallEntry other = (FirewallEntry) o;
		return port == other.port && direction == other.direction;
	}

	@Override
	public int hashCode() {
		return port * 31 + (direction == null ? 0 : direction.hashCode());
	}

	@Override
	public String toString() {
		return "FirewallEntry[" + direction + " " + port + "]";
	}
}
