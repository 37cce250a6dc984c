package com.ibm.storage.csm.gui.hw;

import com.ibm.csm.common.hw.base.HAStorageSystemConnInfo;
import com.ibm.csm.common.hw.base.ServerConfig;
import com.ibm.csm.common.hw.base.ess.ZOSEssServerConfig;
import com.ibm.csm.common.hw.base.ess.ZOSServerConfig;

import java.util.List;

/**
 * A connection of the server to ESS/DS storage systems through a z/OS host system connection;
 * each storage system reached has a state of its own.
 */
public class ZOSConnection extends HWConnection {
	private final int connectionID;

	public ZOSConnection(ZOSServerConfig config, List<StorageSystem> storageSystems, int connectionID) {
		super(config, storageSystems);
		this.connectionID = connectionID;
	}

	@Override
	public String getType() {
		return "ZOS";
	}

	/**
	 * @return the id of the host system connection
	 */
	public int getConnectionID() {
		return connectionID;
	}

	private ZOSEssServerConfig getConfigOf(String storageSystemName) {
		for (ZOSEssServerConfig essConfig : ((ZOSServerConfig) config).getEssConfigs()) {
			if (storageSystemName.equalsIgnoreCase(essConfig.getDeviceElementID())) {
				return essConfig;
			}
		}
		return null;
	}

	@Override
	public String getStorageSystemState(String storageSystemName) {
		ZOSEssServerConfig essConfig = getConfigOf(storageSystemName);
		return essConfig == null ? StorageSystem.UNKNOWN : ServerConfig.getState(essConfig.getServerState());
	}

	public HAStorageSystemConnInfo[] getRemoteStorageSystemConnections(String storageSystemName) {
		ZOSEssServerConfig essConfig = getConfigOf(storageSystemName);
		return essConfig == null ? new HAStorageSystemConnInfo[0] : essConfig.getHAInformation();
	}
}
