/*
 * Changes the site location of a named storage system, first on the server through the manager of
 * its type, then on the local StorageSystem object. A device unknown to the hardware manager gets
 * error result IWNG3003E, and the server is not called.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.storage.csm.gui.hw.StorageSystem;
import com.ibm.storage.csm.gui.results.GUIXMLResult;
import com.ibm.storage.csm.system.CSMSystem;

/**
 * Sets the site location of a storage system on the server and in the hardware manager.
 */
public class ModifyLocationTask extends Command {
	private final String deviceName;
	private final String locationName;

	public ModifyLocationTask(String deviceName, String locationName) {
		this.deviceName = deviceName;
		this.locationName = locationName;
	}

	@Override
	public void doWork() {
		logger.entry("doWork#" + taskId, deviceName + " -> " + locationName);
		StorageSystem storageSystem = CSMSystem.getHWManager().getStorageSystem(deviceName);
		if (storageSystem == null) {
			addResult(new GUIXMLResult("IWNG3003E", new String[] { deviceName }));
			return;
		}
		try {
			// The manager is picked by the system's general type (SVC, ESS, otherwise XIV) in
			// RefreshDeviceConfiguration.getHwMgr.
			ServerMappingResult result = RefreshDeviceConfiguration.getHwMgr(this, storageSystem).updateSiteLocationForStorageSystem(
					deviceName, locationName);
			addResult(result);
			// The local copy changes only when the server accepted the change, so the two do not
			// drift apart.
			if (result.isSuccessful()) {
				storageSystem.setLocation(locationName);
			}
		}
		catch (CSMException e) {
			logger.error("doWork#" + taskId, e.getMessage(), e);
			addException(e);
		}
		logger.exit("doWork#" + taskId);
	}
}
