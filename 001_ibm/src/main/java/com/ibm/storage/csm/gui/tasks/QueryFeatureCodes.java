/*
 * Asks the server's ESS manager to read the feature codes of a storage system, recording the
 * result or the logged CSMException.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.server.util.HWLayerUtils;
import com.ibm.storage.csm.gui.hw.StorageSystem;

/**
 * Has the server read the feature codes of a newly found ESS/DS storage system.
 */
public class QueryFeatureCodes extends Query {
	private final StorageSystem storageSystem;

	public QueryFeatureCodes(StorageSystem storageSystem) {
		this.storageSystem = storageSystem;
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId);
		try {
			// The GUI's box name is converted to the ESS name form the server expects before the
			// query.
			addResult(getClient().getESSMgr().queryFeatureCodes(HWLayerUtils.boxNameToESSName(storageSystem.getName())));
		}
		catch (CSMException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
