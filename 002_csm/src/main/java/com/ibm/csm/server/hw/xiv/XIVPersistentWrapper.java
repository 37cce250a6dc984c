package com.ibm.csm.server.hw.xiv;

import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.connections.PasswordAuthentication;
import com.ibm.csm.common.connections.XIVConnection;
import com.ibm.csm.server.connections.ConnectionPersistentStore;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.log.Log;
import com.ibm.replication.hw.xiv.PasswordCredentials;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The XIV connections of the server, kept with the other connections (one record per node
 * address of a box, under the box's serial number).
 */
public class XIVPersistentWrapper {

	/** @return the stored XIV connections */
	public Collection<ConnectionDescriptor> getXIVConnections() throws CSMDBException {
		List<ConnectionDescriptor> xivConnections = new ArrayList<ConnectionDescriptor>();
		for (ConnectionDescriptor cd : ConnectionPersistentStore.getAllConnections()) {
			if (cd instanceof XIVConnection) {
				xivConnections.add(cd);
			}
		}
		return xivConnections;
	}

	/** Stores a connection to a node of the box, enabled when the flag is 1. */
	public void addConnectionRecordToDB(InetSocketAddress address, PasswordCredentials pc, String serial, int enabled)
			throws CSMDBException {
		XIVConnection connection = new XIVConnection(address, toAuthentication(pc), serial);
		connection.setEnabled(enabled == 1);
		ConnectionPersistentStore.build(connection);
	}

	/** @return the number of connections of the box whose user and password were changed */
	public int updateUsernameAndPassword(String serial, PasswordCredentials pc) throws CSMDBException {
		int rows = 0;
		for (ConnectionDescriptor cd : getXIVConnections()) {
			if (serial.equals(cd.getSystemID())) {
				cd.setAuthentication(toAuthentication(pc));
				ConnectionPersistentStore.update(cd);
				rows++;
			}
		}
		return rows;
	}

	/** Removes the connections of the box; a database failure is logged. */
	public void removeFromDB(String serial) {
		try {
			for (ConnectionDescriptor cd : getXIVConnections()) {
				if (serial.equals(cd.getSystemID())) {
					ConnectionPersistentStore.remove(cd.getID());
				}
			}
		} catch (CSMDBException e) {
			Log.exception(this, "removeFromDB", e);
		}
	}

	private static PasswordAuthentication toAuthentication(PasswordCredentials pc) {
		return new PasswordAuthentication(pc.getUserName(), pc.getPassword() == null ? null : pc.getPassword().toCharArray());
	}
}
