package com.ibm.storage.csm.gui.hw;

import com.ibm.csm.common.hw.base.HAStorageSystemConnInfo;
import com.ibm.csm.common.hw.base.ServerConfig;
import com.ibm.csm.common.hw.base.ess.HmcEssServerConfig;
import com.ibm.csm.common.hw.base.ess.HmcServerConfig;

import java.util.List;

/**
 * A connection of the server to the ESS/DS storage systems behind a hardware management console
 * pair; each storage system behind it has a state of its own.
 */
public class HMCConnection extends HWConnection {

	public HMCConnection(HmcServerConfig config, List<StorageSystem> storageSystems) {
		super(config, storageSystems);
	}

	@Override
	public String getType() {
		return "HMC";
	}

	private HmcEssServerConfig getConfigOf(String storageSystemName) {
		for (HmcEssServerConfig essConfig : ((HmcServerConfig) config).getHmcEssServerConfigs()) {
			if (storageSystemName.equalsIgnoreCase(essConfig.getDeviceElementID())) {
				return essConfig;
			}
		}
		return null;
	}

	/**
	 * @return the state of the storage system behind the HMC; UNKNOWN for one the HMC does not
	 *         reach
	 */
	@Override
	public String getStorageSystemState(String storageSystemName) {
		HmcEssServerConfig essConfig = getConfigOf(storageSystemName);
		return essConfig == null ? StorageSystem.UNKNOWN : ServerConfig.getState(essConfig.getServerState());
	}

	public HAStorageSystemConnInfo[] getRemoteStorageSystemConnections(String storageSystemName) {
		HmcEssServerConfig essConfig = getConfigOf(storageSystemName);
		return essConfig == null ? new HAStorageSystemConnInfo[0] : essConfig.getHAInformation();
	}

	@Override
	protected String[] getAttributes() {
		HmcServerConfig hmc = (HmcServerConfig) config;
		return new String[] { "name", getName(), "type", getType(), "state", getState(), "status", getStatus(),
				"deviceName", config.getDeviceName(), "primaryState", ServerConfig.getState(hmc.getHmcMainState()),
				"secondaryState", ServerConfig.getState(hmc.getHmcSecondaryState()) };
	}
}
