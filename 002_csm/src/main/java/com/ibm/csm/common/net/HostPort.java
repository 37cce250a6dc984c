package com.ibm.csm.common.net;

import java.io.Serializable;

/**
 * A host name (or address) with a port, e.g. an SNMP manager or an SMTP server.
 * Two are equal when host (ignoring case) and port are equal.
 */
public class HostPort implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String hostname;
	private final int port;

	public HostPort(String hostname, int port) {
		this.hostname = hostname;
		this.port = port;
	}

	public String getHostname() {
		return hostname;
	}

	public int getPort() {
		return port;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof HostPort)) {
			return false;
		}
		HostPort other = (HostPort) o;
		return port == other.port
			&& (hostname == null ? other.hostname == null : hostname.equalsIgnoreCase(other.hostname));
	}

	@Override
	public int hashCode() {
		return (hostname == null ? 0 : hostname.toLowerCase().hashCode()) * 31 + port;
	}

	@Override
	public String toString() {
		return hostname + ":" + port;
	}
}
