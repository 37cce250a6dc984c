/*
 * Registers a host connection with the server as a queued task. When certificate text is given, it
 * is decoded from Base64 and added first; then a connection descriptor is built from the type and
 * added. Both results are recorded, so the user may read two.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.connections.OpenSwapConnection;
import com.ibm.csm.common.connections.PasswordAuthentication;
import com.ibm.csm.common.connections.ZOSIPConnectionDescriptor;
import com.ibm.csm.common.connections.ZOSNativeConnectionDescriptor;

import java.net.InetSocketAddress;

import javax.xml.bind.DatatypeConverter;

/**
 * Adds a connection to a host system (ZOS_IP, ZOS_NATIVE or AIX) to the server, after the z/OS
 * certificate when one is given.
 */
public class AddHostSystemCommand extends Command {
	private final String type;
	private final String ipAddress;
	private final String port;
	private final String username;
	private final String password;
	private final String certFile;

	public AddHostSystemCommand(String type, String ipAddress, String port, String username, String password, String certFile) {
		this.type = type;
		this.ipAddress = ipAddress;
		this.port = port;
		this.username = username;
		this.password = password;
		this.certFile = certFile;
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId, type + " " + ipAddress + ":" + port);
		try {
			// Null, blank or the text "undefined" all skip the certificate step; the connection is
			// still added afterwards.
			if (certFile != null && !"".equals(certFile.trim()) && !"undefined".equals(certFile.trim())) {
				addResult(getClient().getSystemMgr().addZOSCertificate(DatatypeConverter.parseBase64Binary(certFile)));
			}
			ConnectionDescriptor connection;
			if ("ZOS_NATIVE".equalsIgnoreCase(type)) {
				connection = new ZOSNativeConnectionDescriptor();
			} else {
				// ZOS_NATIVE needs no address. For the other types the port must parse as an int,
				// or a NumberFormatException (an IllegalArgumentException) is caught below.
				// createUnresolved does no name lookup and rejects a port outside 0..65535 with
				// IllegalArgumentException.
				InetSocketAddress address = InetSocketAddress.createUnresolved(ipAddress, Integer.parseInt(port));
				if ("ZOS_IP".equalsIgnoreCase(type)) {
					connection = new ZOSIPConnectionDescriptor(address);
					// Credentials are attached only when a non-empty user name and a password are
					// both given; otherwise the ZOS_IP connection is added without authentication.
					if (username != null && password != null && username.length() > 0) {
						connection.setAuthentication(new PasswordAuthentication(username, password.toCharArray()));
					}
				} else {
					// Any type other than ZOS_NATIVE or ZOS_IP becomes an open swap connection,
					// compared case-insensitively, so "aix" lands here too.
					connection = new OpenSwapConnection(address);
				}
			}
			addResult(getClient().getConnectionService().add(connection));
		}
		catch (CSMException | IllegalArgumentException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
