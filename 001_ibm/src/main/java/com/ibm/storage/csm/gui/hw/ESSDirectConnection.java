package com.ibm.storage.csm.gui.hw;

import com.ibm.csm.common.hw.base.ess.ESSServerConfig;

import java.util.List;

/**
 * A direct connection of the server to the two clusters of an ESS/DS storage system.
 */
public class ESSDirectConnection extends HWConnection {

	public ESSDirectConnection(ESSServerConfig config, List<StorageSystem> storageSystems) {
		super(config, storageSystems);
	}

	@Override
	public String getType() {
		return "ESS";
	}

	@Override
	protected String[] getAttributes() {
		ESSServerConfig ess = (ESSServerConfig) config;
		return new String[] { "name", getName(), "type", getType(), "state", getState(), "status", getStatus(),
				"deviceName", config.getDeviceName(), "cluster0", ess.getCluster0_IpAddress(), "cluster1", ess.getCluster1_IpAddress() };
	}
}
