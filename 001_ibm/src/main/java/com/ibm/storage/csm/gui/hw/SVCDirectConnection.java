package com.ibm.storage.csm.gui.hw;

import com.ibm.csm.common.hw.base.svc.SVCServerConfig;

import java.util.List;

/**
 * A direct connection of the server to an SVC cluster.
 */
public class SVCDirectConnection extends HWConnection {

	public SVCDirectConnection(SVCServerConfig config, List<StorageSystem> storageSystems) {
		super(config, storageSystems);
	}

	@Override
	public String getType() {
		return "SVC";
	}
}
