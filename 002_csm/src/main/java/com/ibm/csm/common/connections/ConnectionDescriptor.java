package com.ibm.csm.common.connections;

import com.ibm.csm.common.results.ConnectionResult;

import java.io.Serializable;
import java.net.InetSocketAddress;

/**
 * Describes a connection the server keeps to a host system (z/OS, AIX) or a storage system: where
 * it goes, how it logs on, whether it is enabled, and its current status on this server and on
 * the HA peer. The subclasses give the kind of connection.
 */
public abstract class ConnectionDescriptor implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The longest host name, user name or password accepted. */
	public static final int MAX_LENGTH = 255;

	private int id = -1;
	private InetSocketAddress socketAddress;
	private PasswordAuthentication authentication;
	private boolean enabled = true;
	private ConnectionStatus connectionStatus = ConnectionStatus.Disconnected;
	private ConnectionStatus remoteConnectionStatus;
	private String reasonKey;
	private String[] reasonInserts;

	protected ConnectionDescriptor() {
	}

	protected ConnectionDescriptor(InetSocketAddress socketAddress) {
		this.socketAddress = socketAddress;
	}

	/** A copy of the other descriptor's values. */
	protected ConnectionDescriptor(ConnectionDescriptor other) {
		this.id = other.id;
		this.socketAddress = other.socketAddress;
		this.authentication = other.authentication;
		this.enabled = other.enabled;
		this.connectionStatus = other.connectionStatus;
		this.remoteConnectionStatus = other.remoteConnectionStatus;
		this.reasonKey = other.reasonKey;
		this.reasonInserts = other.reasonInserts;
	}

	/** The kind of connection, e.g. "ZOS_IP", "ZOS_NATIVE" or "AIX". */
	public abstract String getTypeName();

	/** The id given by the server's store; -1 until it is stored. */
	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public InetSocketAddress getSocketAddress() {
		return socketAddress;
	}

	public void setSocketAddress(InetSocketAddress socketAddress) {
		this.socketAddress = socketAddress;
	}

	public PasswordAuthentication getAuthentication() {
		return authentication;
	}

	public void setAuthentication(PasswordAuthentication authentication) {
		this.authentication = authentication;
	}

	/** The serial of the system this connection reaches, when the kind of connection has one. */
	public String getSystemID() {
		return null;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public ConnectionStatus getConnectionStatus() {
		return connectionStatus;
	}

	public void setConnectionStatus(ConnectionStatus connectionStatus) {
		this.connectionStatus = connectionStatus;
	}

	/** The status the HA peer reported for this connection, or null when unknown. */
	public ConnectionStatus getRemoteConnectionStatus() {
		return remoteConnectionStatus;
	}

	/**
	 * Takes the status the HA peer has for the same connection.
	 * @return true when it changed
	 */
	public boolean updateRemoteConnectionStatus(ConnectionDescriptor remote) {
		ConnectionStatus status = remote == null ? null : remote.getConnectionStatus();
		boolean changed = status != remoteConnectionStatus;
		remoteConnectionStatus = status;
		return changed;
	}

	/**
	 * Forgets the HA peer's status.
	 * @return true when one was known
	 */
	public boolean resetRemoteConnectionStatus() {
		boolean changed = remoteConnectionStatus != null;
		remoteConnectionStatus = null;
		return changed;
	}

	/** Why the connection has its status: a message key and its inserts, or null. */
	public void setReason(String reasonKey, String[] reasonInserts) {
		this.reasonKey = reasonKey;
		this.reasonInserts = reasonInserts;
	}

	public String getReasonKey() {
		return reasonKey;
	}

	public String[] getReasonInserts() {
		return reasonInserts;
	}

	/** The host and port as shown in messages, e.g. "host.example.com:5858". */
	public String getConnectionHostnameRepresentation() {
		if (socketAddress == null) {
			return getTypeName();
		}
		return socketAddress.getHostString() + ":" + socketAddress.getPort();
	}

	/** The name the storage systems reached through this connection are mapped under. */
	public String getNameAsStorageConnection() {
		return getTypeName() + ":" + getConnectionHostnameRepresentation();
	}

	/** How many connections of this kind the server allows. */
	public int maxNumberofConnections() {
		return Integer.MAX_VALUE;
	}

	/** Whether address and credentials may be changed once added. */
	public boolean updatesAllowed() {
		return true;
	}

	/** Whether this kind of connection has a port to check. */
	public boolean validatePort() {
		return true;
	}

	public boolean validateHostname() {
		return socketAddress == null || socketAddress.getHostString().length() <= MAX_LENGTH;
	}

	/** An error result when the user name or password is longer than {@link #MAX_LENGTH}. */
	public ConnectionResult validateAuthenticationInfo() {
		if (authentication != null
			&& ((authentication.getUserName() != null && authentication.getUserName().length() > MAX_LENGTH)
				|| (authentication.getPassword() != null && authentication.getPassword().length > MAX_LENGTH))) {
			return new ConnectionResult(this, "IWNR7042E", new String[] {String.valueOf(MAX_LENGTH)});
		}
		return new ConnectionResult(this);
	}

	/**
	 * Two descriptors are equal when they are of the same kind and have the same id, address,
	 * credentials and enablement; status is not compared.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		ConnectionDescriptor d = (ConnectionDescriptor) o;
		return id == d.id && enabled == d.enabled
			&& (socketAddress == null ? d.socketAddress == null : socketAddress.equals(d.socketAddress))
			&& PasswordAuthentication.compare(authentication, d.authentication);
	}

	@Override
	public int hashCode() {
		return id * 31 + (socketAddress == null ? 0 : socketAddress.hashCode());
	}

	@Override
	public String toString() {
		return getTypeName() + "[" + id + " " + getConnectionHostnameRepresentation() + " " + connectionStatus
			+ (enabled ? "" : " disabled") + "]";
	}
}
