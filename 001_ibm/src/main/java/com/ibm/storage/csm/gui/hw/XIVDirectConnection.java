package com.ibm.storage.csm.gui.hw;

import com.ibm.csm.common.connections.ConnectionStatus;
import com.ibm.csm.common.hw.base.xiv.XIVServerConfig;
import com.ibm.replication.hw.conn.Connection;

import java.util.List;

/**
 * The direct connections of the server to the modules of an XIV family storage system. The state
 * of the high availability partner's connections comes with each module connection.
 */
public class XIVDirectConnection extends HWConnection {

	public XIVDirectConnection(XIVServerConfig config, List<StorageSystem> storageSystems) {
		super(config, storageSystems);
	}

	@Override
	public String getType() {
		return "XIV";
	}

	/**
	 * An XIV connection is known by the serial of its storage system.
	 */
	@Override
	public String getName() {
		return config.getServerConfigName();
	}

	/**
	 * @return the partner server's state: NORMAL when all its module connections are connected,
	 *         WARNING when some are, UNKNOWN without a partner, else the state of the first
	 */
	public String getRemoteState() {
		int connected = 0;
		int inHA = 0;
		ConnectionStatus first = null;
		for (Connection connection : ((XIVServerConfig) config).getConnections()) {
			if (connection instanceof com.ibm.replication.hw.conn.XIVDirectConnection) {
				com.ibm.replication.hw.conn.XIVDirectConnection xiv = (com.ibm.replication.hw.conn.XIVDirectConnection) connection;
				if (!xiv.isServerInHA()) {
					continue;
				}
				inHA++;
				if (first == null) {
					first = xiv.getRemoteConnectionStatus();
				}
				if (xiv.getRemoteConnectionStatus() == ConnectionStatus.Connected) {
					connected++;
				}
			}
		}
		if (inHA == 0) {
			return StorageSystem.UNKNOWN;
		}
		if (connected == inHA) {
			return StorageSystem.NORMAL;
		}
		if (connected > 0) {
			return StorageSystem.WARNING;
		}
		switch (first) {
			case Pending:
			case Connecting:
				return StorageSystem.PENDING;
			case Inactive:
				return StorageSystem.INACTIVE;
			case Unknown:
			case Uninitialized:
				return StorageSystem.UNKNOWN;
			default:
				return StorageSystem.ERROR;
		}
	}
}
