/*
 * Removes a host system connection from the server's connection service. The server finds it
 * through a descriptor built from the ID, address and port strings. Bad numbers are caught and
 * recorded like server errors.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.connections.GenericConnectionDescriptor;

import java.net.InetSocketAddress;

/**
 * Removes a host system connection, known by its id, from the server.
 */
public class RemoveHostSystemCommand extends Command {
	private final String id;
	private final String ipAddress;
	private final String port;

	public RemoveHostSystemCommand(String id, String ipAddress, String port) {
		this.id = id;
		this.ipAddress = ipAddress;
		this.port = port;
	}

	/**
	 * @return a descriptor that finds the stored connection by its id
	 */
	static ConnectionDescriptor lookup(String id, String ipAddress, String port) {
		// createUnresolved does no DNS lookup. Integer.parseInt throws NumberFormatException for a
		// non-numeric port or ID, and createUnresolved throws IllegalArgumentException for a port
		// outside 0 to 65535.
		ConnectionDescriptor connection = new GenericConnectionDescriptor(InetSocketAddress.createUnresolved(ipAddress,
				Integer.parseInt(port)));
		connection.setID(Integer.parseInt(id));
		return connection;
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId, id);
		try {
			addResult(getClient().getConnectionService().remove(lookup(id, ipAddress, port)));
		}
		catch (CSMException | IllegalArgumentException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
