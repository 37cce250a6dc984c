/*
 * Wraps one server-reported host connection descriptor and the names of its sessions, for display.
 * The getters turn descriptor values into strings: a null status becomes the text of
 * ConnectionStatus.Unknown, and the z/OS-only names are null for other hosts. toXML builds a
 * hostSystem element from those getters plus the localized reason, the address and the port.
 * Inside it, each session becomes one empty session element, in list order.
 */
package com.ibm.storage.csm.gui.hostsystems;

import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.connections.ConnectionStatus;
import com.ibm.csm.common.connections.ZOSConnectionDescriptor;
import com.ibm.storage.csm.gui.messages.MessageProvider;
import com.ibm.storage.csm.gui.util.XMLUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A connection of the server to a host system (z/OS or AIX) as the server's connection service
 * reports it, with the sessions associated with it.
 */
public class HostSystemConnection {
	private final ConnectionDescriptor connection;
	private final List<String> sessions;

	public HostSystemConnection(ConnectionDescriptor connection, List<String> associatedSessions) {
		this.connection = connection;
		// A null list becomes an empty one, so toXML can loop without a check. A non-null list is
		// kept by reference, so later changes by the caller show up in the XML.
		this.sessions = associatedSessions == null ? new ArrayList<String>() : associatedSessions;
	}

	public String getID() {
		// The descriptor's ID is turned into text, so an ID of 17 gives "17".
		return String.valueOf(connection.getID());
	}

	public String getHostName() {
		return connection.getConnectionHostnameRepresentation();
	}

	/**
	 * @return ZOS_IP, ZOS_NATIVE or AIX
	 */
	public String getType() {
		return connection.getTypeName();
	}

	public String getStatusAsString() {
		ConnectionStatus status = connection.getConnectionStatus();
		// A missing status is reported as Unknown's text rather than null, so the XML attribute
		// always has a value.
		return status == null ? ConnectionStatus.Unknown.toString() : status.toString();
	}

	/**
	 * @return the status of the high availability partner's connection to the host
	 */
	public String getRemoteStatus() {
		ConnectionStatus status = connection.getRemoteConnectionStatus();
		return status == null ? ConnectionStatus.Unknown.toString() : status.toString();
	}

	/**
	 * @return the z/OS system the connection is associated with; null for other hosts
	 */
	public String getSystemName() {
		// Only a ZOSConnectionDescriptor has a system name; for any other descriptor, such as an
		// AIX one, the result is null.
		return connection instanceof ZOSConnectionDescriptor ? ((ZOSConnectionDescriptor) connection).getSystemName() : null;
	}

	public String getSysplexName() {
		return connection instanceof ZOSConnectionDescriptor ? ((ZOSConnectionDescriptor) connection).getSysplexName() : null;
	}

	public String toXML(Locale locale) {
		// With no reason key the attribute is empty. Otherwise the key and its inserts become a
		// message in the requested locale.
		String reason = connection.getReasonKey() == null ? "" : MessageProvider.getMessage(connection.getReasonKey(),
				connection.getReasonInserts(), locale);
		// With no socket address, both port and ip are empty strings. Otherwise the port becomes
		// its decimal text, so 9000 gives "9000", and the ip is the host string without a name
		// lookup.
		String port = connection.getSocketAddress() == null ? "" : String.valueOf(connection.getSocketAddress().getPort());
		String address = connection.getSocketAddress() == null ? "" : connection.getSocketAddress().getHostString();
		StringBuilder xml = new StringBuilder();
		// The array alternates attribute name and value, so its order must keep each name directly
		// before its value.
		xml.append(XMLUtils.createOpenTag("hostSystem", new String[] { "id", getID(), "type", getType(), "hostName", getHostName(),
				"ip", address, "port", port, "status", getStatusAsString(), "remoteStatus", getRemoteStatus(), "enabled",
				String.valueOf(connection.isEnabled()), "systemName", getSystemName(), "sysplexName", getSysplexName(), "reason",
				reason }));
		// Each session name gives an open tag followed at once by a close tag, so three sessions
		// give three empty session elements inside hostSystem.
		for (String session : sessions) {
			xml.append(XMLUtils.createOpenTag("session", new String[] { "name", session })).append(XMLUtils.createCloseTag("session"));
		}
		// Closed only after the session elements, which keeps them nested inside hostSystem.
		xml.append(XMLUtils.createCloseTag("hostSystem"));
		return xml.toString();
	}
}
